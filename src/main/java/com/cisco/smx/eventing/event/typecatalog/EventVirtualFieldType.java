/*
 * Describes a virtual field: the operator that computes it, its literal values, the condition
 * fields and matcher that gate it, whether it is common, the argument fields it reads, and a
 * reverse translator. Argument field IDs are resolved against a given field catalog.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.conditions.ConditionMatcher;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;

import java.util.List;

public interface EventVirtualFieldType {
    final static String COMMON_TYPE_STRING = "common";
    public FieldOperator getOperator();
    public List<String> getValues();
    public List<String> getConditionFields();
    ConditionMatcher getConditionClass();
    boolean isCommon();
    List<Integer> getArgumentFieldIds(EvFieldCatalog customCatalog);
    List<String> getArgumentFieldNames();
    ReverseFieldTranslator getReverseTranslator();
    String getName();
}
