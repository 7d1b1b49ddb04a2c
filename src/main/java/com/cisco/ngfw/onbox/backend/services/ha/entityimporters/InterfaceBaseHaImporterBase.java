/*
 * Shared import hook for interface entities. When given the HA configuration from before the
 * import, it gives an imported interface the node id of the original failover or stateful-failover
 * interface whose hardware name it matches. The configuration must be set through
 * setHaConfigurationBeforeImport before entities are saved. The field is instance state, so it
 * applies to every entity this importer handles until it is replaced.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InterfaceBaseHaImporterBase<T extends InterfaceBase> extends IdEntityHaImporterBase<T> {


    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceBaseHaImporterBase.class);

    protected HAConfiguration haConfigurationBeforeImport = null;

    public void setHaConfigurationBeforeImport(HAConfiguration haConfigurationBeforeImport) {
        this.haConfigurationBeforeImport = haConfigurationBeforeImport;
    }

    @Override
    public boolean beforeSanitizeEntity(T idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(T sanitizedConfigEntity, IdEntityImportContext importContext) {

        // Without a prior HA configuration, the entity is saved unchanged.
        if(haConfigurationBeforeImport == null)
            return true;

        InterfaceBase intf = sanitizedConfigEntity;
        InterfaceBase origFailoverIntf = haConfigurationBeforeImport.getFailoverInterface();
        InterfaceBase origStatefulFailoverIntf = haConfigurationBeforeImport.getStatefulFailoverInterface();

        // The failover interface is checked first; if one hardware name matched both roles, only
        // the failover node id would be used. equals is called on the imported hardware name, so
        // that name must be non-null here.
        if(origFailoverIntf != null && intf.getHardwareName().equals(origFailoverIntf.getHardwareName())) {

            LOGGER.info("InterfaceBase being imported matches original failover-intf's hardware name: {}", intf.getHardwareName());

            intf.setNodeId(origFailoverIntf.getNodeId());

        } else if(origStatefulFailoverIntf != null && intf.getHardwareName().equals(origStatefulFailoverIntf.getHardwareName())) {

            LOGGER.info("InterfaceBase being imported matches original stateful-failover-intf's hardware name: {}", intf.getHardwareName());

            intf.setNodeId(origStatefulFailoverIntf.getNodeId());

        }
        // Returns true on every path, so a matched interface is saved onto the original node
        // rather than skipped.
        return true;
    }
}
