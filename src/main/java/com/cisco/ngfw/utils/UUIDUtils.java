/*
 * Static helpers for UUIDs. They create time-based UUIDs and short random version strings in a
 * lower-case base32 alphabet, and they convert UUIDs to and from 16-byte arrays. They also switch
 * UUID strings between the standard dashed form and a dash-free lower-case form used for SQLite
 * export.
 */
package com.cisco.ngfw.utils;

import com.fasterxml.uuid.Generators;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class UUIDUtils {
	private static Logger logger = LoggerFactory.getLogger(UUIDUtils.class);

    private static final int SECTION32_LEN = 13; //ceil(64/5)
    private static final char[] BASE32_CHARS =
        "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

    private static final Random random = new Random();

    public static final String generateUuid() {
        // Uses the java-uuid-generator library's time-based (version 1) generator.
        return Generators.timeBasedGenerator().generate().toString();
    }
    
    public static final String generateVersion() {
        char[] versionCharArray = new char[SECTION32_LEN];
        // Encodes a random 64-bit value; the result has 1 to 13 characters.
        int pos = longToBase32CharArray(random.nextLong(), versionCharArray);
        return String.valueOf(versionCharArray, 0, pos);
    }
    
    public static UUID toUuid(byte[] bytes) {
        // Reads the first 16 bytes big-endian, the ByteBuffer default; fewer than 16 bytes throws
        // BufferUnderflowException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long firstLong = byteBuffer.getLong();
        long secondLong = byteBuffer.getLong();
        return new UUID(firstLong, secondLong);
    }
    
    public static byte[] toBytes(UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    //BASE32 encoding with a lower case a-z, 2-7 alphabet
    //try to minimize object creation by passing in character output
    public static final int longToBase32CharArray(long val, char[] base32EncodedStr) {
        final long MASK32 = 0x1F;
        final int SHIFT32 = 5;
        int pos = SECTION32_LEN - 1;
        if (0 == val) {
            // Zero still produces one digit, "a".
            base32EncodedStr[pos--] = BASE32_CHARS[0];
        } else {
            // The unsigned shift brings negative values to zero; they fill all 13 digits and pos
            // ends at -1.
            for (; 0 != val; val >>>= SHIFT32) {
                base32EncodedStr[pos--] = BASE32_CHARS[(int)(val & MASK32)];
            }
        }

        if (pos >= 0) {
            int start = 0;
            pos++;
            while (pos < SECTION32_LEN) {
                base32EncodedStr[start++] = base32EncodedStr[pos++];
            }
            return start;
        } else {
            return SECTION32_LEN;
        }
    }

    /*
     * Convert a uuid string into a uuid byte array.
     */
    public static byte[] toUuidBytes(String uuidStr) {
        UUID uuid = UUID.fromString(uuidStr);
        return UUIDUtils.toBytes(uuid);
    }
    /*
     * Combines to remove -'s and convert to lower case.
     * Logs an error if there is no alphabetic character
     */
    public static String toStringForSqliteExport(String uuidStr) {
        if ( StringUtils.isEmpty(uuidStr)) {
            throw new IllegalArgumentException("uuid string is empty");
        }

        // An all-digit input is only logged; conversion goes on.
        if (uuidStr.matches("[0-9]+")) {
            logger.error("The UUID must contain at least one alphabetic (non-numeric) character. Given UUID:" + uuidStr);
        }

        uuidStr = uuidStr.toLowerCase();
        uuidStr = uuidStr.replaceAll("-","");

        return uuidStr;
    }

    public static String fromSqliteUuidString(String uuidStr) {
        StringBuilder sb = new StringBuilder();
        char[] c = uuidStr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            sb.append(c[i]);
            // Puts a dash after indices 7, 11, 15 and 19, so a 32-character string becomes the
            // 8-4-4-4-12 dashed form.
            if (i == 7 || i == 11 || i == 15 || i == 19) {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    public static String generateContinentUuid(int continentId) {
        // The id is zero-padded to 12 digits, so 5 gives a suffix of 000000000005.
        return "ffffffff-3847-2947-1294-" + String.format("%012d", continentId);
    }
}
