/*
 * Process-wide client singleton exposing this node's cluster identity and a single-permit lock,
 * plus a context type that tracks one batch of line insertions. LineInsertContext counts lines and
 * inserts with atomic counters, holds a ValueConverter, and routes failures: non-IO exceptions go
 * to the error callback when one is given, while IO exceptions are stored for checkException to
 * rethrow later.
 */
package io.lornelix.server;

import io.lornelix.ValueConverter;
import io.lornelix.server.clustering.ClusteringService;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Client {
	private static class ClientHolder {
		/**
		 * Holder idiom: the instance is created on the first call to get(), under the JVM's
		 * class-initialization guarantee.
		 */
		private static final Client INSTANCE = new Client();
	}
	/**
	 * A one-permit semaphore rather than a lock, so release need not come from the acquiring
	 * thread; acquire ignores interrupts.
	 */
	private final Semaphore lock = new Semaphore(1);

	public int getNodeIdentifier() {
		return ClusteringService.instance().nodeConfiguration().nodeId();
	}

	public int getNodeCount() {
		// The node count is the size of the configured address list.
		return ClusteringService.instance().nodeConfiguration().nodeAddresses().size();
	}

	public static Client get() {
		return ClientHolder.INSTANCE;
	}
	
	/**
	 * Exception permettant d'indiquer au client que les donnees regues ont ete
	 * traitees mais que le futur du client est compromis et qu'il doit
	 * redemarrer
	 */
	public static class ClientRestartException extends IOException {
		public ClientRestartException() {
			super();
		}

		public ClientRestartException(String message) {
			super(message);
		}

		public ClientRestartException(String message, Throwable cause) {
			super(message, cause);
		}

		public ClientRestartException(Throwable cause) {
			super(cause);
		}
	}

	public void acquire() {
		lock.acquireUninterruptibly();
	}

	public void release() {
		lock.release();
	}

	/**
	 * A SERIE OF INSERTION TO BE EXECUTED THEN
	 *
	 */
	public static class LineInsertContext {
		private final AtomicInteger counter = new AtomicInteger(0);
		private Exception exception;
		private final Consumer<Exception> error;
		private final AtomicInteger lineCount = new AtomicInteger();
		private final ValueConverter vc;
		private int requestId;
		private int uniqueId;
		
		public LineInsertContext(boolean noCheck, Consumer<Exception> error) {
			this.vc = new ValueConverter(false, noCheck, false, null);
			this.error = error;
		}

		public int getRequestId() {
			return requestId;
		}
		
		public void setRequestId(int requestId) {
			this.requestId = requestId;
		}

		public int getUniqueId() {
			return uniqueId;
		}
		
		public void setUniqueId(int uniqueId) {
			this.uniqueId = uniqueId;
		}
		
		public int incrementCount() {
			return counter.incrementAndGet();
		}

    public int incrementCount(int delta) {
      return counter.addAndGet(delta);
    }
		
		public int getCount() {
			return counter.get();
		}
		
		public ValueConverter getCached() {
			// Builds a fresh converter on each call, with the first flag set to true and noCheck
			// and the index source table copied from vc.
			return new ValueConverter(true, vc.isNoCheck(), false, vc.getIndexSourceTable());
		}
		
		public void setException(Exception exc) {
			// we consider that IOException are no likely to be recoverable
			if (!(exc instanceof IOException) && error != null) {
				error.accept(exc);
			} else {
				exception = exc;
			}
		}
		
		public Throwable getException() {
			return exception;
		}

		public AtomicInteger getLineCount() {
			return lineCount;
		}

		public ValueConverter getConverter() {
			return vc;
		}
		
		public void checkException() throws IOException {
			if (exception != null && exception instanceof IOException) {
				throw ((IOException) exception);
			}
		}
	}
}
