package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for generating key and encrypting/decrypting data.
 */
public class EncryptionUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionUtil.class);

  /**
   * Volatile so the unsynchronized null check in setUpEncryptionTool sees a tool published by
   * initEncryptionTool.
   */
  private static volatile EncryptionTool encryptionTool = null;

  /**
   * In bits; validateKey requires byte keys of AES_KEY_SIZE / 8 = 16 bytes.
   */
  protected static final int AES_KEY_SIZE = 128;
  /**
   * Matches the AES block size, which CTR mode requires for the IV.
   */
  private static final int IV_SIZE = 16;

  private static final String ENCRYPTION_ALGORITHM = "AES";
  private static final String MODE_OF_OP = "CTR";
  private static final String PADDING = "NoPadding";

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  private static final String STR_FORMAT = "%s/%s/%s";

  /**
   * Written as the first bytes of every encrypted file; canDecrypt and decrypt(byte[], File, File)
   * check for it, so changing it stops older files from being decrypted.
   */
  static final byte[] ENCRYPTED_FILE_SIGNATURE = "ABBA".getBytes(); //$NON-NLS-1$

  /**
   * Generate the secret key using the algorithm and Key size
   *
   * @return an encoded key having the specified bytes
   */
  public static Key generateSecretKey() {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);

      // Initialize the KeyGenerator with the key size in number of bits
      keyGenerator.init(AES_KEY_SIZE);
      SecretKey secretKey = keyGenerator.generateKey();
      return secretKey;
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Exception while generating secret key " + ex.getMessage());
      // The checked exception is turned into an ApplicationException, so callers do not handle
      // NoSuchAlgorithmException.
      throw new ApplicationException("CRYPTO.encryptionFailure");
    }
  }

  /**
   * Generates and returns a secret key as Base64 string.
   *
   * @return Base64 encoded secret key.
   */
  public static String generateSecretKeyString() {
    Key secretKey = generateSecretKey();
    byte[] encodedKey = secretKey.getEncoded();
    return BaseEncoding.base64().encode(encodedKey);
  }

  /**
   * Throws ApplicationException rather than returning null when the factory, the cache or the
   * "encryptionkey64" entry is missing.
   */
  public static byte[] getEncryptionKeyBytesFromCache() {
    CacheFactory cacheFactory = CacheFactory.getInstance();
    if(cacheFactory == null) {
      LOGGER.error("Unable to retrieve instance of cacheFactory");
      throw new ApplicationException("CACHE.ngfwCacheUnavailable");
    }

    NGFWCache cache = cacheFactory.getCache();
    if(cache == null) {
      LOGGER.error("Unable to retrieve instance of cache from Factory");
      throw new ApplicationException("CACHE.ngfwCacheUnavailable");
    }

    // Needs the raw byte form stored by EncryptionKeyMockData; a String under this name would fail
    // the cast.
    byte[] encryptionKey = ((byte[])cache.getKey("encryptionkey64"));
    if(encryptionKey == null) {
      LOGGER.error("Unable to retrieve pre-encoded encryptionKey");
      throw new ApplicationException("CACHE.serializationKeyMissing");
    }
    return encryptionKey;
  }

  public static Key getEncryptionKeyFromCache() {
    SecretKey secretKey = new SecretKeySpec(getEncryptionKeyBytesFromCache(), ENCRYPTION_ALGORITHM);
    return secretKey;
  }


  /**
   * This method will take plain text string and then encrypt using AES
   * algorithm and output will be returned in Base64 encoded string.
   * This method should be used with {@code #decrypt(String, Key)}
   * method.
   *
   * @param clearText
   *          Plain text that will be encrypted
   * @param secretKey
   *          Secret key that will be used to encrypt
   * @return the encrypted text as Base64 encoded string
   */
  public static String encrypt(String clearText, Key secretKey) {
    // Null is rejected here, while the empty string is returned unchanged below, so an empty input
    // is never encrypted.
    Objects.requireNonNull(clearText, "clear text cannot be null");
    Objects.requireNonNull(secretKey, "Secret text cannot be null");
    if (Strings.isEmpty(clearText)) {
      return clearText;
    }

    byte[] iv = new byte[IV_SIZE];
    // A fresh random IV per call gives different ciphertexts for equal inputs; reusing an IV with
    // the same key in CTR mode would expose the XOR of the plaintexts.
    SECURE_RANDOM.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try {
      // CTR is a stream mode and adds no padding, so the ciphertext has the same length as the
      // UTF-8 input.
      Cipher cipher = Cipher.getInstance(String.format(STR_FORMAT, ENCRYPTION_ALGORITHM, MODE_OF_OP, PADDING));
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
      byte[] encryptedBytes = cipher.doFinal(clearText.getBytes(Charsets.UTF_8));

      // concat IV with encrypted bytes and encode to base64 string
      byte[] resultArray = Bytes.concat(iv, encryptedBytes);
      // Layout is IV (16 bytes) followed by ciphertext; for a 5-byte input that is 21 bytes, which
      // becomes a 28-character Base64 string. decrypt(String, Key) depends on this order.
      return BaseEncoding.base64().encode(resultArray);

    } catch (Exception ex) {
      LOGGER.error("Error occurred while trying to encrypt string: ", ex);
      throw new ApplicationException("CRYPTO.encryptionFailure");
    }
  }

  /**
   * Set up the encryption tool, initializing it if necessary
   *
   * @return the encryption tool
   */
  private static EncryptionTool setUpEncryptionTool() {
    // Double-checked initialization: this fast path avoids the lock, and initEncryptionTool checks
    // again while holding it.
    if (null == encryptionTool) {
      return initEncryptionTool();
    }
    return encryptionTool;
  }

  /**
   * initializes the encryption tool
   * @return the encryption tool
   */
  private static synchronized EncryptionTool initEncryptionTool() {
    if (null == encryptionTool) {
      EncryptionTool tool = ApplicationContextUtils.getAppContext().getAutowireCapableBeanFactory()
          .getBean(EncryptionTool.class);
      // Runs autowireBean on the tool before the null check below and before the tool is published
      // to the field.
      ApplicationContextUtils.getAppContext().getAutowireCapableBeanFactory().autowireBean(tool);
      if (null == tool) {
        LOGGER.error(
            "encryption tool was not found to be autowired. Assuming test mode, we'll just wire in a default java-based encryption tool");
        tool = new DefaultEncryptionTool();
      }
      // Stores whatever the bean factory returned, so the field ends up holding that tool.
      encryptionTool = tool;
      return tool;
    }
    return encryptionTool;
  }

  /**
   * This convenience method will take plain text and then encrypt using AES
   * algorithm with the secret key stored in the cache.
   *
   * @param clearText
   *        Clear text that will be encrypted
   * @return the encrypted text
   */
  public static String encrypt(String clearText) {
    // Returns early for null or empty input, before the cache key is looked up, so this works even
    // with no cache.
    if (Strings.isEmpty(clearText)) {
      return clearText;
    }
    EncryptionTool tool = setUpEncryptionTool();
    // The key is read from the cache on every call, so a key changed in the cache takes effect at
    // once.
    SecretKey secretKey = new SecretKeySpec(getEncryptionKeyBytesFromCache(), ENCRYPTION_ALGORITHM);
    return tool.encrypt(clearText, secretKey);
  }

  /**
   * This method is used for decryption of encrypted data. The input string for
   * this method has to be base64 encoded.
   *
   * @param encryptedString
   *          decrypts the base64 encoded cipher text to plain text
   * @param secretKey
   *          Secret key that will be used to decrypt.
   * @return original String, which was used in encryption
   */
  public static String decrypt(String encryptedString, Key secretKey) {
    Objects.requireNonNull(encryptedString, "Encrypted string cannot be null");
    Objects.requireNonNull(secretKey, "Secret text cannot be null");
    // An empty string goes back unchanged, matching encrypt, so the two are symmetric for empty
    // values.
    if (Strings.isEmpty(encryptedString)) {
      return encryptedString;
    }
    try {
      byte[] toDecrypt = BaseEncoding.base64().decode(encryptedString);
      /*
       * 128 bit AES need 16 bytes iv vector if iv size is anything other than
       * 16, exception will be thrown at some point
       */
      byte[] iv = Arrays.copyOfRange(toDecrypt, 0, IV_SIZE);
      // An input shorter than 16 bytes makes copyOfRange pad the IV with zeros and gives an empty
      // ciphertext, so no error is raised here.
      byte[] encryptedBytes = Arrays.copyOfRange(toDecrypt, IV_SIZE, toDecrypt.length);

      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      Cipher cipher = Cipher.getInstance(String.format(STR_FORMAT, ENCRYPTION_ALGORITHM, MODE_OF_OP, PADDING));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
      // Without an authentication tag, a wrong key or altered data yields wrong bytes rather than
      // an exception.
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

      return new String(decryptedBytes, Charsets.UTF_8);
    } catch (Exception ex) {
      LOGGER.error("Error occurred while trying to decrypt: {}", ex.getMessage());
      throw new ApplicationException("CRYPTO.decryptionFailure", ex);
    }
  }

  /**
   * This convenience method will take encrypted base64 string and then decrypt
   * using AES to clear text, with the secret key stored in the cache.
   *
   * @param encryptedString
   *        - encrypted data (output)
   * @return the decrypted text (input)
   */
  public static String decrypt(String encryptedString) {
    // Unlike decrypt(String, Key), null is returned as is here instead of throwing.
    if (Strings.isEmpty(encryptedString)) {
      return encryptedString;
    }

    EncryptionTool tool = setUpEncryptionTool();
    SecretKey secretKey = new SecretKeySpec(getEncryptionKeyBytesFromCache(), ENCRYPTION_ALGORITHM);
    return tool.decrypt(encryptedString, secretKey);
  }

  /**
   * This method will use supplied input file to encrypt and outputs the
   * encrypted file as specified in outputFile.
   *
   * CipherOutputStream is almost similar to FilterOutputStream except that
   * CipherOutputStream needs Cipher object and the Cipher should be initialized
   * for encryption mode. So outputStream will pass data to cipher and resultant
   * encrypted byte stream will be written to outputStream.
   *
   *
   * @param key
   *          encryption key
   * @param inputFile
   *          file to encrypt
   * @param outputFile
   *          generated encrypted file
   * @return resulting encryptedfile size
   */
  public static long encrypt(byte[] key, File inputFile, File outputFile) {
    // Rejects keys that are not exactly 16 bytes before any output file is created or truncated.
    validateKey(key);

    // Generate initialization vector (IV)
    byte[] iv = new byte[IV_SIZE];
    SECURE_RANDOM.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    Key secretKey = new SecretKeySpec(key, ENCRYPTION_ALGORITHM);

    // Opening the output stream truncates outputFile even if encryption then fails.
    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    FileInputStream fileInputStream = new FileInputStream(inputFile);) {
      // Initialize cipher to encrypt mode with generated IV
      Cipher cipher = Cipher.getInstance(String.format(STR_FORMAT, ENCRYPTION_ALGORITHM, MODE_OF_OP, PADDING));
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

      long count = 0;

      ByteArrayInputStream signatureStream = new ByteArrayInputStream(ENCRYPTED_FILE_SIGNATURE);
      // The order signature, IV, ciphertext must match the header parsing in decrypt(byte[], File,
      // File).
      count += ByteStreams.copy(signatureStream, fileOutputStream);

      ByteArrayInputStream iviStream = new ByteArrayInputStream(iv);
      count += ByteStreams.copy(iviStream, fileOutputStream);

      CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);

      // The count covers plaintext bytes read, plus 4 + 16 header bytes; with CTR this equals the
      // output file size, for example 100 input bytes give 120.
      count += ByteStreams.copy(fileInputStream, cipherOutputStream);

      // Closing runs doFinal and flushes the final cipher bytes; the try block then closes the
      // file stream too.
      cipherOutputStream.close();
      return count;
    } catch (Exception ex) {
      LOGGER.error("Error occurred while trying to encrypt file: {} - {}", inputFile, ex.getMessage());
      throw new ApplicationException("CRYPTO.encryptionFailure", ex);
    }
  }


  /**
   * This method will use supplied input file to decrypt and outputs the
   * decrypted file as specified in outputFile.
   *
   * CipherInputStream is similar to FilterInputStream except that it takes
   * input Cipher object and then reads data from the underlying InputStream and
   * does decryption by passing it to cipher for decryption right before
   * returning output bytes as output data.
   *
   *
   * @param key
   *          secret
   * @param inputFile
   *          input file to decrypt
   * @param outputFile
   *          decrypted file
   */
  public static long decrypt(byte[] key, File inputFile, File outputFile) {
    validateKey(key);

    // The signature check opens the file separately before the main read, so a file without the
    // marker is rejected before outputFile is opened.
    if (!canDecrypt(inputFile)) {
      LOGGER.error("File marker header does not match with ENCRYPTED_FILE_SIGNATURE");
      throw new ApplicationException("CRYPTO.decryptionFailure");
    }

    try (FileInputStream inputStream = new FileInputStream(inputFile);
                    FileOutputStream outputStream = new FileOutputStream(outputFile);) {
      byte[] header = new byte[ENCRYPTED_FILE_SIGNATURE.length + IV_SIZE];
      // The result of read is not checked; a file shorter than the 20-byte header leaves the rest
      // of the IV as zeros.
      inputStream.read(header, 0, ENCRYPTED_FILE_SIGNATURE.length + IV_SIZE);

      byte[] iv = Arrays.copyOfRange(header, ENCRYPTED_FILE_SIGNATURE.length, ENCRYPTED_FILE_SIGNATURE.length + IV_SIZE);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      Key secretKey = new SecretKeySpec(key, ENCRYPTION_ALGORITHM);
      // Initialize cipher to decrypt mode with IV
      Cipher cipher = Cipher.getInstance(String.format(STR_FORMAT, ENCRYPTION_ALGORITHM, MODE_OF_OP, PADDING));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
      CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);

      // The returned count is 16 plus the number of plaintext bytes; for a 120-byte file it is
      // 116, not the decrypted size of 100.
      long count = IV_SIZE;
      count += ByteStreams.copy(cipherInputStream, outputStream);
      cipherInputStream.close();

      return count;
    } catch (Exception ex) {
      LOGGER.error("Error occurred while trying to decrypt file: {}", ex.getMessage());
      throw new ApplicationException("CRYPTO.decryptionFailure", ex);
    }
  }


  /**
   * Validates supplied key
   */
  private static void validateKey(byte[] key) {
    // Null and every length other than 16 are rejected; the key's content is not checked.
    if (key != null && key.length == (AES_KEY_SIZE / 8)) {
      return;
    }
    throw new IllegalArgumentException("Invalid key provided");
  }

  /**
   * Generate a hash code for the supplied value. The implementation is chosen
   * from google guava library currently.
   *
   * @param value
   *        -- value for which hash code is generated
   *
   * @return hash code of the string as bytes.
   */
  public static byte[] hash(String value) {
    // Murmur3 gives a 16-byte non-cryptographic hash; a null value throws inside Guava.
    return Hashing.murmur3_128().newHasher().putString(value, Charsets.UTF_8).hash().asBytes();
  }

  /**
   * Compares only the first 4 bytes with the signature; a file shorter than 4 bytes leaves the
   * rest of marker as zeros, so the check fails.
   */
  public static boolean canDecrypt(File inputFile) {
    try (BufferedSource bufferedSource = Okio.buffer(Okio.source(inputFile));) {
      byte[] marker = new byte[ENCRYPTED_FILE_SIGNATURE.length];
      bufferedSource.read(marker, 0, ENCRYPTED_FILE_SIGNATURE.length);
      return Arrays.equals(marker, ENCRYPTED_FILE_SIGNATURE);
    } catch (IOException ex) {
      LOGGER.error("Exception occurred while trying to determine if I can decrypt the file: {}", ex.getMessage());
      throw new ApplicationException("CRYPTO.decryptionFailure", ex);
    }
  }

  /**
   * Returns false for null or empty input; other strings depend only on whether the Base64 decoder
   * used by decrypt throws.
   */
  public static boolean isBase64Encoded(String base64Data) {
    if (StringUtils.isEmpty(base64Data)) {
      return false;
    } else {
      try {
        BaseEncoding.base64().decode(base64Data);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }
}
