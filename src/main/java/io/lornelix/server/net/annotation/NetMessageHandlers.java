/*
 * Turns static methods marked with NetMessageHandler into TypedMessageHandler objects. Each given
 * class is loaded, its declared methods carrying the annotation are kept, and each one is checked:
 * it must be static and take either (int, message) or (ChannelHandlerContext, int, message), where
 * message is a GeneratedMessageV3 subtype. Valid methods are wrapped in a two- or three-argument
 * handler around a method handle, typed by the message class. Invalid methods and classes that
 * fail to load are logged and skipped, so the result holds only the handlers that were built.
 */
package io.lornelix.server.net.annotation;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.net.handler.TypedMessageHandler;
import io.github.classgraph.ClassInfo;
import io.netty.channel.ChannelHandlerContext;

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

public class NetMessageHandlers {

    private static final Logger LOGGER = LogManager.getLogger(NetMessageHandlers.class);

    @SuppressWarnings("unchecked")
    public static Collection<TypedMessageHandler<?>> createMessageHandlers(Set<ClassInfo> subclasses) {
        return subclasses.stream()
                .flatMap(NetMessageHandlers::findHandlers)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Stream<TypedMessageHandler<?>> findHandlers(ClassInfo classInfo) {

        try {
            // The one-argument forName also initializes the class, which runs its static
            // initializers.
            final Class<?> clazz = Class.forName(classInfo.getName());

            // Only methods declared by this class are seen, not inherited ones. The returned
            // stream is lazy, so the catch below only covers loading the class and listing its
            // methods. Failures for a single method are handled inside investigateMethod.
            return Arrays.stream(clazz.getDeclaredMethods())
                    .filter(method -> method.isAnnotationPresent(NetMessageHandler.class))
                    .map(NetMessageHandlers::investigateMethod)
                    .filter(Optional::isPresent)
                    .map(Optional::get);
        } catch (Exception e) {
            LOGGER.error("Cannot investigate class '{}' for @RequestNetMessageHandler", classInfo.getName(), e);
            return Stream.empty();
        }
    }

    private static Optional<TypedMessageHandler<?>> investigateMethod(Method method) {
        try {

            //Check for static
            if (!Modifier.isStatic(method.getModifiers())) {
                LOGGER.error("NetMessageHandler annotation must be used on static method, invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            final Parameter[] parameters = method.getParameters();

            // The parameter count selects the wrapper: 2 becomes (nodeId, message) and 3 becomes
            // (context, nodeId, message).
            if (2 == parameters.length) {
                return parseTwoArguments(method);
            } else if (3 == parameters.length) {
                return parseThreeArguments(method);
            } else {
                LOGGER.error("NetMessageHandler annotation must be used on a method of 2 or 3 parameters, invalid usage on: {}", method.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to build message handler around method: {}", method);
        }
        // Reached for any other parameter count and for any exception above.
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private static Optional<TypedMessageHandler<?>> parseTwoArguments(Method method) {
        try {
            final Parameter[] parameters = method.getParameters();
            final Class<?> messageType = parameters[1].getType();

            // The first parameter must be primitive int exactly, so Integer is rejected. Any
            // GeneratedMessageV3 subtype, or that class itself, passes as the message.
            if (!int.class.equals(parameters[0].getType()) ||
                    !GeneratedMessageV3.class.isAssignableFrom(messageType)) {
                LOGGER.error("RequestNetMessageHandler annotation must be used on a method with a valid signature (int, GeneratedMessageV3), invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            // A public lookup can only unreflect public methods of public classes. Otherwise
            // unreflect throws IllegalAccessException, the catch below handles it, and the method
            // is skipped.
            final MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            final MethodHandle targetMethodHandle = lookup.unreflect(method);

            // The declared parameter type becomes the handler's type, which is the message class
            // it answers to.
            return Optional.of(new TwoArgumentsTypedMessageHandler((Class<GeneratedMessageV3>) messageType, targetMethodHandle));

        } catch (Exception e) {
            LOGGER.error("Failed to build message handler around method: {}", method);
            return Optional.empty();
        }
    }

    @SuppressWarnings("unchecked")
    private static Optional<TypedMessageHandler<?>> parseThreeArguments(Method method) {
        try {
            final Parameter[] parameters = method.getParameters();
            final Class<?> messageType = parameters[2].getType();

            // Any ChannelHandlerContext type is accepted first, followed by primitive int and then
            // a GeneratedMessageV3 subtype.
            if (!ChannelHandlerContext.class.isAssignableFrom(parameters[0].getType()) ||
                    !int.class.equals(parameters[1].getType()) ||
                    !GeneratedMessageV3.class.isAssignableFrom(messageType)) {
                LOGGER.error("RequestNetMessageHandler annotation must be used on a method with a valid signature (ChannelHandlerContext, int, GeneratedMessageV3), invalid usage on: {}", method.toString());
                return Optional.empty();
            }

            final MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            final MethodHandle targetMethodHandle = lookup.unreflect(method);

            return Optional.of(new ThreeArgumentsTypedMessageHandler((Class<GeneratedMessageV3>) messageType, targetMethodHandle));

        } catch (Exception e) {
            LOGGER.error("Failed to build message handler around method: {}", method);
            return Optional.empty();
        }
    }
}
