package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An upgrade or rule package is taken only when it carries its bundle's signature that the
 * configured public key verifies.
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
        // The key is stored in the public key's standard encoding, which is X.509 for an RSA key.
        Files.write(key, keys.getPublic().getEncoded());
        byte[] bundle = "package content".getBytes(StandardCharsets.UTF_8);
        // The signature covers the bundle bytes only, and it travels as bundle.tar.sig beside
        // bundle.tar.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(bundle);
        byte[] signature = signer.sign();
        Path pkg = dir.resolve("update.sh.REL.tar");
        tar(pkg, bundle, signature);

        SignedFileUtils utils = new SignedFileUtils();
        Field location = SignedFileUtils.class.getDeclaredField("publicKeyLocation");
        location.setAccessible(true);
        // The key path is a private field, so it is set by reflection.
        location.set(utils, key.toString());

        assertTrue(utils.validateSignedFile(pkg.toString()));
        // The same signature over changed content must fail.
        tar(pkg, "package content, changed".getBytes(StandardCharsets.UTF_8), signature);
        assertFalse(utils.validateSignedFile(pkg.toString()));
        // A package with no signature entry gives false, not an exception.
        tar(pkg, bundle, null);
        assertFalse(utils.validateSignedFile(pkg.toString()));
    }

    private static void tar(Path pkg, byte[] bundle, byte[] signature) throws IOException {
        // This is a plain tar with no compression, and each call overwrites the package.
        try (OutputStream out = Files.newOutputStream(pkg); TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            add(tar, "bundle.tar", bundle);
            if (signature != null) {
                add(tar, "bundle.tar.sig", signature);
            }
        }
    }

    private static void add(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}
