/*
 * Swaps each value-object id that Javers' own factory creates for an NgfwValueObjectId, which
 * builds its string value in the order owner, fragment, type. Ids of any other kind are returned
 * unchanged. NgfwJaversBuilder wires this factory in.
 */
package org.javers.core;

import org.javers.core.graph.ObjectAccessHook;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.object.GlobalIdFactory;
import org.javers.core.metamodel.object.OwnerContext;
import org.javers.core.metamodel.object.ValueObjectId;
import org.javers.core.metamodel.type.TypeMapper;
import org.picocontainer.PicoContainer;

public class NgfwGlobalIdFactory extends GlobalIdFactory {

    public NgfwGlobalIdFactory(TypeMapper typeMapper, ObjectAccessHook objectAccessHook, PicoContainer container) {
        super(typeMapper, objectAccessHook, container);
    }

    @Override
    public GlobalId createId(Object targetCdo, OwnerContext owner) {
        // The parent builds the id first, and its type alone decides whether it gets wrapped.
        GlobalId globalId = super.createId(targetCdo, owner);

        if (globalId instanceof ValueObjectId) {
            return new NgfwValueObjectId((ValueObjectId) globalId);
        }
        return globalId;
    }
}
