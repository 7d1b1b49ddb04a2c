package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Adds License's references to CloudConfig and to the smart agent connection and status, which
 * storing a license reads to request its entitlement, to the shared class reference map used by
 * the config database (its type order puts them before License in an export).
 */
public class ConfigDbModelClassesLicenseImpl implements ConfigDbModelClasses
{
    @Override
    public void processClassReferenceMap(Map<Class, Collection<Class>> refMap)
    {
        // License entities reference the cloud configuration
        Collection<Class> licenseRef = refMap.get(License.class);
        // Creates the collection on first use so the License entry exists even when no other
        // contributor has added it.
        if (licenseRef == null)
        {
            licenseRef = new ArrayList<>(1);
            refMap.put(License.class, licenseRef);
        }
        // Appends without a duplicate check, so calling this twice on the same map lists
        // each class twice.
        licenseRef.add(CloudConfig.class);
        licenseRef.add(SmartAgentConnection.class);
        licenseRef.add(SmartAgentStatus.class);
    }
}
