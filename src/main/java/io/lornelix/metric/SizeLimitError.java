/*
 * Carries the message saying which result size limit was exceeded.
 */
package io.lornelix.metric;

public class SizeLimitError {

    private final String error;

    public SizeLimitError(String error) {
        this.error = error;
    }

    public String getErrorMesssage() {
        return error;
    }

}
