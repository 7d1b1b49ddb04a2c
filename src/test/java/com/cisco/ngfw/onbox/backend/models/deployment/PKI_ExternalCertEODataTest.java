/*
 * Checks that PKI_ExternalCertEOData decrypts the certificate it is constructed with. The test
 * installs a proxy NGFWCache that returns a 16-byte array for every call, and puts a
 * DefaultEncryptionTool into EncryptionUtil's static field. It then encrypts a PEM header with a
 * key built from the same 16 bytes and expects getCert to return the plain text.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.DefaultEncryptionTool;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PKI_ExternalCertEODataTest {

    /**
     * Writes a field declared on owner; target is null when the field is static.
     */
    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void certIsDecrypted() throws Exception {
        Constructor<CacheFactory> constructor = CacheFactory.class.getDeclaredConstructor();
        // The private constructor is opened so that a new CacheFactory can be created and its
        // ngfwCache field set.
        constructor.setAccessible(true);
        set(CacheFactory.class, constructor.newInstance(), "ngfwCache", Proxy.newProxyInstance(
                NGFWCache.class.getClassLoader(), new Class<?>[] {NGFWCache.class}, (proxy, method, args) -> new byte[16]));
        set(EncryptionUtil.class, null, "encryptionTool", new DefaultEncryptionTool());
        String pem = "-----BEGIN CERTIFICATE-----";
        // The key's bytes match what the cache proxy returns, so the test depends on both sides
        // using the same bytes.
        String encrypted = EncryptionUtil.encrypt(pem, new SecretKeySpec(new byte[16], "AES"));
        assertEquals(pem, new PKI_ExternalCertEOData("c", "u", new EncryptedString(encrypted)).getCert());
    }
}
