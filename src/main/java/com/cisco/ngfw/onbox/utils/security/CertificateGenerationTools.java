/*
 * Declares generation of RSA keys by length, EC keys by curve name, and self-signed certificates
 * from a DN string.
 */
package com.cisco.ngfw.onbox.utils.security;

/**
 * Generation of keys and certificates; each result is {private key PEM, public key or certificate
 * PEM}.
 */
public interface CertificateGenerationTools {

    String[] generateRSAKeyPairWithLen(int len);

    String[] generateEllipticalKey(String curve);

    String[] generateSelfSignCertificate(String dnString, boolean caExtension, long daysUntilExpiry);
}
