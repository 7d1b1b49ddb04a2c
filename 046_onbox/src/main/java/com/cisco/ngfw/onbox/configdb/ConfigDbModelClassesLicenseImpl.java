package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Adds License's reference to CloudConfig to the shared class reference map used by the config
 * database.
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
        // CloudConfig twice.
        licenseRef.add(CloudConfig.class);
    }
}
