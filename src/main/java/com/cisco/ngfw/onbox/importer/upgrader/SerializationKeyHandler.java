/*
 * Replaces the serialization key during upgrade when the source version starts with 6.2, 6.3 or
 * 6.4. For any other version the entity goes straight to ConfigEntityHandler.transformObject. For
 * those versions it first rebuilds an AES key from the key carried in the imported entity and
 * caches it as "oldencryptionkey". It then gives the entity a new key and UUID, and caches the new
 * key under "encryptionkey" as text and under "encryptionkey64" as decoded bytes. The two blocks
 * must run in this order, because the second overwrites the key that the first reads.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.io.BaseEncoding;

import java.security.Key;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SerializationKeyHandler")
public class SerializationKeyHandler extends ConfigEntityHandler {

  @Autowired
  private NGFWCache cache;

  @Autowired
  ManagementEntityRepository managementEntityRepository;

  @Override
  public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
                                              String originalSwVersion,
                                              Map<String, UpgradeHandler> handlersMap,
                                              IdEntityImportContext context,
                                              ImporterParam param) throws NGFWApplicationException {

    // rebuild the old AES key from the stored key and cache it
    if(originalSwVersion.startsWith("6.2")||
        originalSwVersion.startsWith("6.3")||
        originalSwVersion.startsWith("6.4")){
      String keyString = ((SerializationKey)entity).getKey();
      final byte[] OLD_VALUE = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
      String ENCRYPTION = "AES";
      // The stored key is Base64 text, and each decoded byte is then XORed with XOR_KEY; for
      // example, a decoded byte 0x01 becomes 0x01 ^ 0x0B = 0x0A.
      byte[] bootstrapEncryptionKey = DatatypeConverter.parseBase64Binary(keyString);
      int XOR_KEY = 0x0B;
      for (int i = 0; i < bootstrapEncryptionKey.length; i++) {
        bootstrapEncryptionKey[i] = (byte) (bootstrapEncryptionKey[i] ^ XOR_KEY);
      }
      byte seedKey[];
      // The AES key is 16 bytes long: the 8 bytes of OLD_VALUE fill positions 0 to 7, and the
      // XORed bytes start at position 8. A decoded key longer than 8 bytes overruns the array, and
      // arraycopy throws IndexOutOfBoundsException. A shorter one leaves the trailing positions at
      // their default value.
      byte secretKeySeed[] = new byte[16];
      System.arraycopy(OLD_VALUE, 0, secretKeySeed, 0, OLD_VALUE.length);
      System.arraycopy(bootstrapEncryptionKey, 0, secretKeySeed, OLD_VALUE.length, bootstrapEncryptionKey.length);

      seedKey = secretKeySeed;

      Key key = new SecretKeySpec(seedKey, ENCRYPTION);
      cache.setKey("oldencryptionkey", key);
    }

    if(originalSwVersion.startsWith("6.2")||
        originalSwVersion.startsWith("6.3")||
        originalSwVersion.startsWith("6.4")) {

      SerializationKey serializationKey = (SerializationKey)entity;
      //plain text key for upgrade
      serializationKey.setKey(EncryptionUtil.generateSecretKeyString());
      //new uuid
      serializationKey.setUuid("6adc7474-37f8-482b-a9d2-8e0e34d1628a");
      cache.setKey("encryptionkey", serializationKey.getKey());
      // The generated key string must be valid Base64, or Guava's decode throws
      // IllegalArgumentException; the decoded bytes are cached beside the text form.
      cache.setKey("encryptionkey64", com.google.common.io.BaseEncoding.base64().decode(serializationKey.getKey()));
    }
    //call super
    return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
  }
}
