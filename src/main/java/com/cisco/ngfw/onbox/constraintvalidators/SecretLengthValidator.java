/*
 * Spring prototype-scoped validator for the SecretLength constraint. It decrypts a Secret's stored
 * password and checks the plain-text length against the allowedLength that initialize reads from
 * the annotation. A null Secret passes.
 */
package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SecretLength;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SecretLengthValidator implements ConstraintValidator<SecretLength, Secret> {

    private static Logger logger = LoggerFactory.getLogger(SecretLengthValidator.class);
    private int allowedLength;

    @Override
    public void initialize(SecretLength constraintAnnotation) {
        allowedLength = constraintAnnotation.allowedLength();
    }

    @Override
    public boolean isValid(Secret value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }

        // Length is measured on the decrypted text, not on the encrypted string.
        int passwordLength = EncryptionUtil.decrypt(value.getPassword().getEncryptedString()).length();
        // Both bounds are inclusive: with allowedLength 8, lengths 1 to 8 pass, while an empty
        // secret or one of 9 characters fails.
        if (passwordLength >= 1 && passwordLength <= allowedLength) {
            return true;
        }

        // A failure is only logged; no custom violation is built, so the annotation's default
        // message is what gets reported.
        logger.error(String
                .format("Invalid Secret Length. Secret length must be between 1 and %d characters",
                        allowedLength));
        return false;
    }
}
