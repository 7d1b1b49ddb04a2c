package com.cisco.ngfw.onbox.backend.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains functions to set default interface values
 * related to database events on a given interface.
 * Allows some value of an interface to be defaulted or modified
 * prior to committing the data to a physical store
 *
 */

@Component
public class VirtualTunnelInterfaceDbEventHandler implements ConfigEntityDbEventHandler<VirtualTunnelInterface> {

    @Autowired
    ConfigurationEntityRepository entityRepository;

    /*
     Applies default values or changes depending on the event to be processed.
     */
    @Override
    public void beforeDbWriteEvent(VirtualTunnelInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // A null entity is ignored, so callers may pass one without a check.
        if (null == entity) return;

        // Only CREATE and EDIT change the entity; any other event type leaves it as given.
        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        if (DbEventParams.DbEventType.CREATE.equals(dbEventType)) {
            // force hardwarename and monitorinterface
            entity.setHardwareName("Tunnel" + entity.getTunnelId());
            // Forced off on create because the validator rejects any VTI whose monitorInterface is
            // true.
            entity.setMonitorInterface(false);
        } else if (DbEventParams.DbEventType.EDIT.equals(dbEventType)) {
            // force hardwarename
            entity.setHardwareName("Tunnel" + entity.getTunnelId());
        }
    }
}
