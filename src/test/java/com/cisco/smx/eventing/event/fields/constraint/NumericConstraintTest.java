package com.cisco.smx.eventing.event.fields.constraint;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.FloatEvField;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class NumericConstraintTest {

    @Test
    void floatFieldOutsideAFractionalRangeDoesNotMatch() {
        QueryRecord record = (QueryRecord) Proxy.newProxyInstance(QueryRecord.class.getClassLoader(),
                new Class<?>[] {QueryRecord.class}, (proxy, method, args) -> new FloatEvField(1, 1.9f));
        assertFalse(new NumericConstraint(1, FieldConstraint.Inclusion.INCLUDE, 1.2f, 1.5f).match(record));
    }
}
