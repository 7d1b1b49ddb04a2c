/*
 * Gives static code access to the CertificateConversionTools and CertificateSanityTools beans.
 * Each call fetches the bean from the context returned by ApplicationContextUtils.getAppContext()
 * and forwards its arguments, turning String input into a UTF-8 stream through toStream.
 * ensureCertIsDecrypted and ensureKeyIsDecrypted share one rule for telling PEM text from stored
 * text. extractX509Certificate parses with the JDK's X.509 factory instead of a bean.
 */
package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Static access to the certificate tools of the application context, for code that is not a bean.
 */
public final class CertificateToolBox {

    /**
     * Every PEM block header starts with this, whether certificate or key, so its presence is
     * taken to mean plain PEM.
     */
    private static final String PEM_BEGIN = "-----BEGIN";

    private CertificateToolBox() {
    }

    /**
     * @return the certificate as PEM text; a stored (encrypted) certificate is decrypted
     */
    public static String ensureCertIsDecrypted(String certificate) {
        // Null and any text holding a PEM header are returned as they are; everything else goes to
        // EncryptionUtil.decrypt.
        if (certificate == null || certificate.contains(PEM_BEGIN)) {
            return certificate;
        }
        return EncryptionUtil.decrypt(certificate);
    }

    /**
     * @return the private key as PEM text; a stored (encrypted) key is decrypted
     */
    public static String ensureKeyIsDecrypted(String key) {
        // Keys follow the same rule as certificates, since a PEM key also contains the header.
        return ensureCertIsDecrypted(key);
    }

    public static String getCertPEMString(InputStream inputStream) {
        return conversionTools().getCertPEMString(inputStream);
    }

    public static String getCertPEMString(String certificate) {
        return getCertPEMString(toStream(certificate));
    }

    public static String getPrivateKeyPEMString(String key) {
        return conversionTools().getPrivateKeyPEMString(toStream(key));
    }

    public static Map<String, String> getCertificateValues(String certificatePEM) {
        return conversionTools().getCertificateValues(toStream(certificatePEM));
    }

    public static List<String> getPkcs12Base64String(String publicKeysPEM, String privateKeyPEM) {
        return conversionTools().getPkcs12Base64String(publicKeysPEM, privateKeyPEM);
    }

    public static boolean checkCertificateValidity(String certificatePEM) {
        return sanityTools().checkCertificateValidity(certificatePEM);
    }

    public static boolean isCertificateCA(InputStream certificatePEM) {
        return sanityTools().isCertificateCA(certificatePEM);
    }

    public static boolean verifyInternalCertificate(String certificatePEM) {
        return sanityTools().verifyInternalCertificate(toStream(certificatePEM));
    }

    /**
     * @return the first certificate of the PEM text
     */
    public static X509Certificate extractX509Certificate(String certificatePEM) {
        try {
            // generateCertificate reads only the first certificate of the stream, so a chain
            // yields its first entry. A parse failure becomes IllegalArgumentException.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(toStream(certificatePEM));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Not an X.509 certificate", e);
        }
    }

    private static InputStream toStream(String text) {
        return IOUtils.toInputStream(text, StandardCharsets.UTF_8);
    }

    /**
     * The bean is looked up on every call rather than cached, so this class keeps no state of its
     * own.
     */
    private static CertificateConversionTools conversionTools() {
        return ApplicationContextUtils.getAppContext().getBean(CertificateConversionTools.class);
    }

    private static CertificateSanityTools sanityTools() {
        return ApplicationContextUtils.getAppContext().getBean(CertificateSanityTools.class);
    }
}
