package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.Set;

/**
 * An interface implemented by field translators to allow for reverse query translation of custom fields.
 * 
 * Not all field translators may support the ability to convert values back to fields in a way that the resulting
 * fields semantically match a given set of values.
 */
public interface ReverseFieldTranslator {

    /**
     * Given a list of values for a particular field type, reverse translate those values
     * to a set of fields in the imported fields list that would translate to those values
     * when run through this translator.
     * 
     * @param fieldType
     * @param values
     * @return the reverse translation result for the provided field values
     * @exception ReverseTransalationNotSupportedException when reverse translation is not supported
     */
    public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType fieldType, Set<String> values) throws ReverseTransalationNotSupportedException;

}
