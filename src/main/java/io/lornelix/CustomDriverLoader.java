package io.lornelix;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomDriverLoader {

    private static final Logger LOGGER = LogManager.getLogger(CustomDriverLoader.class);

    // driver maps

    private static Map<DriverName, Driver> driverMap = new HashMap<DriverName, Driver>();

    private static final String LIB_EXT_DIRECTORY = "./lib/ext/";

    /**
     * Keyed by the URL subprotocol, not by the directory name, so every version of a driver uses
     * the same class name.
     */
    private static final Map<String, String> DRIVERNAME_TO_CLASSNAME_MAP = new HashMap<>();

    /**
     * can be use to fix some specific package names conflict
     */
    private static final String[] LOADED_BY_PARENT_CLASSLOADER_PATTERNS = new String[] { "org.apache.commons.logging", "org.apache.log4j" };

    static {
        DRIVERNAME_TO_CLASSNAME_MAP.put("hive2", "org.apache.hive.jdbc.HiveDriver");
    }

    public static Driver getDriver(final String url, final String driverVersion) throws SQLException {
        // The URL needs at least two colons; otherwise substring throws here, before the try
        // block, so the error is not wrapped in an SQLException.
        final int firstSeparator = url.indexOf(":");
        final int secondSeparator = url.indexOf(":", firstSeparator + 1);
        final String driverNameStr = url.substring(firstSeparator + 1, secondSeparator);
        final String path = driverNameStr + "-" + driverVersion;

        final String errorMsg = "Unable to load driveName: (" + driverNameStr + ")  version: (" + driverVersion + ")";

        try {
            final DriverName driverName = new DriverName(driverNameStr, driverVersion);
            // Checking the cache and loading happen under one lock, so concurrent callers for the
            // same pair get the same Driver instance.
            synchronized (driverMap) {
                Driver driver = driverMap.get(driverName);
                if (driver != null) {
                    return driver;
                } else {

                    final File extLibPath = new File(LIB_EXT_DIRECTORY + path);
                    if (extLibPath.exists() && extLibPath.isDirectory()) {
                        final String[] jars = extLibPath.list((dir, name) -> {
                                return name.endsWith(".jar");
                            });
                        final URL[] classpath = new URL[jars.length];
                        for (int i = 0; i < jars.length; i++) {
                            classpath[i] = Paths.get(extLibPath.getPath() + "/" + jars[i]).toUri().toURL();
                        }

                        // The loader's fallback is the class loader that loaded Delegate.
                        final URLClassLoader customClassLoader = new CustomClassLoader(classpath, Delegate.class.getClassLoader());
                        // The finally block closes the loader unless a driver was created from it;
                        // a returned driver keeps its loader open.
                        boolean loaded = false;
                        try {
                            final String driverClassname = DRIVERNAME_TO_CLASSNAME_MAP.get(driverNameStr);
                            if (driverClassname != null) {
                                final Class driverClass = customClassLoader.loadClass(driverClassname);
                                // newInstance needs a public no-argument constructor; any failure
                                // is caught below and wrapped with errorMsg.
                                driver = (Driver) driverClass.newInstance();
                                LOGGER.info("driver (" + driverNameStr + ")  version (" + driver.getMajorVersion() + '.' + driver.getMinorVersion() + ")");
                                // Only a success is cached, so a failed pair is tried again on the
                                // next call.
                                driverMap.put(driverName, driver);
                                loaded = true;
                                return driver;
                            } else {
                                LOGGER.error("unable to find jdbc driver mapping for (" + driverNameStr + ")");
                            }
                        } finally {
                            if (!loaded) {
                                customClassLoader.close();
                            }
                        }
                    } else {
                        LOGGER.error(extLibPath.getPath() + " doesnt exist or is not a directory => unable to load (" + driverNameStr + ")");
                    }
                }

            }
        } catch (Exception e) {
            throw new SQLException(errorMsg, e);
        }
        // Reached when the directory is missing or the name has no class mapping; both cases have
        // already been logged.
        throw new SQLException(errorMsg);
    }

    /**
     * Cache key compared on both name and version, so two versions of one driver are cached and
     * loaded separately.
     */
    private static class DriverName {
        String driverName;
        String version;

        DriverName(String driverName, String version) {
            this.driverName = driverName;
            this.version = version;
        }

        @Override
        public int hashCode() {
            return Objects.hash(driverName, version);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DriverName other = (DriverName) obj;

            if (!Objects.equals(this.driverName, other.driverName)) {
                return false;
            }
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            return true;
        }
    }

    private static class CustomClassLoader extends URLClassLoader {

        private ClassLoader parent;

        public CustomClassLoader(URL[] classpath, ClassLoader parent) {
            // A null parent leaves URLClassLoader delegating only to the bootstrap loader; the
            // real parent is kept separately and consulted by loadClass, so the jars come first.
            super(classpath, null);
            this.parent = parent;
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            for (String pattern : LOADED_BY_PARENT_CLASSLOADER_PATTERNS) {
                if (name.contains(pattern)) {
                    return parent.loadClass(name);
                }
            }
            try {
                return super.loadClass(name);
            } catch (ClassNotFoundException e) {
                return parent.loadClass(name);
            }
        }
    }
}
