/*
 * Pairs each route option with an optional user-facing message; BYPASS_AUTHENTICATION uses the
 * no-argument constructor, so getMessage returns null for it.
 */
package io.lornelix.monitor;

public enum WebRouteOption {
    CHECK_CLUSTER_INITIALIZING ("Cluster is initializing, please wait a moment..."),
    CHECK_CLUSTER_SAVE_METADATA("Cluster is saving metadata, please wait a few seconds..."),
    BYPASS_AUTHENTICATION;

    private String message;

    WebRouteOption () {}

    WebRouteOption (String message) {this.message = message;}

    public String getMessage () { return this.message; }

}
