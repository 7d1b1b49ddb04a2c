/*
 * Changes HAConfiguration entities read on behalf of an importer. Each entity that has a shared
 * key gets that key replaced with a freshly encrypted fixed placeholder, so the read result does
 * not carry the stored key. Reads for any other parameter type leave the entities as loaded.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HAConfigurationDbEventHandler extends ConfigEntityDbEventHandlerBase<HAConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(HAConfigurationDbEventHandler.class);

    @Override
    public void afterDbReadEvent(Collection<HAConfiguration> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // isAssignableFrom on the runtime class accepts ImporterParam and any subclass of it. This
        // line dereferences repositoryParam, so callers pass a non-null parameter on reads.
        if (ImporterParam.class.isAssignableFrom(repositoryParam.getClass())) {
            logger.info("Clearing the secret key for HAConfiguration");
            for (HAConfiguration haConfiguration : entities) {
                // Entities whose shared key is null keep it null rather than receiving the
                // placeholder.
                if (haConfiguration.getSharedKey() != null) {
                    haConfiguration.setSharedKey(new EncryptedString(EncryptionUtil.encrypt("therewasabug")));
                }
            }
        }
    }
}
