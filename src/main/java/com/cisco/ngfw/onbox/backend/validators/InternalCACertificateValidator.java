/*
 * Registers a Spring validator for internal CA certificates that adds nothing to its inherited
 * base behavior.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.InternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class InternalCACertificateValidator extends InternalCertificateBaseValidator<InternalCACertificate> {

}
