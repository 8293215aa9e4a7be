/*
 * Lists the re-initialization a cluster may have pending, including none.
 */
package io.lornelix.clustering.api.cluster;

public enum ReInitializeRequest {
    NOTHING,
    RE_INIT,
    RE_INIT_AND_RELOAD_WAREHOUSE
}
