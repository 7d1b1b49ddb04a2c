package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Checks signed packages (system upgrades, rule updates). A signed package is a tar holding two
 * plain files and nothing else: "bundle.tar", the content that the callers unpack, and
 * "bundle.tar.sig", a SHA-512 RSA or ECDSA signature of it. The signature must verify with the
 * public key of one of the X.509 certificates (PEM or DER) in the folder set by
 * signedFile.trustedCerts.location, relocated under the roots of ims.conf.
 */
@Component
public class SignedFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignedFileUtils.class);

    static final String BUNDLE = "bundle.tar";
    static final String SIGNATURE = BUNDLE + ".sig";

    @Value("${signedFile.trustedCerts.location}")
    private String trustedCertsLocation;

    /**
     * @return true only if the file is a signed package whose bundle carries a valid signature of
     * a trusted certificate
     */
    public boolean validateSignedFile(String absolutePath) {
        try {
            List<Signature> verifiers = new ArrayList<>();
            for (PublicKey key : getTrustedKeys()) {
                String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA512withRSA"
                        : "EC".equals(key.getAlgorithm()) ? "SHA512withECDSA" : null;
                if (algorithm != null) {
                    Signature verifier = Signature.getInstance(algorithm);
                    verifier.initVerify(key);
                    verifiers.add(verifier);
                }
            }
            if (verifiers.isEmpty()) {
                LOGGER.error("No trusted signing certificate in " + trustedCertsLocation);
                return false;
            }
            byte[] signature = null;
            boolean bundleSeen = false;
            try (InputStream fileIn = new BufferedInputStream(new FileInputStream(absolutePath));
                 TarArchiveInputStream tarIn = new TarArchiveInputStream(GzipUtils.isCompressedFilename(absolutePath)
                         ? new GzipCompressorInputStream(fileIn) : fileIn)) {
                TarArchiveEntry entry;
                while ((entry = tarIn.getNextTarEntry()) != null) {
                    boolean plainFile = entry.isFile() && !entry.isSymbolicLink() && !entry.isLink()
                            && !entry.isCharacterDevice() && !entry.isBlockDevice() && !entry.isFIFO()
                            && !entry.isSparse();
                    if (plainFile && BUNDLE.equals(entry.getName()) && !bundleSeen) {
                        bundleSeen = true;
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = tarIn.read(buffer)) > 0) {
                            for (Signature verifier : verifiers) {
                                verifier.update(buffer, 0, n);
                            }
                        }
                    } else if (plainFile && SIGNATURE.equals(entry.getName()) && signature == null) {
                        signature = IOUtils.toByteArray(tarIn);
                    } else {
                        LOGGER.error("Signed file " + absolutePath + " holds an unexpected entry: " + entry.getName());
                        return false;
                    }
                }
            }
            if (!bundleSeen || signature == null) {
                LOGGER.error("File " + absolutePath + " is not signed");
                return false;
            }
            for (Signature verifier : verifiers) {
                try {
                    if (verifier.verify(signature)) {
                        return true;
                    }
                } catch (GeneralSecurityException e) {
                    // a signature made with another key type or badly encoded: try the next key
                }
            }
            LOGGER.error("The signature of " + absolutePath + " does not verify with a trusted certificate");
            return false;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LOGGER.error("Unable to validate the signed file " + absolutePath + ": " + e.getMessage());
            return false;
        }
    }

    private List<PublicKey> getTrustedKeys() throws IOException, GeneralSecurityException {
        List<PublicKey> keys = new ArrayList<>();
        File[] files = new File(Util.relocate(trustedCertsLocation)).listFiles(File::isFile);
        if (files != null) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    for (Certificate certificate : factory.generateCertificates(in)) {
                        keys.add(certificate.getPublicKey());
                    }
                }
            }
        }
        return keys;
    }
}
