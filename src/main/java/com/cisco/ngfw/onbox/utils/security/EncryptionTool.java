package com.cisco.ngfw.onbox.utils.security;

import com.google.common.io.BaseEncoding;

import java.io.File;
import java.security.Key;

/**
 * An interface representing a tool for encrypting and decrypting clear-text.
 */
public interface EncryptionTool {

  /**
   * Generates a secret key, returns a Key reference.
   * @return key reference
   */
  Key generateSecretKey();

  /**
   * Encrypt a supplied clear text using the secret key
   * @param clearText  clear text to encrypt
   * @param secretKey  secret key to use
   * @return encrypted string
   */
  String encrypt(String clearText, Key secretKey);

  /**
   * Decrypt a supplied encrypted text using the secret key
   * @param encryptedBase64String  base-64 encrypted text
   * @param secretKey  secret key to use
   * @return decrypted string
   */
  String decrypt(String encryptedBase64String, Key secretKey);

  /**
   * Encrypts a supplied file and outputs to a supplied file. Uses secret key
   * and a randomly generated Initialization Vector(16 bytes if using AES/CTR
   * mode) to encrypt the file and generates an output file containing
   * (file signature + IV + encrypted file content). For details see
   * {@code EncryptionUtil#encrypt(byte[], File, File)} implementation.
   *
   * @param key
   *        secret
   * @param inputFile
   *        input file to encrypt
   * @param outputFile
   *        encrypted output file
   * @return encrypted file size
   */
  public long encryptFile(byte[] key, File inputFile, File outputFile);


  /**
   * Decrypts a supplied file and outputs to a supplied file. Uses secret key
   * and an Initialization Vector(16 bytes if using AES/CTR mode) to decrypt the
   * file and generates an output file. For details see
   * {@code EncryptionUtil#decrypt(byte[], File, File)} implementation.
   *
   * @param key
   *        secret
   * @param inputFile
   *        input file to decrypt
   * @param outputFile
   *        decrypted output file
   * @return number of bytes counted during decryption
   */
  public long decryptFile(byte[] key, File inputFile, File outputFile);


  /**
   * Generates and returns a secret key as Base64 string.
   * @return  Base64 encoded secret key.
   */
  default String generateSecretKeyString() {
    // Relies on generateSecretKey returning a key whose getEncoded() is not null; the result is
    // Base64 of those raw bytes.
    Key secretKey = generateSecretKey();
    byte[] encodedKey = secretKey.getEncoded();
    return convertKeyBytesToBase64String(encodedKey);
  }

  /**
   * Converts the key to base64 string format
   * @param keyBytes  key bytes
   * @return  Base64 encoded string
   */
  default String convertKeyBytesToBase64String(byte[] keyBytes) {
    // Standard padded Base64; a 16-byte key gives a 24-character string.
    return BaseEncoding.base64().encode(keyBytes);
  }

  /**
   * Converts the base64 string format of a key to key bytes
   * @param b64KeyString  Base64 encoded key
   * @return  key bytes
   */
  default byte[] convertKeyBase64StringToBytes(String b64KeyString) {
    // Reverses convertKeyBytesToBase64String; input that is not valid Base64 makes Guava throw
    // IllegalArgumentException.
    return BaseEncoding.base64().decode(b64KeyString);
  }
}
