/*
 * Registers, under a fixed bean name, the internal certificate validator, inheriting every check
 * unchanged.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.InternalCertificate;

import org.springframework.stereotype.Component;

@Component("InternalCertificateValidator")
public class InternalCertificateValidator
        extends InternalCertificateBaseValidator<InternalCertificate> {


}
