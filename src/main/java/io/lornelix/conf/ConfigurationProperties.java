/*
 * Loads the configuration files from the classpath into one shared Properties object at class
 * initialization and gives read access to it. The pre-conf file is loaded first and the main file
 * second, so a key present in both takes the main file's value. The class also records which old
 * keys were used when their values are copied to new keys.
 */
package io.lornelix.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConfigurationProperties {

    private static final String LORNELIX_CONF = "lornelix.conf";
    private static final String LORNELIX_PRE_CONF = "lornelix-pre.conf";
    private static final Properties PROPERTIES = new Properties();
    private static final Set<String> OLD_PROPERTIES_USED = new HashSet<>();

    static {

        // A missing resource gives a null stream, and Properties.load(null) throws
        // NullPointerException, which the catch turns into the skip message; try-with-resources
        // does not try to close a null resource.
        try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream(ConfigurationProperties.LORNELIX_PRE_CONF)) {
            PROPERTIES.load(in);
        } catch (Exception e) {
            System.out.println("No lornelix-pre.conf found, skipping...");
        }

        try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream(ConfigurationProperties.LORNELIX_CONF)) {
            PROPERTIES.load(in);
        } catch (Exception e) {
            System.err.println("No lornelix.conf found, this won't work...");
        }
    }

    /**
     * Reads only the main file into a fresh Properties, without the pre-conf entries or keys set
     * through useOldPropertyValue. Unlike the static block, it lets a missing or unreadable file
     * reach the caller as an exception.
     */
    static Properties loadLornelixConf() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream(ConfigurationProperties.LORNELIX_CONF)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Returns the shared instance itself, so changes a caller makes to it affect every later
     * lookup.
     */
    public static Properties getProperties() {
        return PROPERTIES;
    }

    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    public static Set<String> stringPropertyNames() {

        return PROPERTIES.stringPropertyNames();
    }

    public static Set<Map.Entry<Object, Object>> entrySet() {
        return PROPERTIES.entrySet();
    }

    public static boolean containsKey(String key) {
        return PROPERTIES.containsKey(key);
    }

    /**
     * Writes the value under the new key and remembers the old key so that isOldPropertyUsed can
     * report it later. Repeated calls with the same old key keep a single entry in the set.
     */
    public static void useOldPropertyValue(String oldKey, String newKey, String value) {
        PROPERTIES.setProperty(newKey, value);
        OLD_PROPERTIES_USED.add(oldKey);
    }

    public static boolean isOldPropertyUsed(String key) {
        return OLD_PROPERTIES_USED.contains(key);
    }

}
