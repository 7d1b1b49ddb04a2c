/*
 * Runs the bridge group interface handler's pre-write step for a create event when the selected
 * interface list is null.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class BridgeGroupInterfaceDbEventHandlerTest {

    /** A bridge group interface may be created with no selected interface list; it is saved without members. */
    @Test
    void bridgeGroupWithoutSelectedInterfacesIsCreated() {
        // Every repository call returns null, so no stored entity can feed the handler.
        ConfigurationEntityRepository repository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[]{ConfigurationEntityRepository.class},
                (p, method, args) -> null);
        BridgeGroupInterface bvi = new BridgeGroupInterface();
        bvi.setBridgeGroupId(1);
        bvi.setSelectedInterfaces(null);

        // A real physical interface handler is passed in as the second collaborator.
        new BridgeGroupInterfaceDbEventHandler(repository, new PhysicalInterfaceDbEventHandler())
                .beforeDbWriteEvent(bvi, new DbEventParams(DbEventParams.DbEventType.CREATE), new RepositoryParam());

        // The hardware name is derived from the bridge group id, so id 1 gives BVI1. The null list
        // stays null rather than being replaced by an empty one.
        assertEquals("BVI1", bvi.getHardwareName());
        assertNull(bvi.getSelectedInterfaces());
    }
}
