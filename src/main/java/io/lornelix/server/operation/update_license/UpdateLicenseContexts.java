/*
 * Holds the live update contexts in a static concurrent map keyed by a random UUID string, so node
 * replies carrying that id reach the update waiting on them. The class itself cannot be
 * instantiated.
 */
package io.lornelix.server.operation.update_license;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class UpdateLicenseContexts {

    private static final Map<String, UpdateLicenseContext> CONTEXTS = new ConcurrentHashMap<>();

    private UpdateLicenseContexts() {}

    static UpdateLicenseContext createContext() {
        String id = UUID.randomUUID().toString();
        UpdateLicenseContext context = new UpdateLicenseContext(id);
        CONTEXTS.put(id, context);
        return context;
    }

    static void removeContext(UpdateLicenseContext context) {
        CONTEXTS.remove(context.id());
    }

    /**
     * Returns empty for an unknown or already removed id, so the callers drop late replies.
     */
    static Optional<UpdateLicenseContext> getContext(String id) {
        return Optional.ofNullable(CONTEXTS.get(id));
    }

}
