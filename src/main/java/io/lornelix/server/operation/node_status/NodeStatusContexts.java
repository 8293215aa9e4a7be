/*
 * Static registry that maps a random UUID string to each pending NodeStatusContext, so a response
 * carrying that id can find its waiting context. Callers create, look up and remove contexts
 * themselves, and nothing else evicts them.
 */
package io.lornelix.server.operation.node_status;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class NodeStatusContexts {

	private static final Map<String, NodeStatusContext> CONTEXTS = new ConcurrentHashMap<>();

	private NodeStatusContexts() {
		
	}

	static NodeStatusContext createContext() {
		String id = UUID.randomUUID().toString();
		NodeStatusContext context = new NodeStatusContext(id);
		CONTEXTS.put(id, context);
		return context;
	}

	static void removeContext(NodeStatusContext context) {
		CONTEXTS.remove(context.id());
	}

	static Optional<NodeStatusContext> getContext(String id) {
		return Optional.ofNullable(CONTEXTS.get(id));
	}

}
