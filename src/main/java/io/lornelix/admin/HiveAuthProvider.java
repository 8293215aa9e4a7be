/*
 * Checks Hive session passwords against a shared in-memory user list. The first constructor call
 * fills that list from two sources: users listed in configuration, who are flagged as configured,
 * and users read from a JSON file in the warehouse directory. Passwords are kept as salted PBKDF2
 * hashes. addUser and removeUser change the list and then rewrite the file, leaving out configured
 * users, so those users come only from configuration. Authenticate accepts a login when any entry
 * has that name and a matching password.
 */
package io.lornelix.admin;

import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.security.sasl.AuthenticationException;

import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiveAuthProvider implements PasswdAuthenticationProvider {

    /**
     * Appended directly to the warehouse directory path.
     */
    private static final String METADATA_FILE = "/_users.json";

    private static final Logger LOGGER = LogManager.getLogger(HiveAuthProvider.class);

    /**
     * Shared by all instances; copy-on-write lets Authenticate stream over the list while users
     * are added or removed.
     */
    private static final List<User> USERS = new CopyOnWriteArrayList<>();

    public HiveAuthProvider() {
        // Locks the same monitor as the static synchronized addUser and removeUser, so init runs
        // once while the list is empty. If configuration and file yield no users, each new
        // instance runs init again.
        synchronized (HiveAuthProvider.class) {
            if (USERS.isEmpty())
                init();
        }
    }

    private static void init() {
        String[] sessionUsers = ConfSecurityOptions.SESSION_USERS.getArray();
        String[] sessionPasswords = ConfSecurityOptions.SESSION_PASSWORDS.getArray();
        // When the two arrays differ in length, no configured user is added, but the file is still
        // loaded.
        if (sessionUsers.length != sessionPasswords.length) {
            LOGGER.error("Configuration '" + ConfSecurityOptions.SESSION_USERS.getKey() + "' does not match '"
                    + ConfSecurityOptions.SESSION_PASSWORDS.getKey() + "', length differ.");
        } else {
            for (int i = 0; i < sessionUsers.length; i++)
                USERS.add(new User(sessionUsers[i], Crypto.encrypt(sessionPasswords[i]), true));
        }

        try {
            load();
        } catch (IOException ex) {
            LOGGER.error("Fail loading users file.", ex);
        }
    }

    /**
     * Not synchronized. After this, the next constructor, addUser or removeUser runs init again.
     */
    public static void clear() {
        USERS.clear();
    }

    /**
     * Names are not checked for duplicates; adding an existing name keeps both entries, and
     * Authenticate accepts either password.
     */
    public static synchronized void addUser(String user, String pass) throws IOException {
        if (USERS.isEmpty())
            init();
        USERS.add(new User(user, Crypto.encrypt(pass), false));
        save();
    }

    /**
     * Removes every entry with that name, configured ones included, until init runs again.
     */
    public static synchronized void removeUser(String user) throws IOException {
        if (USERS.isEmpty())
            init();
        USERS.removeIf(u -> u.getName().equals(user));
        save();
    }

    @Override
    public void Authenticate(String user, String pass) throws AuthenticationException {
        // The name test comes first, so the costly hash runs only for entries with a matching
        // name.
        long count = USERS.stream().filter(u -> u.getName().equals(user) && Crypto.match(pass, u.getPassword()))
                .count();
        if (count == 0)
            throw new AuthenticationException("Invalid user or password");
    }

    /**
     * A missing file leaves the list unchanged. Loaded users are appended, so a second call adds
     * the same users again.
     */
    public static void load() throws IOException {
        String file = WarehouseConfiguration.getInstance().getDirectory() + METADATA_FILE;
        if (!IO.fileExists(file))
            return;
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(file))) {
            JsonObject object = reader.readObject();
            loadUsers(object);
        }
    }

    private static void loadUsers(JsonObject object) {
        // Expects a top-level "users" array of objects with "name" and "password" strings. The
        // password is stored as read, already in hashed form.
        JsonArray list = object.get("users").asJsonArray();
        for (JsonValue key : list) {
            JsonObject user = key.asJsonObject();
            USERS.add(new User(user.getString("name"), user.getString("password"), false));
        }
    }

    private static void save() throws IOException {
        // Writes nothing when Cluster.needSaveMetadata() is false.
        if (!Cluster.needSaveMetadata())
            return;
        String saveFile = WarehouseConfiguration.getInstance().getDirectory() + METADATA_FILE;
        try (JsonGenerator gene = Json
                .createGenerator(new BufferedOutputStream(IO.getOutputStream(saveFile, false)))) {
            gene.writeStartObject();
            gene.writeStartArray("users");
            for (User u : USERS) {
                // Configured users are never written.
                if (u.isConfigured())
                    continue;
                gene.writeStartObject();
                gene.write("name", u.getName());
                gene.write("password", u.getPassword());
                gene.writeEnd();
            }
            // The first end closes the users array and the second closes the root object.
            gene.writeEnd();
            gene.writeEnd();
        }
    }

    /**
     * Immutable entry; password holds the hashed form, never the plain text.
     */
    public static class User {

        private final String name;

        private final String password;

        /**
         * True for users from configuration, which save leaves out.
         */
        private final boolean configured;

        public User(String name, String password, boolean configured) {
            this.name = name;
            this.password = password;
            this.configured = configured;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public boolean isConfigured() {
            return configured;
        }

    }

    /**
     * Produces hashes of the form "base64(salt):hex(key)"; match also accepts an older form with
     * no separator.
     */
    private static class Crypto {

        private static final SecretKeyFactory KEY_FACTORY = createKeyFactory();

        private static final SecureRandom RANDOM = new SecureRandom();

        private static final String SALT_SEPARATOR = ":";

        /**
         * Hashes and salts the given password using 128 bits security.
         * 
         * @param password
         * @return hash
         */
        public static String encrypt(String password) {
            // A fresh 16-byte salt per call means the same password hashes differently each time,
            // so stored hashes can only be checked with match.
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            return Base64.getEncoder().encodeToString(salt) + SALT_SEPARATOR + hash(password, salt);
        }

        private static String hash(String password, byte[] salt) {
            try {
                // 65,536 iterations with a 128-bit derived key.
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128);
                byte[] hash = KEY_FACTORY.generateSecret(spec).getEncoded();
                // Unsigned hex without leading zeros, so a key whose top byte is small gives fewer
                // than 32 digits; match builds the same form, so comparisons still agree.
                return new BigInteger(1, hash).toString(16);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Indicates whether or not the given password matches the provided hash.
         * 
         * @param password
         * @param hash
         * @return True if password matches the hash, otherwise false.
         */
        public static boolean match(String password, String hash) {
            // Null hash: no match.
            if (hash == null)
                return false;
            int sep = hash.indexOf(SALT_SEPARATOR);
            // Without a separator the whole string is a hex key derived with the fixed salt 0..15,
            // compared with equals.
            if (sep < 0)
                return hash(password, legacySalt()).equals(hash);
            byte[] salt;
            try {
                // A prefix that is not valid Base64 counts as a mismatch rather than an error.
                salt = Base64.getDecoder().decode(hash.substring(0, sep));
            } catch (IllegalArgumentException e) {
                return false;
            }
            // MessageDigest.isEqual does not stop at the first differing byte.
            return MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.UTF_8),
                    hash.substring(sep + 1).getBytes(StandardCharsets.UTF_8));
        }

        private static byte[] legacySalt() {
            // Fills the salt with the bytes 0, 1, ..., 15.
            byte[] salt = new byte[16];
            for (byte b = 0; b < salt.length; b++)
                salt[b] = b;
            return salt;
        }

        private static SecretKeyFactory createKeyFactory() {
            try {
                // PBKDF2 with HMAC-SHA1. If the algorithm is unavailable, Crypto fails at class
                // initialization with a RuntimeException.
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

    }

}
