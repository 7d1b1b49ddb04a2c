package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines an annotation that helps specify the valid operators that can be applied by an API user.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiFilterOperator {
    /**
     * If no operators are given, the default allows NOTEQUALS, EQUALS and SIMILAR.
     */
    FilterCriteria.Operator[]  value() default { FilterCriteria.Operator.NOTEQUALS, FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.SIMILAR};
}
