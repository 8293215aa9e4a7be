package io.lornelix.conf.extended;

import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.util.WarehouseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service that loads and saves the lornelix_ext.conf file. A singleton that holds the extended
 * properties.
 */
public class ExtendedConfigurationService {

	public static final String FILENAME = "lornelix_ext.conf";
	private static final Logger LOGGER = LogManager.getLogger(ExtendedConfigurationService.class);

	private static final ExtendedConfigurationService INSTANCE = new ExtendedConfigurationService();

	/**
	 * Obtains the extended configuration service instance
	 */
	public static ExtendedConfigurationService getInstance() {
		return INSTANCE;
	}

	public static void updateProperty(String key, String value) {
		ExtendedConfigurationService service = ExtendedConfigurationService.getInstance();
		service.extended.setProperty(key, value);
		service.save();
	}

	private final Properties extended = new Properties();

	/**
	 * Returns extended properties from the extended configuration
	 */
	public Properties getExtendedProperties() {
		return extended;
	}

	/**
	 * Obtains the file path of the extended configuration
	 */
	public String getConfigurationFile() {
		return WarehouseUtils.getWarehousePath(FILENAME);
	}

	/**
	 * Persists the extended configuration file
	 */
	private synchronized void save() {

		if (!Cluster.getInstance().getHost().isPrimaryMaster())
			return;

		final String file = getConfigurationFile();
		try (final OutputStream os = IO.getOutputStream(file, false)) {
			this.extended.store(os, "Extended lornelix.conf properties. Do not edit manually.");
		} catch (final IOException e) {
			LOGGER.error("Unable to write the lornelix_ext.conf in path " + file, e);
		}
	}

	/**
	 * Loads all properties present in the extended lornelix.conf file
	 */
	public synchronized ExtendedConfigurationService load() {

		final String file = getConfigurationFile();
		if (!IO.fileExistsSafe(file))
			return this;

		// read the warehouse's config file
		try (InputStream is = IO.getInputStream(file)) {
			this.extended.clear();
			this.extended.load(is);
			LOGGER.info("Loading " + this.extended.size() + " properties from " + file);
		} catch (final IOException e) {
			LOGGER.error("Unable to write the lornelix_ext.conf in path " + file, e);
		}
		return this;
	}

	private ExtendedConfigurationService() {
	}
}
