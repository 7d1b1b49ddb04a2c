package com.cisco.ngfw.onbox.backend.repositories.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObject;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * GET /object/networks?filter=KEY:VALUE: the factory finds the network objects' processor by the
 * entity's name, as the repository asks it; isSystemDefined:false keeps the user's networks only
 * (the generic processor's boolean constraint), and a key that no processor knows is refused.
 */
class NetworkObjectFilterProcessorTest {

    private static FilterProcessor processor() {
        // The factory gets only the entity's simple name, the same way the repository asks for it,
        // so the entity class is set separately.
        FilterProcessor processor = new FilterProcessorFactory().filterProcessorFor(NetworkObject.class.getSimpleName());
        processor.setEntityClass(NetworkObject.class);
        return processor;
    }

    @Test
    void isSystemDefinedFalseKeepsTheUsersNetworks() {
        FilterProcessor processor = processor();
        processor.setFilterConstraints(Collections.singletonList(new FilterCriteria("isSystemDefined", "false", ":")));
        String query = processor.getCypherQuery();
        // false becomes a trailing " AND NOT n.isSystemDefined" after the MATCH of network
        // objects.
        assertTrue(query.startsWith("MATCH (n:NetworkObject)") && query.endsWith(" AND NOT n.isSystemDefined"), query);
    }

    @Test
    void anUnknownKeyIsRefused() {
        FilterProcessor processor = processor();
        ApplicationException refused = assertThrows(ApplicationException.class,
                () -> processor.setFilterConstraints(Collections.singletonList(new FilterCriteria("nosuch", "1", ":"))));
        // The first message carries the refusal's template.
        assertEquals("VAL.filterNotSupported", refused.getAllMessages().get(0).getMessageTemplate());
    }
}
