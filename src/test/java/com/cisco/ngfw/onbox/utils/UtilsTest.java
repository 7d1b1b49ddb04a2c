/*
 * Checks three helpers: version comparison in Utils, rejection of Cypher queries that hold a
 * second statement, and the layout of an EncryptionUtil ciphertext.
 */
package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.io.BaseEncoding;

import java.security.Key;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * The rule and VDB updates keep the newest package: parts compare as numbers, no package
     * (null) is older than any.
     */
    @Test
    void versionCompareOrdersNumericallyAndNullFirst() {
        // Compared as text, 6.4 would sort after 6.10. As numbers, 4 is below 10, so the result is
        // negative.
        assertTrue(Utils.versionCompare("6.4.0-102", "6.10.0-5") < 0);
        // The parts split on dashes: the years are equal, and month 05 beats 04, so the first
        // version is newer.
        assertTrue(Utils.versionCompare("2019-05-01-001-vrt", "2019-04-30-002-vrt") > 0);
        // The missing third part counts as equal to 0, so 6.4 and 6.4.0 compare as 0.
        assertEquals(0, Utils.versionCompare("6.4", "6.4.0"));
        assertTrue(Utils.versionCompare(null, "1.0") < 0);
    }

    @Test
    void cypherQueryWithSecondStatementIsRejected() {
        // A single statement with a {p0} parameter must pass without throwing.
        Utils.checkQueryForCypherInjection(new StringBuilder("MATCH (n:Country) WHERE n.name = {p0} RETURN n"));
        // A semicolon followed by a second statement must be rejected with ApplicationException.
        assertThrows(ApplicationException.class, () -> Utils.checkQueryForCypherInjection(
                new StringBuilder("MATCH (n) RETURN n; MATCH (m) DETACH DELETE m")));
    }

    /**
     * The java-based encryption tool writes a string as the openssl one does, the IV followed by
     * the unpadded CTR ciphertext, and reads it back.
     */
    @Test
    void encryptedStringIsIvAndUnpaddedCiphertextAndDecrypts() {
        Key key = EncryptionUtil.generateSecretKey();
        String encrypted = EncryptionUtil.encrypt("hello", key);
        // 16 bytes of IV plus 5 bytes for the five characters of hello, with no padding to a block
        // multiple.
        assertEquals(16 + 5, BaseEncoding.base64().decode(encrypted).length);
        assertEquals("hello", EncryptionUtil.decrypt(encrypted, key));
    }
}
