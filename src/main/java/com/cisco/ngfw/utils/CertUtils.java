/*
 * Generates RSA key pairs with the JDK and EC key pairs with a private Bouncy Castle instance,
 * then writes keys and named-curve identifiers as PEM. The PEM writers share one path:
 * privateKeyToPEM unwraps a key's PKCS#8 encoding to the algorithm's own structure, and toPEM puts
 * those bytes under the given block type.
 */
package com.cisco.ngfw.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Generates RSA and EC keys and writes them, and EC curve parameters, in the PEM forms openssl
 * writes ("RSA PRIVATE KEY", "EC PRIVATE KEY", "EC PARAMETERS").
 */
public final class CertUtils {

    /** EC keys come from Bouncy Castle, which knows every named curve (the JDK lacks secp192r1). */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private CertUtils() {
    }

    public static KeyPair generateRSAprivateKeyWithLen(int len) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A length the provider rejects throws InvalidParameterException. That is a runtime
            // exception, so the catch below does not take it.
            generator.initialize(len);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair generateEllipticalKey(String curve) {
        try {
            // The provider object is passed in directly, so it need not be registered with
            // Security.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
            // An unknown curve name throws InvalidAlgorithmParameterException, which is rethrown
            // as IllegalStateException.
            generator.initialize(new ECGenParameterSpec(curve));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the key in PKCS#1 form
     */
    public static String getPEMFormattedRSAPrivateKey(PrivateKey privateKey) {
        return privateKeyToPEM("RSA PRIVATE KEY", privateKey);
    }

    /**
     * @return the private key in SEC 1 form
     */
    public static String ellipticalKeyToPEM(KeyPair keyPair) {
        // Only the private half of the pair is written.
        return privateKeyToPEM("EC PRIVATE KEY", keyPair.getPrivate());
    }

    /**
     * @return the named curve's object identifier
     */
    public static String ECGenParameterSpecToPEM(String curve) {
        try {
            // Only the DER-encoded object identifier of the named curve is written, not explicit
            // curve parameters.
            return toPEM("EC PARAMETERS", ECNamedCurveTable.getOID(curve).getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String privateKeyToPEM(String type, PrivateKey privateKey) {
        try {
            // the PKCS#8 wrapping holds the algorithm's own key structure
            return toPEM(type, PrivateKeyInfo.getInstance(privateKey.getEncoded()).parsePrivateKey()
                    .toASN1Primitive().getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toPEM(String type, byte[] content) throws IOException {
        StringWriter out = new StringWriter();
        try (PemWriter pemWriter = new PemWriter(out)) {
            // Closing the writer flushes the PEM text into out, so toString is called only after
            // the try block.
            pemWriter.writeObject(new PemObject(type, content));
        }
        return out.toString();
    }
}
