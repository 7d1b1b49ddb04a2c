/*
 * Prepares smart licensing state during bootstrap. On a delta bootstrap it first reconciles
 * licensing left by an older install, and then on every bootstrap it makes sure the smart agent
 * properties file exists. In the upgrade path, an existing connection row stops the legacy work,
 * and only an EVALUATION connection gets its licensing files deleted. With no connection, the code
 * deletes the licensing files and builds an autowired legacy manager to initialize the agent. It
 * then marks the post upgrade flags, unregisters SSE, cleans the connection, disables the agent
 * and deletes the files again.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImplLegacy;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PostUpgradeFlags;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class SmartAgentConnectionBootstrap extends EntityBootstrap {

    /**
     * Assigned only in handleUpgrade's no-connection branch, so it stays null on fresh bootstraps
     * and when a connection already exists.
     */
    private SmartAgentManager smartAgentManagerLegacy;

    /**
     * Location of the properties file that createSmartAgentConfFile writes when it is absent.
     */
    @Value("${smartAgent.conf.location}")
    private String smartAgentConfFileLocation;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;

    /**
     * Each of these three paths goes through Utils.relocateFile before deletion in
     * cleanUpOldLicensingFiles.
     */
    @Value("${licensing.state.location}")
    public String licensingStateyml;

    @Value("${licensing.certs.location}")
    public String licensingAgentCerts;

    @Value("${licensing.store.location}")
    public String licensingAgentStore;

    private static final Logger logger = LoggerFactory
            .getLogger(SmartAgentConnectionBootstrap.class);

    /**
     * Marker appended to the PostUpgradeFlags feature list when the no-connection upgrade path
     * runs.
     */
    private static final String UPGRADEPRE623 = "upgradepre623";
    private static final String VIRTUAL_ACCT = "virtual_acct";
    private static final String REGISTRATION = "registration";
    private static final String AUTHORIZATION = "authorization";
    /**
     * Shared by the flag update and cleanSmartAgentConnection; the getAll call builds its own
     * default ServiceParam instead.
     */
    ServiceParam serviceParam = new ServiceParam().userName("")
            .fromClientRequest(false);

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap)
            throws NGFWApplicationException {

        // If handleUpgrade throws NGFWApplicationException, the conf file step below is skipped;
        // if it returns normally, even early, the file step still runs.
        if (deltaBootstrap) {
            handleUpgrade();
        }

        createSmartAgentConfFile();
    }

    protected void createSmartAgentConfFile() {
        // Create an empty file
        Path smartAgentFilePath = Paths.get(smartAgentConfFileLocation);

        // With NOFOLLOW_LINKS, a symlink at the path counts as existing, so nothing is written
        // through it; an existing file is never overwritten.
        if (Files.notExists(smartAgentFilePath, LinkOption.NOFOLLOW_LINKS)) {
            OutputStream outputStream;
            Properties smartAgentProperty = new Properties();

            try {
                outputStream = new FileOutputStream(smartAgentConfFileLocation);
                // The three keys are stored with empty values, and because the comment argument is
                // null, store writes only its date comment line before them.
                smartAgentProperty.setProperty(VIRTUAL_ACCT, "");
                smartAgentProperty.setProperty(REGISTRATION, "");
                smartAgentProperty.setProperty(AUTHORIZATION, "");
                smartAgentProperty.store(outputStream, null);
                logger.info("Created a new smart Agent config file.");
            } catch (IOException e) {
                /*
                 * A failure to write this file is only logged.
                 */
                logger.error("Exception occurred when creating and writing to file"
                        + e.getMessage());
            }
        }

    }

    /**
     * On a delta bootstrap without an existing connection, cleans up the old
     * licensing files, initializes the legacy smart agent, flags the upgrade
     * for the post upgrade dialog, unregisters SSE, cleans up the smart agent
     * connection and disables the legacy agent.
     */
    private void handleUpgrade() throws NGFWApplicationException {
        ISmartAgent agent;

        logger.info("Delta bootstrap invoked for SmartAgentConnection.");

        SmartAgentConnection smartAgentConnection = smartAgentConnectionRepository
                .getConnection();

        // A stored connection means the older licensing setup is treated as already handled, so
        // the legacy agent is never created here.
        if (null != smartAgentConnection) {
            logger.info("Connection is already present, so skipping un-registration.");

            if (smartAgentConnection
                    .getConnectionType() == ConnectionType.EVALUATION) {
                /**
                 * Only clean up the cert files; the DB objects are not touched.
                 */
                logger.info("Connection is already present, and is in EVAL, so clearing the old licensing cert files.");
                cleanUpOldLicensingFiles();
            }

            return;
        }

        logger.info("Upgrading Post upgrade flags for upgrade from pre 6.2.3");

        cleanUpOldLicensingFiles();

        // The manager is created with new, outside Spring, so autowireBean must inject its
        // dependencies before initializeSmartAgent can use them.
        smartAgentManagerLegacy = new SmartAgentManagerImplLegacy();
        applicationContext.getAutowireCapableBeanFactory()
                .autowireBean(smartAgentManagerLegacy);

        smartAgentManagerLegacy.initializeSmartAgent();

        EntityList<PostUpgradeFlags> postUpgradeFlagsEntityList = managementEntityService
                .getAll(PostUpgradeFlags.class, new ServiceParam());

        Collection<PostUpgradeFlags> postUpgradeFlagsEntities = postUpgradeFlagsEntityList
                .getEntities();

        /*
         * The flags are only updated when there is exactly one entry.
         */
        if (null != postUpgradeFlagsEntities
                && postUpgradeFlagsEntities.size() == 1) {
            PostUpgradeFlags upgradeFlag = postUpgradeFlagsEntityList
                    .getEntities().iterator().next();
            // The feature list is changed in place and persisted by the update below; the returned
            // entity replaces the local reference only for logging.
            upgradeFlag.getFeatureList().add(UPGRADEPRE623);
            upgradeFlag.setShowPostUpgradeDialog(true);
            upgradeFlag = managementEntityService.update(PostUpgradeFlags.class,
                    upgradeFlag, serviceParam);

            logger.info("Updated Post upgrade flags " + upgradeFlag);
        }

        // SSE is unregistered before the legacy manager cleans the connection and licenses.
        cloudManagementManagerUtils.unregisterSSE();

        /*
         * Clean up the connection and the licenses using the legacy smart agent.
         */
        smartAgentManagerLegacy.cleanSmartAgentConnection(serviceParam);

        logger.info("Upgrade from versions < 6.2.2 path invoked. "
                + "Removing licenses and setting the status to UNREGISTERED.");

        // Only valid after initializeSmartAgent, which runs unconditionally earlier on this path.
        agent = smartAgentManagerLegacy.getAgent();

        try {
            // Disable old smart agent, basically deregister.
            agent.disable();
            logger.info("Successfully disabled Agent.");
        } catch (SmartAgentException e) {
            // A failure here is logged and the upgrade continues.
            logger.error(
                    "Smart Agent Exception occurred when trying to disable the smart Agent. Continue on. "
                            + e.getMessage());
            // The return still runs the finally block, so the files are deleted even when disable
            // fails.
            return;
        } catch (Exception e) {
            logger.error(
                    "Exception occurred while trying to disable the smart agent. Continue on. "
                            + e.getMessage());
            // Any other exception from disable, such as a runtime failure, is handled the same way
            // as SmartAgentException.
            return;
        } finally {
            /*
             * Clean up the files after disabling the agent.
             */
            logger.info("Clean up the files after disabling the agent.");
            // Runs after a successful disable and after either catch returns, so every outcome of
            // disable ends with the licensing files removed.
            cleanUpOldLicensingFiles();
        }
    }

    /**
     * Deletes the licensing state, cert and store files, ignoring any failure.
     */
    private void cleanUpOldLicensingFiles() {
        // The three files are deleted in the order state, certs, store.
        File[] filesToBeDeleted = {
                new File(Utils.relocateFile(licensingStateyml)),
                new File(Utils.relocateFile(licensingAgentCerts)),
                new File(Utils.relocateFile(licensingAgentStore)) };

        for (File file : filesToBeDeleted) {
            logger.info("File to be deleted " + file.getName());
            // deleteQuietly returns false rather than throwing for missing files, so an absent
            // file is skipped; if a path is a directory, it is removed along with its contents.
            FileUtils.deleteQuietly(file);
        }
    }
}
