package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.LicenseEnforcement;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Indicates the given entity is affected by (and validated against) the installed licenses.
 */
@Target( { ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = LicenseEnforcement.class)
public @interface RequiresLicense {

    // Message key reported when the LicenseEnforcement constraint fails.
    String message() default "VAL.invalidBaseLicense";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    // Each flag defaults to false, so an annotation with none set names no feature license.
    boolean needsThreat() default false;
    boolean needsMalware() default false;
    boolean needsURLFilter() default false;
    boolean hasRAVPNFeature() default false;
    boolean needsCryptoCompliance() default false;
    // Empty arrays by default; a value is only present when listed explicitly on the annotation.
    Class<?>[] requiredTypes() default {};
    Class<?>[] nestedEntityFor() default {};

    /**
     * An alternate name for the assigned type to have license restriction.
     */
    String alternateName() default "";
}
