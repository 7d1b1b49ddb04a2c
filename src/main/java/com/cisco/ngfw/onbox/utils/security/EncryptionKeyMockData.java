package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.io.BaseEncoding;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generates a random encryption key into the cache at startup.
 */
public class EncryptionKeyMockData {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyMockData.class);

  @Autowired
  private NGFWCache cache;

  /**
   * Failures while seeding the key are only logged at debug level, so startup continues and later
   * cache reads of the key fail instead.
   */
  @PostConstruct
  public void init() {
    try {
      loadCache();
    } catch(Exception e) {
      LOGGER.debug("Exception was generated while loading the cache - {}", e.getMessage());
    }
  }

  private void loadCache() throws ApplicationException {
    // The same key is stored twice, as a Base64 string and as raw bytes; EncryptionUtil reads only
    // the byte form.
    final String key = EncryptionUtil.generateSecretKeyString();
    // Both entries must hold the same key, so a change to one must be made to the other.
    cache.setKey("encryptionkey", key);

    // The two entries are set one after the other; there is no locking between them,
    // so readers may briefly see inconsistent values during a change.
    cache.setKey("encryptionkey64", BaseEncoding.base64().decode(key));
  }
}
