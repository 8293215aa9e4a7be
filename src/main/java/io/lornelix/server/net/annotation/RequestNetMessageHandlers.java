/*
 * Turns static methods marked with RequestNetMessageHandler into TypedMessageHandler objects bound
 * to a pending Request. Each method must be static and take (int, Request, message), where message
 * is a GeneratedMessageV3 subtype that exposes the no-argument getter named in the annotation. For
 * each valid method, a handle to the getter and a handle to the method are wrapped in
 * MethodHandleRequestTypedMessageHandler. Anything that fails a check or throws is logged and left
 * out of the result.
 */
package io.lornelix.server.net.annotation;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.Request;
import io.lornelix.server.net.handler.TypedMessageHandler;
import io.github.classgraph.ClassInfo;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestNetMessageHandlers {

    private static final Logger LOGGER = LogManager.getLogger(RequestNetMessageHandlers.class);

    @SuppressWarnings("unchecked")
    public static Collection<TypedMessageHandler<?>> createMessageHandlers(Set<ClassInfo> subclasses) {
        return subclasses.stream()
                .flatMap(RequestNetMessageHandlers::findHandlers)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Stream<TypedMessageHandler<?>> findHandlers(ClassInfo classInfo) {

        try {
            final Class<?> clazz = Class.forName(classInfo.getName());

            // The stream is lazy and investigateMethod catches its own failures, so this catch
            // only covers loading the class and listing its methods.
            return Arrays.stream(clazz.getDeclaredMethods())
                    .filter(method -> method.isAnnotationPresent(RequestNetMessageHandler.class))
                    .map(RequestNetMessageHandlers::investigateMethod)
                    .filter(Optional::isPresent)
                    .map(Optional::get);
        } catch (Exception e) {
            LOGGER.error("Cannot investigate class '{}' for @RequestNetMessageHandler", classInfo.getName(), e);
            return Stream.empty();
        }
    }

    @SuppressWarnings("unchecked")
    private static Optional<TypedMessageHandler<?>> investigateMethod(Method method) {
        try {

            //Check for static
            if (!Modifier.isStatic(method.getModifiers())) {
                LOGGER.error("RequestNetMessageHandler annotation must be used on static method, invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            final Parameter[] parameters = method.getParameters();

            // Any count other than exactly three is rejected. There is no two-argument form here.
            if (3 != parameters.length) {
                LOGGER.error("RequestNetMessageHandler annotation must be used on a method of 3 parameters, invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            final Class<?> messageType = parameters[2].getType();

            // Request subtypes are accepted in the second position, and the first parameter must
            // be primitive int.
            if (!int.class.equals(parameters[0].getType()) ||
                    !Request.class.isAssignableFrom(parameters[1].getType()) ||
                    !GeneratedMessageV3.class.isAssignableFrom(messageType)) {
                LOGGER.error("RequestNetMessageHandler annotation must be used on a method with a valid signature (int, Request, GeneratedMessageV3), invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            final RequestNetMessageHandler annotation = method.getAnnotation(RequestNetMessageHandler.class);

            // getMethod finds only public methods, inherited ones included, with no parameters. A
            // missing getter throws NoSuchMethodException, the handler is skipped, and the
            // getter's result is later cast to int for each message.
            final Method requestIdMethod = messageType.getMethod(annotation.requestIdMethodName());

            final MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            // The getter's class must also be public, or unreflect throws and the method is
            // skipped.
            final MethodHandle requestIdMethodHandle = lookup.unreflect(requestIdMethod);

            final MethodHandle targetMethodHandle = lookup.unreflect(method);

            return Optional.of(new MethodHandleRequestTypedMessageHandler((Class<GeneratedMessageV3>) messageType, requestIdMethodHandle, targetMethodHandle));

        } catch (Exception e) {
            LOGGER.error("Failed to build request-message handler around method: {}", method);
            return Optional.empty();
        }
    }
}
