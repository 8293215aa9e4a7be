package io.lornelix.digest;

import io.lornelix.file.IO;
import io.lornelix.util.WarehouseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RSA encryption of the secrets kept in configuration files (the Atlas password in
 * lornelix_ext.conf).
 *
 * <p>The key pair is made by the node the first time something is encrypted and kept in the
 * warehouse, in {@value #KEY_FILE}, so that every node sharing the warehouse and every restart
 * reads the same pair. Deleting that file makes the secrets encrypted so far unreadable. The file
 * holds the private key: access to the warehouse must be restricted accordingly.
 *
 * <p>Cipher: RSA 2048 bits with OAEP padding (SHA-256, MGF1 with SHA-256), so a value of at most
 * 190 bytes in UTF-8 can be encrypted. The result is Base64 text.
 */
public final class Crypto {

  /**
   * Name of the key pair file, relative to the warehouse root.
   */
  static final String KEY_FILE = "lornelix_rsa.key";

  private static final Logger LOGGER = LogManager.getLogger(Crypto.class);

  private static final String ALGORITHM = "RSA";
  private static final int KEY_SIZE = 2048;
  private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  private static final OAEPParameterSpec OAEP_PARAMETERS =
      new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
  private static final String PUBLIC_KEY_PROPERTY = "public";
  private static final String PRIVATE_KEY_PROPERTY = "private";

  /**
   * Loaded or made on first use, then kept for the life of the process.
   */
  private static KeyPair keyPair;

  private Crypto() {
  }

  /**
   * Encrypts the text with the public key of the warehouse key pair, making the pair if the
   * warehouse has none yet.
   *
   * @return the encrypted bytes in Base64
   * @throws GeneralSecurityException when the text is too long or the key is unusable
   * @throws IOException when the key pair cannot be read or written
   */
  public static String encryptRSA(String text) throws GeneralSecurityException, IOException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, keyPair(true).getPublic(), OAEP_PARAMETERS);
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Decrypts a text made by {@link #encryptRSA(String)} with the private key of the warehouse key
   * pair.
   *
   * @throws GeneralSecurityException when the text was not encrypted with this key pair
   * @throws IOException when the warehouse has no key pair or it cannot be read
   * @throws IllegalArgumentException when the text is not Base64
   */
  public static String decryptRSA(String encrypted) throws GeneralSecurityException, IOException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, keyPair(false).getPrivate(), OAEP_PARAMETERS);
    byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encrypted.trim()));
    return new String(decrypted, StandardCharsets.UTF_8);
  }

  /**
   * The key pair of the warehouse, read from its file, or made and written there when missing and
   * create is true. After writing, the file is read back, so that of two nodes making a pair at
   * the same time both keep the one stored last.
   */
  private static synchronized KeyPair keyPair(boolean create) throws GeneralSecurityException, IOException {
    if (keyPair != null) {
      return keyPair;
    }
    String file = WarehouseUtils.getWarehousePath(KEY_FILE);
    if (!IO.fileExistsSafe(file)) {
      if (!create) {
        throw new IOException("No key pair in the warehouse (" + file + "), nothing was encrypted with it");
      }
      writeKeyPair(file, generateKeyPair());
      LOGGER.info("New RSA key pair stored in {}", file);
    }
    keyPair = readKeyPair(file);
    return keyPair;
  }

  private static KeyPair generateKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
    generator.initialize(KEY_SIZE);
    return generator.generateKeyPair();
  }

  private static void writeKeyPair(String file, KeyPair pair) throws IOException {
    Properties properties = new Properties();
    properties.setProperty(PUBLIC_KEY_PROPERTY, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    properties.setProperty(PRIVATE_KEY_PROPERTY, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
    try (OutputStream os = IO.getOutputStream(file, false)) {
      properties.store(os, "RSA key pair of the configuration secrets. Do not edit, copy or delete.");
    }
  }

  private static KeyPair readKeyPair(String file) throws GeneralSecurityException, IOException {
    Properties properties = new Properties();
    try (InputStream is = IO.getInputStream(file)) {
      properties.load(is);
    }
    String publicKey = properties.getProperty(PUBLIC_KEY_PROPERTY);
    String privateKey = properties.getProperty(PRIVATE_KEY_PROPERTY);
    if (publicKey == null || privateKey == null) {
      throw new IOException("Incomplete key pair in " + file);
    }
    KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
    PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
    return new KeyPair(pub, priv);
  }
}
