package io.lornelix.server.comm;

import org.apache.hive.service.server.HiveServer2;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Init {
	/**
	 * Static and never reset, so once a test sets it, every later registerZoo call in the same JVM
	 * does nothing.
	 */
	private static boolean NO_ZOOKEPER = false;

	private static final Logger LOGGER = LogManager.getLogger(Init.class);
	
	/**
	 * Used in test. Avoid to register zookeeper node
	 */
	public static void noZookperForTest() {
		NO_ZOOKEPER = true;
	}
	
	/**
	 * Any Throwable from the registration is logged and swallowed, so a failed registration never
	 * stops the caller.
	 */
	public static void registerZoo() {
		if ( NO_ZOOKEPER ) {
			return;
		}
		try {
			HiveServer2.main(new String[] { "ZK_REGISTER" });
		} catch (Throwable e) {
			// Odd : OutOfMemory not catch but Throwable will do it
			LOGGER.error("Unable to register to zookeeper instance", e);
		}
	}
	
	
}
