/*
 * Receives result rows, one Object[] at a time or as a batch.
 */
package io.lornelix.server.result;

import java.io.IOException;
import java.util.List;

public interface ResultSink {
	public void acceptResult(Object[] line) throws IOException;
	public void acceptResults(List<Object[]> lines) throws IOException;
}
