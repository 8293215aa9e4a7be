/*
 * Exceptions that carry their own log level along with their message.
 */
package io.lornelix.exception;

import org.apache.logging.log4j.Level;

public interface DetailedException {

	Level getLevel();

	String getMessage();

}
