/*
 * A value-object id whose string value puts the owner first, then the fragment, then the type
 * name.
 */
package org.javers.core;

import org.javers.core.metamodel.object.ValueObjectId;

public class NgfwValueObjectId extends ValueObjectId {

    public NgfwValueObjectId(ValueObjectId valueObjectId) {
        super(valueObjectId.getTypeName(), valueObjectId.getOwnerId(), valueObjectId.getFragment());
    }

    @Override
    public String value() {
        // For example, owner value "A", fragment "rules/0" and type "Rule" give "A#rules/0#Rule".
        return getOwnerId().value() + "#" + getFragment() + "#" + getTypeName();
    }
}
