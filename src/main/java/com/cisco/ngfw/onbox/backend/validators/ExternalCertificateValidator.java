/*
 * Generic external-certificate validator, registered under an explicit bean name, that adds
 * nothing to the certificate base checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.ExternalCertificate;

import org.springframework.stereotype.Component;

@Component("ExternalCertificateValidator")
public class ExternalCertificateValidator<T extends ExternalCertificate> extends CertificateBaseValidator<T> {
}
