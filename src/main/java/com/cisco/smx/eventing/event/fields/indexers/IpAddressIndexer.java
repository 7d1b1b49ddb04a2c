/*
 * Indexes IP addresses as strings. The base class builds fields and term queries, and this class
 * only turns the raw address bytes into the text that is stored and searched.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.common.util.IpUtils;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.InvalidConstraintException;

public class IpAddressIndexer extends StringBasedIndexer {

    @Override
    protected String getIndexString(Object fieldValue, EvFieldDef.EvFieldType type) {
        // Only IP_ADDRESS is accepted, and its value must be a byte array. Any other type throws
        // InvalidConstraintException, for range bounds as well as stored values.
        switch (type) {
        case IP_ADDRESS: {
            
            return IpUtils.toCompactString((byte[])fieldValue);
        }
        default:
            throw new InvalidConstraintException("Failed to get index String.Type is not IpV4 or Ipv6. Type: "+type);
        }
        
    }
    
    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.IP_ADDRESS;
    }

}
