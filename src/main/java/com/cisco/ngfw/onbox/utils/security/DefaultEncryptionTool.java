/*
 * Implements EncryptionTool by passing each call straight to the matching static EncryptionUtil
 * method, so strings and files share its AES/CTR scheme with a random 16-byte IV.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.io.File;
import java.security.Key;

/**
 * Default encryption tool, just wraps the java-crypto/jdk
 */
public class DefaultEncryptionTool implements EncryptionTool {
  @Override
  public Key generateSecretKey() {
    return EncryptionUtil.generateSecretKey();
  }

  @Override
  public String encrypt(String clearText, Key encryptionKey) {
    return EncryptionUtil.encrypt(clearText, encryptionKey);
  }

  @Override
  public String decrypt(String encryptedBase64String, Key encryptionKey) {
    return EncryptionUtil.decrypt(encryptedBase64String, encryptionKey);
  }

  @Override
  public long encryptFile(byte[] key, File inputFile, File outputFile) {
    // The key must be exactly 16 bytes; the count returned includes the signature and IV bytes
    // written ahead of the ciphertext.
    return EncryptionUtil.encrypt(key, inputFile, outputFile);
  }

  @Override
  public long decryptFile(byte[] key, File inputFile, File outputFile) {
    // Throws ApplicationException when the file does not begin with the encrypted-file signature.
    return EncryptionUtil.decrypt(key, inputFile, outputFile);
  }
}
