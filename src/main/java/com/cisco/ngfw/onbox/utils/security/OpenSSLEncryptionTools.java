/*
 * Performs AES-128-CTR key generation, string encryption and file encryption by calling the
 * OpenSSL enc command, passing data through temporary files under temporaryLocation. Keys and IVs
 * reach OpenSSL as hex strings. Keys come from generateSecretKey, and each encryption draws a
 * fresh IV from generateRandomIVHexString. encrypt returns Base64 of the IV followed by the
 * ciphertext, and decrypt splits that form again. encryptFile writes ENC_FILE_HEADER, then the IV,
 * then the ciphertext, and decryptFile checks and strips header and IV before decrypting; temp
 * files are deleted in finally blocks.
 */
package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.Arrays;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Only created when the production or cloudmgr Spring profile is active.
 */
@Component
@Profile({"production", "cloudmgr"})
public class OpenSSLEncryptionTools extends OpenSSLToolBase implements EncryptionTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenSSLEncryptionTools.class);

    // Writes 32 random bytes, Base64-encoded, to the given file; that text becomes the passphrase
    // for GENERATE_KEY.
    private static final String GENERATE_RANDOM_STRING = "%s rand -base64 32 -out %s";

    // 128-bit AES in counter mode; as a stream mode it adds no padding, so the ciphertext is
    // exactly as long as the plaintext.
    private static final String DEFAULT_AES_ENC = "-aes-128-ctr";

    private static final String DEFAULT_AES = "AES";

    // 16 bytes is the key size of AES-128.
    protected static final int KEY_LENGTH_IN_BYTES = 16;

    // AES block size; the IV stored before every ciphertext, and after the file header, has
    // exactly this length.
    private static final int IV_LENGTH_IN_BYTES = 16;

    // -P prints the key and IV derived from the passphrase without encrypting anything; -nosalt
    // makes the derivation depend on the passphrase alone.
    private static final String GENERATE_KEY = "%s enc -nosalt %s -k %s -P";

    // Salt is left on here, so each run yields a different IV even though the passphrase is fixed;
    // only the printed IV is used.
    private static final String GENERATE_RANDOM_IV = "%s enc %s -k somepassphrase -P";

    // Arguments: binary, cipher, input path, output path, hex key for -K and hex IV for -iv.
    // OpenSSL uses an explicit -K and -iv directly and derives nothing.
    private static final String ENCRYPT_OPENSSL = "%s enc -nosalt %s -in %s -out %s -K %s -iv %s";

    private static final String DECRYPT_OPENSSL = "%s enc -nosalt %s -d -in %s -out %s -K %s -iv %s";

    /**
     * {@inheritDoc}
     */
    public Key generateSecretKey() {

        // Two steps: random Base64 text is written to a file, then passed as the -k passphrase so
        // enc derives a key from it.
        File tmpRandom = null;
        byte[] keyInBytes = null;

        try {
            tmpRandom = File.createTempFile("rand", ".txt", new File(temporaryLocation));

            executeCommand(buildCommand(GENERATE_RANDOM_STRING, openSSLBinaryPath, tmpRandom.getAbsolutePath()));

            final String randomString = FileUtils.readFileToString(tmpRandom).trim();

            final ProcessResponse genResponse = executeCommand(buildCommand(GENERATE_KEY, openSSLBinaryPath, DEFAULT_AES_ENC, randomString));

            // Missing output or a non-zero exit aborts, with OpenSSL's output included in the
            // message.
            if (null == genResponse || null == genResponse.getResult() || genResponse.getResult().isEmpty() || genResponse.getExitCode() != 0) {
                String openSSLOutput = "no output";
                if (null != genResponse && null != genResponse.getResult()) {
                    openSSLOutput = String.join("\n", genResponse.getResult());
                }
                throw new IllegalStateException("open ssl failed to generate a key -- " + openSSLOutput);
            }

            final String keyInHex = extractTokenFromKeyIvSaltGen("key=", genResponse);
            // The key= value for AES-128 is 32 hex digits, parsed into the 16 key bytes. Example:
            // key=00112233445566778899AABBCCDDEEFF gives bytes 0x00, 0x11, and so on up to 0xFF.
            keyInBytes = DatatypeConverter.parseHexBinary(keyInHex.trim());
        } catch (IOException e) {
            LOGGER.error("IOException when generate random string for key generation");
        } finally {
            Optional.ofNullable(tmpRandom).ifPresent(t -> t.delete());
        }

        return new SecretKeySpec(keyInBytes, DEFAULT_AES);
    }

    // Returns the text between the first and second '=' on the first output line that starts with
    // prefixToFind. Throws when the command failed or no matching line yields a value. The test is
    // a plain startsWith, so prefix "iv" matches "iv=ABCD" and also a line with spacing before the
    // '='.
    private String extractTokenFromKeyIvSaltGen(final String prefixToFind, final ProcessResponse response) {
        if (null != response && null != response.getResult() && ! response.getResult().isEmpty() && response.getExitCode() == 0) {
            String hexString = null;
            for (final String respLine : response.getResult()) {
                LOGGER.debug("line looking for " + prefixToFind + " -- " + respLine);
                if (respLine.startsWith(prefixToFind)) {
                    final String[] tokens = respLine.split("=");
                    hexString = tokens[1];
                    break;
                }
            }
            if (StringUtils.isEmpty(hexString)) {
                throw new IllegalStateException("was not able to find value for " + prefixToFind + " in openssl output -- " + String.join("\n", response.getResult()));
            }

            return hexString;
        }
        else {
            String openSSLOutput = "no output";
            if (null != response && null != response.getResult()) {
                openSSLOutput = String.join("\n", response.getResult());
            }
            throw new IllegalStateException("open ssl failed to execute enc command for key gen-- " + openSSLOutput);   
        }
    }

    // Runs enc -P and returns the hex text of its iv line, 32 hex digits (16 bytes) for
    // AES-128-CTR.
    public String generateRandomIVHexString() {
        final ProcessResponse response = executeCommand(buildCommand(GENERATE_RANDOM_IV, openSSLBinaryPath, DEFAULT_AES_ENC));

        if (null != response && null != response.getResult() && ! response.getResult().isEmpty() && response.getExitCode() == 0) {
            return extractTokenFromKeyIvSaltGen("iv", response);
        }
        else {
            String openSSLOutput = "no output";
            if (null != response && null != response.getResult()) {
                openSSLOutput = String.join("\n", response.getResult());
            }
            throw new IllegalStateException("open ssl failed to generate an IV -- " + openSSLOutput);   
        }
    }

    /**
     * {@inheritDoc}
     */
    public String encrypt(final String clearText, final Key encryptionKey) {
        // Null and empty input are returned unchanged, mirroring decrypt.
        if (StringUtils.isEmpty(clearText)) {
            return clearText;
        }

        // A fresh IV per call means the same text encrypts differently each time; the IV travels
        // with the ciphertext, so decrypt needs only the key.
        final String ivHexString = generateRandomIVHexString();
        // getEncoded gives the raw key bytes, printed as hex for -K.
        final String keyHexString = DatatypeConverter.printHexBinary(encryptionKey.getEncoded());

        File tmpInput = null;
        File tmpOutput = null;

        try {
            tmpInput = File.createTempFile("enc", "in", new File(temporaryLocation));
            tmpOutput = File.createTempFile("enc", "out", new File(temporaryLocation));

            FileUtils.writeStringToFile(tmpInput, clearText);

            final ProcessResponse response = executeCommand(buildCommand(ENCRYPT_OPENSSL, openSSLBinaryPath, DEFAULT_AES_ENC, tmpInput.getAbsolutePath(), tmpOutput.getAbsolutePath(), keyHexString, ivHexString));

            // A non-zero exit from OpenSSL aborts before the output file is read.
            if (null != response && response.getExitCode() != 0) {
                throw new IllegalStateException("failed to encrypt file, check process task helper logs");
            }

            final byte[] encodedBytes = FileUtils.readFileToByteArray(tmpOutput);
            // Result layout: 16 IV bytes, then the ciphertext, all Base64-encoded. Example: 5
            // ASCII characters give 16 + 5 = 21 bytes, which is 28 Base64 characters.
            final byte[] finalBytes = Bytes.concat(DatatypeConverter.parseHexBinary(ivHexString), encodedBytes); 

            return BaseEncoding.base64().encode(finalBytes);
        } catch (IOException e) {
            throw new IllegalStateException("IOException when encrypting clear text", e);
        } finally {
            Optional.ofNullable(tmpInput).ifPresent(t -> t.delete());
            Optional.ofNullable(tmpOutput).ifPresent(t -> t.delete());
        }

    }

    /**
     * {@inheritDoc}
     */
    public String decrypt(final String encryptedBase64String, final Key encryptionKey) {

        if (StringUtils.isEmpty(encryptedBase64String)) {
            return encryptedBase64String;
        }

        File tmpInput = null;
        File tmpOutput = null;

        try {
            tmpInput = File.createTempFile("dec", "in", new File(temporaryLocation));
            tmpOutput = File.createTempFile("dec", "out", new File(temporaryLocation));

            // Reverses encrypt: the first 16 bytes are the IV and the rest is the ciphertext.
            final byte[] encryptedBytesWithIv = BaseEncoding.base64().decode(encryptedBase64String);

            // Input shorter than an IV cannot have come from encrypt; exactly 16 bytes leaves an
            // empty ciphertext.
            if (encryptedBytesWithIv.length < IV_LENGTH_IN_BYTES) {
                throw new IllegalStateException("there is not even enough bytes for the iv in this encrypted text, cannot decrypt");
            }

            final byte[] ivBytes = Arrays.copyOfRange(encryptedBytesWithIv, 0, IV_LENGTH_IN_BYTES);
            final String ivHexString = DatatypeConverter.printHexBinary(ivBytes);

            final String keyHexString = DatatypeConverter.printHexBinary(encryptionKey.getEncoded());

            final byte[] encryptedBytes = Arrays.copyOfRange(encryptedBytesWithIv, IV_LENGTH_IN_BYTES, encryptedBytesWithIv.length);

            FileUtils.writeByteArrayToFile(tmpInput, encryptedBytes);

            final ProcessResponse response = executeCommand(buildCommand(DECRYPT_OPENSSL, openSSLBinaryPath, DEFAULT_AES_ENC, tmpInput.getAbsolutePath(), tmpOutput.getAbsolutePath(), keyHexString, ivHexString));

            if (null != response && response.getExitCode() != 0) {
                throw new IllegalStateException("failed to decrypt file, check process task helper logs");
            }

            // The plaintext is read back with the platform default charset, the same one encrypt
            // used to write it.
            return FileUtils.readFileToString(tmpOutput);

        } catch (IOException e) {
            throw new IllegalStateException("IOException when decrypting encrypted text", e);
        } finally {
            Optional.ofNullable(tmpInput).ifPresent(t -> t.delete());
            Optional.ofNullable(tmpOutput).ifPresent(t -> t.delete());
        }

    }

    // Signature that encryptFile writes first and decryptFile checks; its value comes from
    // EncryptionUtil.
    protected static final byte[] ENC_FILE_HEADER = EncryptionUtil.ENCRYPTED_FILE_SIGNATURE;

    /**
     * {@inheritDoc}
     */
    public long encryptFile(final byte[] key, final File inputFile, final File outputFile) {

        if (null == inputFile) {
            throw new IllegalArgumentException("input file is null, cannot encrypt");
        }

        if (null == outputFile) {
            throw new IllegalArgumentException("output file is null, cannot encrypt");
        }

        if (! inputFile.exists()) {
            throw new IllegalArgumentException("input file " + inputFile.getAbsolutePath() + " does not exist");
        }

        // An existing output is removed up front so the result holds only this run's bytes.
        if (outputFile.exists()) {
            LOGGER.warn("output file " + outputFile.getAbsolutePath() + " exists, deleting before writing encrypted file");
            outputFile.delete();
        }

        final String ivHexString = generateRandomIVHexString();

        File tmpOutput = null;
        boolean success = false;

        // The caller passes raw key bytes, which become the hex -K argument; a 16-byte key gives
        // 32 hex digits.
        final String keyHexString = DatatypeConverter.printHexBinary(key);

        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;

        try {

            // OpenSSL writes the bare ciphertext to this temp file; the final file is then
            // assembled from header, IV and that ciphertext.
            tmpOutput = File.createTempFile("enc", "file", new File(temporaryLocation));            

            final ProcessResponse response = executeCommand(buildCommand(ENCRYPT_OPENSSL, openSSLBinaryPath, DEFAULT_AES_ENC, inputFile.getAbsolutePath(), tmpOutput.getAbsolutePath(), keyHexString, ivHexString));

            if (null != response && response.getExitCode() != 0) {
                throw new IllegalStateException("failed to encrypt file, check process task helper logs");
            }

            // once here, we know the file was encrypted by openssl, construct output and return back to callers
            fileOutputStream = new FileOutputStream(outputFile);

            // write header
            fileOutputStream.write(ENC_FILE_HEADER);
            // byteCount totals every byte written. Example: a header of H bytes, the 16-byte IV
            // and a 1000-byte input (CTR keeps the length) give H + 16 + 1000.
            long byteCount = ENC_FILE_HEADER.length;

            // write IV
            final byte[] ivHexBytes = DatatypeConverter.parseHexBinary(ivHexString);
            fileOutputStream.write(ivHexBytes);
            byteCount += ivHexBytes.length;

            // write payload
            fileInputStream = new FileInputStream(tmpOutput);
            byteCount += ByteStreams.copy(fileInputStream, fileOutputStream);

            // Set only after every write succeeded; the finally block deletes the output while it
            // is still false, so a failure leaves no partial file.
            success = true;

            return byteCount;

        } catch (FileNotFoundException e) {
            throw new IllegalStateException("outputFile " + outputFile.getAbsolutePath() + " caused a filenotfoundexception", e);
        } catch (IOException e) {
            throw new IllegalStateException("IOException when encrypting file", e);
        } finally {
            // Streams are closed before the temp file is deleted and, on failure, the output too.
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(fileOutputStream);
            Optional.ofNullable(tmpOutput).ifPresent(t -> t.delete());
            if (! success) {
                outputFile.delete();
            }
        }        
    }

    /**
     * {@inheritDoc}
     */
    public long decryptFile(final byte[] key, final File inputFile, final File outputFile) {

        if (null == inputFile) {
            throw new IllegalArgumentException("input file is null, cannot decrypt");
        }

        if (null == outputFile) {
            throw new IllegalArgumentException("output file is null, cannot decrypt");
        }

        if (! inputFile.exists()) {
            throw new IllegalArgumentException("input file " + inputFile.getAbsolutePath() + " does not exist");
        }

        if (outputFile.exists()) {
            LOGGER.warn("output file " + outputFile.getAbsolutePath() + " exists, deleting before writing encrypted file");
            outputFile.delete();
        }

        File tmpOutput = null;
        boolean success = false;

        // if inputFile is not an encrypted file, cause exception and return
        try {
            // read in header and 16 byte IV
            final FileInputStream fileInputStream = new FileInputStream(inputFile);
            // Header and IV are read together into one buffer of header length plus 16 bytes, then
            // split.
            final int headerLength = ENC_FILE_HEADER.length + IV_LENGTH_IN_BYTES;

            final byte[] headerAndIvBytes = new byte[headerLength];

            fileInputStream.read(headerAndIvBytes, 0, headerLength);

            final byte[] headerBytes = Arrays.copyOfRange(headerAndIvBytes, 0, ENC_FILE_HEADER.length);
            // A file without the signature is rejected before any temp file is made or OpenSSL
            // runs.
            if (! Arrays.equals(headerBytes, ENC_FILE_HEADER)) {
                throw new IllegalArgumentException("input file " + inputFile.getAbsolutePath() + 
                        " does not have header that is used for encrypted files, cannot decode using this mechanism.");
            }

            // The buffer bytes after the header are the IV, re-encoded as hex for -iv.
            final String ivHexString = DatatypeConverter.printHexBinary(Arrays.copyOfRange(headerAndIvBytes, ENC_FILE_HEADER.length, headerAndIvBytes.length));

            // write incoming payload to a temp file
            tmpOutput = File.createTempFile("dec", "tmp", new File(temporaryLocation));  
            final FileOutputStream fileOutputStream = new FileOutputStream(tmpOutput);

            // at this point the input stream still has not read the payload
            ByteStreams.copy(fileInputStream, fileOutputStream);
            // Both streams are closed here, before OpenSSL reads tmpOutput.
            fileInputStream.close();
            fileOutputStream.close();

            // encode input key
            final String keyHexString = DatatypeConverter.printHexBinary(key);

            // OpenSSL writes the plaintext straight into outputFile, unlike encryptFile, which
            // assembles its output in Java.
            final ProcessResponse response = executeCommand(buildCommand(DECRYPT_OPENSSL, openSSLBinaryPath, DEFAULT_AES_ENC, tmpOutput.getAbsolutePath(), outputFile.getAbsolutePath(), keyHexString, ivHexString));

            if (null != response && response.getExitCode() != 0) {
                throw new IllegalStateException("failed to decrypt file, check process task helper logs");
            }

            success = true;

            // Returns the plaintext size, which with CTR equals the input length minus header and
            // IV.
            return outputFile.length();

        } catch (FileNotFoundException e) {
            throw new IllegalStateException("FileNotFoundException caught while decrypting file", e);
        } catch (IOException e) {
            throw new IllegalStateException("IOException caught while decrypting file", e);
        } finally {
            Optional.ofNullable(tmpOutput).ifPresent(t -> t.delete());
            // On any failure the output, possibly partly written by OpenSSL, is removed.
            if (! success) {
                outputFile.delete();
            }
        }

    }

}
