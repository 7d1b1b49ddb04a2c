/*
 * Its names form the keys of the certificate values map.
 */
package com.cisco.ngfw.onbox.utils.security;

/**
 * Parts of a certificate that {@link CertificateConversionTools#getCertificateValues} reads.
 */
public enum CertificateAttribute {
    START_DATE,
    END_DATE,
    SUBJECT_DN,
    ISSUER_DN
}
