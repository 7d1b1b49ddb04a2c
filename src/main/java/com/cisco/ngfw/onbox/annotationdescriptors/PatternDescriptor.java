/*
 * Describes a javax.validation @Pattern constraint by quoting its regexp, after passing it through
 * processRegexp to backslash-prefix a fixed set of characters for display.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import javax.validation.constraints.Pattern;

/**
 * Used to describe the used of standard javax.validation.constraints.Pattern annotations.
 *
 */

public class PatternDescriptor implements Descriptor {

    private static final Class<? extends Annotation> ANNOTATION_CLASS = Pattern.class;

    @Override
    public Class<? extends Annotation> getAnnotationClass() {
        return ANNOTATION_CLASS;
    }

    @Override
    public String describe(Annotation annotation) {
        if (annotation instanceof Pattern) {
            String regexp = ((Pattern)annotation).regexp();
            // The escaped form is for display only; the constraint itself still validates against
            // the annotation's original regexp.
            regexp = processRegexp(regexp);

            return String.format("must match pattern %s", regexp);
        } else {
            throw new ClassCastException();
        }
    }

    /**
     * Prefixes a fixed set of characters in the regexp with a backslash for display.
     */
    protected static String processRegexp(String regexp){
	// The replacements run in this order and each one covers every occurrence; "[a-z.]+" becomes
	// "[a-z\.]+" and then "[a\-z\.]+".
	regexp = regexp.replace(".", "\\.");
	regexp = regexp.replace(",", "\\,");
	regexp = regexp.replace("(", "\\(");
	regexp = regexp.replace(")", "\\)");
	regexp = regexp.replace("/", "\\/");
	regexp = regexp.replace("-", "\\-");
	// These three replace the letters w, s and d wherever they appear in the pattern, not only
	// after an existing backslash.
	regexp = regexp.replace("w", "\\w");
	regexp = regexp.replace("s", "\\s");
	regexp = regexp.replace("d", "\\d");

	return regexp;
    }
}
