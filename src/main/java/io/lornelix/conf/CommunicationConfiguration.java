/*
 * Computes the communication key once, at class load, from the "key" property joined to the
 * product version by a dash, or the bare key when the version read fails.
 */
package io.lornelix.conf;

import io.lornelix.server.Cluster;

import java.io.IOException;

public class CommunicationConfiguration {

	private static final String KEY = buildKey();

	private static String buildKey() {
		String key = ConfigurationProperties.getProperty("key", "<communication-key>");
		try {
			return key + "-" + Cluster.readProductVersion();
		} catch (IOException e) {
			return key;
		}
	}

	public static String key() {
		return KEY;
	}
}
