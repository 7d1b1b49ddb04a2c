package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An upgrade or rule package is taken only with a detached signature that the configured public key
 * verifies.
 */
public class SignedFileUtilsTest {

    @TempDir
    Path dir;

    @Test
    public void acceptsOnlyAnUntouchedPackageWithAValidSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path key = dir.resolve("signing.der");
        Files.write(key, keys.getPublic().getEncoded());
        Path pkg = dir.resolve("update.tar");
        Files.write(pkg, "package content".getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(Files.readAllBytes(pkg));
        Files.write(dir.resolve("update.tar.sig"), signer.sign());

        SignedFileUtils utils = new SignedFileUtils();
        Field location = SignedFileUtils.class.getDeclaredField("publicKeyLocation");
        location.setAccessible(true);
        location.set(utils, key.toString());

        assertTrue(utils.validateSignedFile(pkg.toString()));
        Files.write(pkg, "package content, changed".getBytes(StandardCharsets.UTF_8));
        assertFalse(utils.validateSignedFile(pkg.toString()));
        Path unsigned = dir.resolve("other.tar");
        Files.write(unsigned, "package content".getBytes(StandardCharsets.UTF_8));
        assertFalse(utils.validateSignedFile(unsigned.toString()));
    }
}
