package com.cisco.ngfw.onbox.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Rejects any string that contains something shaped like an opening or closing HTML tag. A lone
 * '<' followed by a space or a digit, as in "a < b" or "<5", is still accepted.
 */
public class HtmlValidator implements ConstraintValidator<NgfwSafeHtml, String> {

    private static final String HTML_TAG_LOOK_AHEAD = ".*(?=(<[a-zA-Z]|</[a-zA-Z])).*";

    @Override
    public void initialize(NgfwSafeHtml constraintAnnotation) {
        // nothing to do here
    }

    /**
     * Check if HTML tags are being used. The value is invalid if '<x' or '</x' is found
     * where 'x' is any letter 
     */
    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // An absent value is treated as valid; a not-null constraint must be added separately if
        // the field is required.
        if (value == null) {
            return true;
        }
        // join lines with spaces so the pattern can match across line breaks
        value = String.join(" ", value.split("[\n\r\\u0085\\u2028\\u2029]"));
        // matches() must cover the whole string, and '.' does not match line breaks, which is why
        // the lines were joined above.
        return !value.matches(HTML_TAG_LOOK_AHEAD);
    }

}
