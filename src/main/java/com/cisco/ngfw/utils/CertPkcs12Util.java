/*
 * Builds a password-protected PKCS#12 store from PEM text and returns it as Base64 lines.
 * getPkcs12Base64Str parses the chain and takes a JCA private key from readPrivateKey. It stores
 * both under one alias in a Bouncy Castle key store and splits the encoded store into lines.
 * readPrivateKey converts the first key block it finds to PKCS#8 before building the key.
 */
package com.cisco.ngfw.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Bundles a PEM certificate chain and its PEM private key as PKCS#12.
 */
public final class CertPkcs12Util {

    private static final String ALIAS = "1";
    private static final int LINE_LENGTH = 64;

    static {
        // KeyStore.getInstance with a provider name throws NoSuchProviderException unless that
        // provider is registered. The null check avoids adding it twice.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private CertPkcs12Util() {
    }

    /**
     * @param certificatePEM the certificate, followed by its issuers if any
     * @param privateKeyPEM  the key in PKCS#8, PKCS#1 (RSA) or SEC 1 (EC) form
     * @param password       the password of the bundle
     * @return the bundle Base64 encoded, in lines of 64 characters
     */
    public static List<String> getPkcs12Base64Str(String certificatePEM, String privateKeyPEM, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            NoSuchProviderException {
        // Reads every certificate in the text, in order. The key store takes chain[0] as the key's
        // own certificate and the rest as its issuers.
        Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(certificatePEM.getBytes(StandardCharsets.UTF_8)))
                .toArray(new Certificate[0]);
        // A Bouncy Castle PKCS#12 type that protects both the key and the certificates with triple
        // DES.
        KeyStore keyStore = KeyStore.getInstance("PKCS12-3DES-3DES", BouncyCastleProvider.PROVIDER_NAME);
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, readPrivateKey(privateKeyPEM), password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());

        String base64 = Base64.getEncoder().encodeToString(out.toByteArray());
        List<String> lines = new ArrayList<>();
        // Example: 2000 Base64 characters give 31 lines of 64 characters and a last line of 16.
        for (int i = 0; i < base64.length(); i += LINE_LENGTH) {
            lines.add(base64.substring(i, Math.min(base64.length(), i + LINE_LENGTH)));
        }
        return lines;
    }

    private static PrivateKey readPrivateKey(String privateKeyPEM) throws IOException {
        try (PemReader reader = new PemReader(new StringReader(privateKeyPEM))) {
            // skips what may come before the key, such as EC parameters
            for (PemObject pem = reader.readPemObject(); pem != null; pem = reader.readPemObject()) {
                PrivateKeyInfo keyInfo;
                // PKCS#1 holds only the RSA key body, so it is wrapped as PKCS#8 with the
                // rsaEncryption identifier and NULL parameters.
                if ("RSA PRIVATE KEY".equals(pem.getType())) {
                    keyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                            DERNull.INSTANCE), ASN1Primitive.fromByteArray(pem.getContent()));
                } else if ("EC PRIVATE KEY".equals(pem.getType())) {
                    // SEC 1 keys carry their curve parameters inside, and those become the
                    // algorithm parameters of the PKCS#8 wrapper.
                    ECPrivateKey ecKey = ECPrivateKey.getInstance(pem.getContent());
                    keyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                            ecKey.getParametersObject()), ecKey);
                } else if ("PRIVATE KEY".equals(pem.getType())) {
                    keyInfo = PrivateKeyInfo.getInstance(pem.getContent());
                } else {
                    // Any other block, such as EC PARAMETERS written ahead of an EC key, is
                    // skipped and the next block is read.
                    continue;
                }
                return BouncyCastleProvider.getPrivateKey(keyInfo);
            }
        }
        // Reached when the text holds no block of a key type, including when the text is empty.
        throw new IOException("No private key in the PEM text");
    }
}
