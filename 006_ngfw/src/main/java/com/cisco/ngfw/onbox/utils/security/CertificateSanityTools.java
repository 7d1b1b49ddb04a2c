package com.cisco.ngfw.onbox.utils.security;

import java.io.InputStream;

/**
 * Checks of uploaded certificates and keys.
 */
public interface CertificateSanityTools {

    boolean sanitizeCertificateContents(InputStream inputStream);

    boolean sanitizeKeyContents(InputStream inputStream);

    boolean checkCertificateValidity(String certificateInPEM);

    boolean verifyPrivateKeyMatchesCertificate(String certString, String keyString);

    boolean isCertificateCA(InputStream certificateInPEM);

    boolean verifyInternalCertificate(InputStream certificateInPEM);

    boolean certificateIssuedByCA(String caCertificateInPEM, String certificateToVerifyInPEM);
}
