/*
 * Checked IOException that reports its log level as ERROR through DetailedException, so callers
 * can log it accordingly.
 */
package io.lornelix.exception;

import java.io.IOException;

import org.apache.logging.log4j.Level;

public class IndexTooBigException extends IOException implements DetailedException {

	public IndexTooBigException() {
	}

	public IndexTooBigException(String message) {
		super(message);
	}

	@Override
	public Level getLevel() {
		return Level.ERROR;
	}
}
