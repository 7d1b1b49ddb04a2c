/*
 * Static helpers for importing an older configuration; the class cannot be created.
 */
package com.cisco.ngfw.onbox.importer.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * Helpers for importing the configuration of an older software version.
 */
public class UpgradeUtils {

    private UpgradeUtils() {
    }

    /**
     * Compares two dotted version strings part by part: negative, zero or positive as the first is
     * older, the same or newer.
     */
    public static int compareVersionStrings(String version1, String version2) {
        // Delegates to Utils.versionCompare, so both give the same order.
        return Utils.versionCompare(version1, version2);
    }

    /**
     * Decrypts a secret stored by an older version: base64 cipher text of the key's algorithm with
     * its default mode and padding, and no IV.
     */
    public static String decryptOldStyle(String encryptedString, Key oldKey) {
        try {
            Cipher cipher = Cipher.getInstance(oldKey.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, oldKey);
            // The base64 text is decoded first, and the plain bytes are read as UTF-8.
            return new String(cipher.doFinal(BaseEncoding.base64().decode(encryptedString)), Charsets.UTF_8);
        } catch (Exception e) {
            // Every failure, whether bad base64, a wrong key, bad padding or a null key, is
            // rethrown as ApplicationException with the CRYPTO.decryptionFailure key and the cause
            // kept.
            throw new ApplicationException("CRYPTO.decryptionFailure", e);
        }
    }
}
