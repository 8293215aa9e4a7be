/*
 * Immutable result of a license update for one host: whether the license was persisted, the host,
 * and an error message.
 */
package io.lornelix.server;

public class LicenseUpdateStatus {
    private final boolean persisted;
    private final String  host;
    private final String  error;

    public LicenseUpdateStatus(boolean persisted, String host, String error) {
        super();
        this.persisted = persisted;
        this.host = host;
        this.error = error;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public String getHost() {
        return host;
    }

    public String getError() {
        return error;
    }

}
