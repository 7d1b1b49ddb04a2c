/*
 * Ensures that one FilePolicyConfiguration with a fixed UUID exists. It looks the object up as an
 * internal request and creates an empty one under that UUID only when the lookup returns null, so
 * repeated bootstrap runs do not create duplicates and leave an existing object unchanged.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent (name = "FilePolicyConfigurationBootstrap",
                    description = "Setting up File Policy Configuration")
public class FilePolicyConfigurationBootstrap extends EntityBootstrap {
    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Internal request source with an empty user name; the same param serves both the lookup
        // and the create.
        ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("");
        FilePolicyConfiguration filePolicyConfiguration = configurationEntityService.getObjectByUuid(FilePolicyConfiguration
                .class, "00000003-0000-0000-0000-000000000014",serviceParam);
        if (filePolicyConfiguration == null) {
            filePolicyConfiguration = new FilePolicyConfiguration();
            // This UUID must match the one used in the lookup above, otherwise the next bootstrap
            // would not find the object and would create another one.
            filePolicyConfiguration.setUuid("00000003-0000-0000-0000-000000000014");
            configurationEntityService.create(FilePolicyConfiguration.class, filePolicyConfiguration, serviceParam);
        }
    }
}
