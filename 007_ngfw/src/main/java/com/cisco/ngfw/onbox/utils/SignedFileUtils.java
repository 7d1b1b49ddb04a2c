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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Checks the signature of an update package: the detached signature in FILE.sig must verify the
 * file with SHA256withRSA under the public key (X.509, DER) at signedFile.publicKey.location. A
 * missing key, a missing signature or a signature that does not verify fails the check.
 */
@Component
public class SignedFileUtils {
    private static Logger logger = LoggerFactory.getLogger(SignedFileUtils.class);

    @Value("${signedFile.publicKey.location:}")
    private String publicKeyLocation;

    public boolean validateSignedFile(String filePath) {
        File file = new File(filePath);
        File signatureFile = new File(filePath + ".sig");
        File keyFile = new File(publicKeyLocation);
        if (!file.canRead() || !signatureFile.canRead() || !keyFile.canRead()) {
            logger.error("Unable to check the signature of " + filePath + ": file, signature or key not readable");
            return false;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                signature.update(buffer, 0, n);
            }
            return signature.verify(Files.readAllBytes(signatureFile.toPath()));
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Signature check of " + filePath + " failed", e);
            return false;
        }
    }
}
