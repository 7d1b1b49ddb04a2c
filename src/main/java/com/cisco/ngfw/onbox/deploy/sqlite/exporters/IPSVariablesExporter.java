/*
 * Exports IPSVariables after resolving their references. Network-group variables are replaced by
 * their resolved entities, whose included and excluded network lists are resolved in turn, and the
 * rebuilt set is written back onto the entity before the base serializer turns it into JSON.
 * doExportObject then inserts that JSON directly.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPSVariablesEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableType;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class IPSVariablesExporter extends ObjectExporterBase<IPSVariables> {


    @Override
    protected String getName(IPSVariables configEntity) {
        return configEntity.getName();
    }


    @Override
    protected void doExportObject(IPSVariables configEntity, Connection connection, PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime) throws SQLException {
        // The connection and raw-data statement go unused here; only the policy and object insert
        // statements reach insertJsonIntoDatabase.
        String jsonData = serializeEntityToJson(configEntity, deployRuntime);
        insertJsonIntoDatabase(configEntity, jsonData, insertPolicyStatement, insertObjectStatement);
    }

    @Override
    protected String serializeEntityToJson(IPSVariables configEntity, DeployRuntime deployRuntime) {
        ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(deployRuntime);
        SortedSet<IPSVariableBase> intrusionVars = configEntity.getIntrusionVars();
        // A TreeSet orders variables by their natural ordering, so variables that compare equal
        // collapse into one entry.
        SortedSet<IPSVariableBase> resolvdeIntrusionVars = new TreeSet<IPSVariableBase>();
        for (IPSVariableBase ipsVariableBase : intrusionVars) {
            // Only NETWORK_GROUP variables need resolving; every other type is copied into the new
            // set unchanged.
            if (ipsVariableBase.getType().equals(IPSVariableType.NETWORK_GROUP)) {
                // The cast assumes the resolver returns an IPSVariableNetworkGroup for a
                // network-group variable.
                IPSVariableNetworkGroup resolvedEntity = (IPSVariableNetworkGroup) referenceResolver.resolveReferencedEntity(ipsVariableBase);
                //resolve the included and excluded network
                resolvedEntity.setIncludedNetworks(resolveNetworkReferences(
                        NetworkObjectBase.class, resolvedEntity.getIncludedNetworks(), deployRuntime));
                resolvedEntity.setExcludedNetworks(resolveNetworkReferences(
                        NetworkObjectBase.class, resolvedEntity.getExcludedNetworks(), deployRuntime));
                resolvdeIntrusionVars.add(resolvedEntity);
            }else {
                resolvdeIntrusionVars.add(ipsVariableBase);
            }
        }
        // This overwrites the entity's own variable set, so the caller's object keeps the resolved
        // variables after export.
        configEntity.setIntrusionVars(resolvdeIntrusionVars);
        return super.serializeEntityToJson(configEntity, deployRuntime);
    }

    @Override
    protected Class<?> getEODataClass() {
        return IPSVariablesEOData.class;
    }
}
