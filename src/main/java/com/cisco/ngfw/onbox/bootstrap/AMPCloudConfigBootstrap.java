/*
 * Makes sure one AmpCloudConfig entity with a fixed UUID exists in the management repository.
 * bootstrapEntities runs in a transaction and ignores its deltaBootstrap flag. It hands off to
 * createAMPCloudConfigObject, which looks the entity up by that UUID and creates a
 * default-constructed one only when the lookup returns null, so repeated runs leave an existing
 * entity untouched.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.filepolicy.AmpCloudConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@BootstrapComponent(name = "AMPCloudConfigBootstrap", timeUnit = 10L,
    description = "Setting up configuration for Advanced Malware Protection (AMP)")
public class AMPCloudConfigBootstrap extends EntityBootstrap {
    private static Logger logger = LoggerFactory.getLogger(AMPCloudConfigBootstrap.class);
    private static final String THERE_IS_ALREADY_A = "There is already a";

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) {
        logger.info("Starting BootstrapEntities");
        createAMPCloudConfigObject();
    }

    private void createAMPCloudConfigObject() {
        logger.info("Starting createAMPCloudConfigObject logic");
        // Every repository call in this method uses this parameter, which marks the request as
        // internal.
        RepositoryParam repositoryParam =
                new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        AmpCloudConfig ampCloudConfig = managementEntityRepository.getObjectByUuid(AmpCloudConfig.class,
            "00000003-0000-0000-0000-000000000015", repositoryParam);
        if (null != ampCloudConfig) {
            logger.info(THERE_IS_ALREADY_A + " NGFW-AMP-Cloud-Config");
        } else {
        	ampCloudConfig = new AmpCloudConfig();
        	// The UUID must equal the one used in the lookup above, or each run would add another
        	// entity instead of finding the first.
        	ampCloudConfig.setUuid("00000003-0000-0000-0000-000000000015");
            managementEntityRepository.create(AmpCloudConfig.class, ampCloudConfig, repositoryParam);
        }

        logger.info("Finished createAMPCloudConfigObject logic");
    }
}
