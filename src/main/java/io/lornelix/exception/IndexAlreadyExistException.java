/*
 * Unchecked exception for an existing index, reported at WARN level through DetailedException.
 */
package io.lornelix.exception;

import org.apache.logging.log4j.Level;

public class IndexAlreadyExistException extends RuntimeException implements DetailedException {

	public IndexAlreadyExistException() {
	}

	public IndexAlreadyExistException(String message) {
		super(message);
	}

	@Override
	public Level getLevel() {
		return Level.WARN;
	}
}
