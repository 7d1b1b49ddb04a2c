/*
 * Declares a Bean Validation constraint checked by HtmlValidator that can sit on fields, getters
 * and method parameters. Runtime retention lets the validation provider find it by reflection on
 * each of those targets.
 */
package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.constraintvalidators.HtmlValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must not contain HTML tags; checked by {@link HtmlValidator}.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {HtmlValidator.class})
public @interface NgfwSafeHtml {

    String message() default "VAL.shouldNotContainHTML";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Tags that may stand in the value. {@link HtmlValidator} accepts no tag at all.
     */
    WhiteListType whitelistType() default WhiteListType.NONE;

    // NONE is the only constant, so whitelistType can take no other value.
    enum WhiteListType {
        NONE
    }
}
