/*
 * Event field whose value is a list of other fields. It displays as the list's toString and hashes
 * as the sum of its sub-fields' value hashes, so reordering sub-fields leaves the hash unchanged
 * and an empty list hashes to 0.
 */
package com.cisco.smx.eventing.event.fields;

import java.util.List;

public class CompoundEvField extends EvField
{

    private List<EvField> subFields;

    public CompoundEvField(int fieldId, List<EvField> subFields)
    {
        super(fieldId);
        this.subFields = subFields;
    }

    public List<EvField> getSubFields()
    {
        return subFields;
    }

    @Override
    public Object getValue()
    {
        return subFields;
    }

    @Override
    public String getDisplayString()
    {
        return subFields.toString();
    }
    
    @Override
    public String getDisplayString(Long eventTypeId)
    {
        return subFields.toString();
    }    
    
    @Override
    public int getValueHashCode() {
        int hashValue = 0;
        for (EvField f : subFields) {
        	hashValue += f.getValueHashCode();
        }
        return hashValue;
    }	

}
