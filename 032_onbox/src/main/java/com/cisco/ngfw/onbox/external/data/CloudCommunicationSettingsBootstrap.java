/*
 * Makes sure a cloud communication settings record exists at bootstrap, creating one when the
 * store returns none, and then refreshes the SSE connector's default context. bootstrapEntities
 * drives the flow: it reads as a system user and, on a delta bootstrap, sets the new record's
 * orchestrator flag from the enrollment state before saving it. It then calls
 * updateConnectorContext, and on a delta bootstrap also pushes the settings to the connector
 * properties.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationRequest;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
public class CloudCommunicationSettingsBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(CloudCommunicationSettingsBootstrap.class);

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    private ManagementEntityService managementEntityService;

    @Autowired
    private CloudManagementManagerUtils cloudManagementManagerUtils;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Bootstrap reads and writes are marked as not coming from a client and run under a fixed
        // system user name.
        ServiceParam serviceParam = new ServiceParam().fromClientRequest(false)
                .userName("system-user");

        EntityList<CloudCommunicationSettings> cloudCommunicationSettings = managementEntityService
                .getAll(CloudCommunicationSettings.class, serviceParam);

        // A null list or an empty entity list gives null here; when several records exist, only
        // the first is used and the rest are left alone.
        CloudCommunicationSettings settings = Optional.ofNullable(cloudCommunicationSettings).map(EntityList::getEntities)
                .orElse(Collections.emptyList()).stream().findFirst().orElse(null);

        //In case nothing exists in the db, we create one
        if (settings == null) {

            settings = new CloudCommunicationSettings();
            // Only a delta bootstrap sets the orchestrator flag; otherwise the new object is saved
            // with its constructor defaults.
            if(deltaBootstrap)
                handleDeltaBootstrap(settings);


            // The entity returned by create replaces the local object, so the log line and the
            // properties update below use the stored version.
            settings = managementEntityService
                    .create(CloudCommunicationSettings.class, settings, serviceParam);

            logger.info("Created cloud communication settings object:  " +
                    (settings));

        } else {
            logger.info("There's already one cloud communication settings object");
        }

        // Runs whether the record was just created or already existed.
        updateConnectorContext();

        // Update connector properties file if required
        if(deltaBootstrap){
            logger.info("Updating connector properties as per upgraded settings");
            // Uses whichever settings object was found or created above, so an upgrade writes the
            // current stored values into the connector properties.
            cloudManagementManagerUtils.updateConnectorPropertiesAndProcess(settings, null);
        }
    }

    private void handleDeltaBootstrap(CloudCommunicationSettings cloudCommunicationSettings) {

        // The properties file is refreshed before enrollment is checked.
        cloudManagementManagerUtils.updateConnectorPropertiesFile();
        //check if a live SSE channel is found

        try{
            if(cloudManagementManagerUtils.isEnrolled()){
                logger.info("Found a live sse connection so marking the objects as CDO enabled");
                cloudCommunicationSettings.setDefenseOrchestratorEnabled(true);
            } else {

                //Make sure the default value as false for cdo
                cloudCommunicationSettings.setDefenseOrchestratorEnabled(false);

                // Discovery is only attempted when the device is not enrolled; its outcome is
                // logged and never changes the flag.
                if(cloudManagementManagerUtils.discoverDeviceForSSE()){
                    logger.info("Successfully discovered device for SSE");
                }else {
                    logger.error("Device discovery was not successful");
                }
            }

        } catch (ApplicationException e) {

            logger.error("The sse status call failed and hence we are setting the flag for " +
                    "CDO to false and not failing the bootstrap");
            // Any ApplicationException from the enrollment or discovery calls is absorbed here, so
            // the flag stays false and bootstrap goes on.
            cloudCommunicationSettings.setDefenseOrchestratorEnabled(false);
        }
    }

    protected void updateConnectorContext(){

        // If the connector cannot be started, the method returns early, skipping both the context
        // update and the later disable step.
        if(!cloudManagementManagerUtils.isSSEConnectorEnabled()){

            // Start the connector so the default context can be updated.
            if(!cloudManagementManagerUtils.enableSSEConnector()) {
                logger.error("Failed to start SSE Connector");
                return;
            }
        }

        // Make sure connector is booted up.
        // Don't try to call connector APIs in any other case.
        if(null == cloudManagementManagerUtils.getContext("default")) {
            logger.info("Default context object not found. Nothing to update.");
            return;
        }

        // The request body is built only after the default context is confirmed to exist.
        ContextCreationRequest newContextRequest = cloudManagementManagerUtils.registerRequestBodyCreation();
        try {
            cloudManagementManagerUtils.updateContext("default", newContextRequest);
            logger.info("Updated connector context successfully");
        }
        catch(ApplicationException ae){
            // An update failure is only logged, so the connector may still be turned off below.
            logger.error("Failed to update connector context.", ae);
        }

        // Turn off the connector unless cloud services are enabled.
        if(!cloudManagementManagerUtils.isCloudServicesEnabled()) {
            // This runs even when the connector was already running before this method, so without
            // cloud services it ends up stopped.
            cloudManagementManagerUtils.disableSSEConnector();

        }
    }
}
