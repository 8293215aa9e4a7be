/*
 * Static registry of in-flight get-number-of-rows contexts keyed by a random UUID string. It lets
 * response handlers find the context named by a response's operation id, and entries stay until
 * cleanContext removes them.
 */
package io.lornelix.server.operation.number_of_rows;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class GetNumberOfRowsContexts {

	private static final Map<String, GetNumberOfRowsContext> CONTEXTS = new ConcurrentHashMap<>();

	static GetNumberOfRowsContext createContext() {
		GetNumberOfRowsContext context = new GetNumberOfRowsContext(UUID.randomUUID().toString());
		CONTEXTS.put(context.id(), context);
		return context;
	}

	static Optional<GetNumberOfRowsContext> findContext(String id) {
		return Optional.ofNullable(CONTEXTS.get(id));
	}

	static void cleanContext(GetNumberOfRowsContext context) {
		CONTEXTS.remove(context.id());
	}

}
