/*
 * Creates the default AMPCloudConnection under a fixed UUID in the configuration repository when
 * none exists; otherwise it only logs. The new connection has AMP for network turned on and AMP
 * for endpoint turned off, and its network server is the AMPServer whose name equals US_CLOUD. The
 * annotation declares a dependency on AMPServerBootstrap, whose AMPServer entities that name
 * lookup reads. The deltaBootstrap flag has no effect.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.AMPCloudConnection;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@BootstrapComponent(
        name = "AMPCloudConnectionBootstrap",
        description = "Setting up configuration for AMP Cloud Connectivity",
        timeUnit = 15L,
        requires = "AMPServerBootstrap"
)
public class AMPCloudConnectionBootstrap extends EntityBootstrap {

    /**
     * Public name key used to find the server for the default connection; it has to match the name
     * an AMPServer was stored under.
     */
    public static final String US_CLOUD = "US Cloud";
    private static Logger logger = LoggerFactory.getLogger(AMPCloudConfigBootstrap.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        bootstrapCloudConnection();
    }

    private void bootstrapCloudConnection() {
        logger.info("AmpCloudConnectionBootstrap bootstrap  - start");
        RepositoryParam repositoryParam =
                new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        AMPCloudConnection ampCloudConnection = configurationEntityRepository.getObjectByUuid(AMPCloudConnection.class,
            "00000006-0000-0000-0000-000000000001", repositoryParam);

        // The existing object's settings are kept as they are, even if they differ from the
        // defaults set below.
        if (ampCloudConnection != null) {
            logger.info("There is already a default AMP cloud Connection object exists:AMP Cloud Connection");
        } else {
            ampCloudConnection = new AMPCloudConnection();
            // Looked up by exact name rather than UUID, so it depends on the name
            // AMPServerBootstrap stored, whether that came from the fetched cloud list or from
            // AMPStandardClouds.
            AMPServer usCloud =  configurationEntityRepository.getObjectByName(AMPServer.class, US_CLOUD, repositoryParam);
            ampCloudConnection.setEnableAmpForNetwork(true);
            ampCloudConnection.setEnableAmpForEndpoint(false);
            ampCloudConnection.setAmpNetworkServer(usCloud);
            // Same fixed UUID as the lookup above, so later runs find this object and skip
            // creation.
            ampCloudConnection.setUuid("00000006-0000-0000-0000-000000000001");
            ampCloudConnection.setName("AMP Cloud Connection");
            configurationEntityRepository.create(AMPCloudConnection.class, ampCloudConnection, repositoryParam);
        }

        logger.info("AmpCloudConnectionBootstrap bootstrap  - end");
    }

}
