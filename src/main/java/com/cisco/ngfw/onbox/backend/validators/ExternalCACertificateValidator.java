/*
 * Plugs external CA certificates into the generic external-certificate validator, adding no
 * checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateValidator extends ExternalCertificateValidator<ExternalCACertificate> {
}
