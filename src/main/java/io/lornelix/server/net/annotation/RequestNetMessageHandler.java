/*
 * Marks a static method that handles messages tied to a pending Request. requestIdMethodName names
 * the message getter that yields the request id.
 */
package io.lornelix.server.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestNetMessageHandler {
    String requestIdMethodName() default "getRequestUniqueId";
}
