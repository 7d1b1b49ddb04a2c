/*
 * Decides whether a package file carries a valid signature for its bundle. validateSignedFile
 * first checks that the package and key files can be read. It then loads the configured RSA key
 * and streams the tar once, feeding the bundle entry into the verifier and buffering the signature
 * entry. Every failure, whether I/O, key, format or crypto, is logged and returned as false rather
 * than thrown.
 */
package com.cisco.ngfw.onbox.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Checks the signature of an update package. A signed package is a tar that carries, beside the
 * bundle.tar that the unpackers take from it, the bundle's signature bundle.tar.sig: it must verify
 * bundle.tar with SHA256withRSA under the public key (X.509, DER) at signedFile.publicKey.location.
 * A missing key, a package that is no tar of both, or a signature that does not verify fails the
 * check.
 */
@Component
public class SignedFileUtils {
    private static Logger logger = LoggerFactory.getLogger(SignedFileUtils.class);

    private static final String BUNDLE = "bundle.tar";
    private static final String SIGNATURE = BUNDLE + ".sig";

    /**
     * Injected by Spring; when the property is absent the location is empty and a file there
     * cannot be read, so every check fails.
     */
    @Value("${signedFile.publicKey.location:}")
    private String publicKeyLocation;

    public boolean validateSignedFile(String filePath) {
        File keyFile = new File(publicKeyLocation);
        // Checked before any stream is opened, so an unreadable package or key fails with one log
        // line.
        if (!new File(filePath).canRead() || !keyFile.canRead()) {
            logger.error("Unable to check the signature of " + filePath + ": file or key not readable");
            return false;
        }
        // Both streams close when the block ends, including when the check fails.
        try (InputStream in = Files.newInputStream(new File(filePath).toPath());
             TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            // Parsing the key inside the try means a malformed key file gives a
            // GeneralSecurityException, and so false, not an exception to the caller.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            boolean bundle = false;
            byte[] signatureBytes = null;
            // Entries may come in either order: the bundle is hashed as it streams, while the
            // signature is kept and only used after the loop. Names must match exactly, so an
            // entry such as "./bundle.tar" is not recognized.
            for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null; ) {
                if (BUNDLE.equals(entry.getName())) {
                    byte[] buffer = new byte[8192];
                    // tar.read returns -1 at the end of the current entry, so this loop hashes
                    // only the bundle's bytes.
                    for (int n; (n = tar.read(buffer)) > 0; ) {
                        signature.update(buffer, 0, n);
                    }
                    bundle = true;
                } else if (SIGNATURE.equals(entry.getName())) {
                    signatureBytes = IOUtils.toByteArray(tar);
                }
            }
            if (!bundle || signatureBytes == null) {
                logger.error(filePath + " carries no " + BUNDLE + " and " + SIGNATURE);
                return false;
            }
            // A malformed signature that makes verify throw is caught below and also gives false.
            return signature.verify(signatureBytes);
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Signature check of " + filePath + " failed", e);
            return false;
        }
    }
}
