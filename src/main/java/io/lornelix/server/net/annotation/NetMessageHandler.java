/*
 * Marks a method as a network message handler. It is kept at runtime so it can be read by
 * reflection.
 */
package io.lornelix.server.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NetMessageHandler {
}
