/*
 * Holds a fixed list of package names under the server's handler, stream, operation and clustering
 * code, and its private constructor blocks instantiation.
 */
package io.lornelix.server.net.annotation;

public final class Constants {

    public static final String[] JAVA_PACKAGES_TO_INSPECT = new String[] {
            "io.lornelix.server.net.handler",
            "io.lornelix.server.net.stream.input",
            "io.lornelix.server.net.stream.output",
            "io.lornelix.server.operation",
            "io.lornelix.server.clustering"
    };

    private Constants() {
        //No instantiation
    }
}
