/*
 * Logging bridge that prefixes each message with "[HIVE] " and writes it both to this class's
 * logger and to the shared console logger; the IHiveLink info callback goes through the same path.
 */
package io.lornelix.server;

import io.lornelix.Base;
import io.lornelix.hive.IHiveLink;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiveLink implements IHiveLink {
	private static final Logger LOGGER = LogManager.getLogger(HiveLink.class);

    @Override
    public void info(String msg) {
	    logInfo(msg);
    }

	public static void logInfo(String msg) {
		LOGGER.info("[HIVE] "+msg);
		Base.CONSOLE_LOGGER.info("[HIVE] "+msg);
	}
	
	public static void logError(String msg) {
	    LOGGER.error("[HIVE] "+msg);
	    Base.CONSOLE_LOGGER.error("[HIVE] "+msg);
	}

	/**
	 * The throwable is passed only to the console logger; the class logger receives the message
	 * alone.
	 */
	public static void logError(String msg, Throwable t) {
	    LOGGER.error("[HIVE] "+msg);
	    Base.CONSOLE_LOGGER.error("[HIVE] "+msg, t);
	}


}
