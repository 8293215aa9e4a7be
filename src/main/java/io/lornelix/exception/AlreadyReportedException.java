/*
 * Wraps an IOException whose cause was already logged, so it is not logged again.
 */
package io.lornelix.exception;

import java.io.IOException;

public class AlreadyReportedException extends IOException {

	public AlreadyReportedException(IOException cause) {
		super(cause);
	}
}
