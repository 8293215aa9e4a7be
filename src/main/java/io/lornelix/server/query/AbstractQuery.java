/*
 * Base for queries that carry a unique id; the constructor registers each query with the kill
 * manager, except when the id is -1, which skips registration.
 */
package io.lornelix.server.query;

import io.lornelix.KillQueryManager;
import io.lornelix.exec.UserExecutor;

public abstract class AbstractQuery extends UserExecutor {

    private final int uniqueId;

    public AbstractQuery(int uniqueId) {
        this.uniqueId = uniqueId;
        if (uniqueId != -1) {
            KillQueryManager.getInstance().register(this);
        }
    }

    public int getUniqueId() {
        return this.uniqueId;
    }
}
