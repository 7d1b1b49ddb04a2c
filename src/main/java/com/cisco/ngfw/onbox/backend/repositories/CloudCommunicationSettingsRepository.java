/*
 * Keeps the stored cloud communication settings in step with the connector process on the box,
 * pushing the settings to the connector before each write. If that push fails, create still stores
 * the object but with defense orchestrator disabled. Update refuses, restores the connector to the
 * old settings and throws. Persist disables cloud services and cleans the settings object, then
 * stores anyway. A successful update is committed in its own transaction and then adds or removes
 * the telemetry task according to the saved result. Deletes of either form are refused with only a
 * logged error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.services.TelemetryScheduleJobHandler;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * CRUD for the CloudCommunicationSettings Object
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudCommunicationSettingsRepository extends ManagementEntityRepositoryImpl
{
    @Autowired
    TelemetryScheduleJobHandler telemetryScheduleJobHandler;
    
    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;
    
    @Autowired
    EntityRepository entityRepository;
    
    @Autowired
    protected PlatformTransactionManager txManager;

    private static Logger logger = LoggerFactory.getLogger(CloudCommunicationSettingsRepository.class);

    /**
     * Applies the settings to the connector process before creating the object
     */
    @Override
    public <T extends ManagementEntity> T create(
            Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) 
    {
        boolean updateStatus;
        CloudCommunicationSettings newSettings = (CloudCommunicationSettings)newObject;
        // A null previous-settings argument means the new state is applied with no old object to
        // compare against.
        updateStatus = cloudManagementManagerUtils.updateConnectorPropertiesAndProcess(newSettings,null);
        if(!updateStatus)
        {
            logger.error("Could not set the system in a state as per the object contents");
            // Creation still goes ahead; only the orchestrator flag is cleared, so the stored
            // object does not claim a state the connector could not reach.
            newSettings.setDefenseOrchestratorEnabled(false);
        }
        // Always stores under CloudCommunicationSettings, whatever class the caller passed.
        return (T) super.create(CloudCommunicationSettings.class, newSettings, repositoryParam);
    }
    
    @Override
    public <T extends ManagementEntity> T update(
            Class<T> entityClass, T existingObject, RepositoryParam<?> repositoryParam) 
    { 
        boolean preUpdateOperation;
        CloudCommunicationSettings newObjectContent = (CloudCommunicationSettings) existingObject;
        // The currently stored copy is read before anything changes, so it can be compared with
        // the new content and reapplied if a later step fails.
        CloudCommunicationSettings oldObjectContent = entityRepository.getObjectByUuid(CloudCommunicationSettings.class, existingObject.getUuid(), repositoryParam);  
        preUpdateOperation = cloudManagementManagerUtils.updateConnectorPropertiesAndProcess(newObjectContent,oldObjectContent);
        if(!preUpdateOperation)
        {
            logger.error("The database object cloud communication settings was not updated as the system could not be brought to the new state");
            // The connector is put back to the old settings before throwing, so the process and
            // the database both stay at the previous state.
            rollbackCloudCommunicationSettings(oldObjectContent);
            throw new ApplicationException(new MessageData("VAL.invalidCloudCommunicationSettings"));
        }

        CloudCommunicationSettings updatedObject = null;
        // An explicit transaction lets a database failure be caught here, so the connector can be
        // reverted before the exception is rethrown.
        TransactionStatus txStatus = this.txManager.getTransaction(new DefaultTransactionDefinition());
        try
        {
            updatedObject = super.update(CloudCommunicationSettings.class, (CloudCommunicationSettings)existingObject, repositoryParam);
            this.txManager.commit(txStatus);
        }
        catch(Exception e)
        {
            this.txManager.rollback(txStatus);
            logger.error("Move the state of the box to the previous object state as the database update of the object failed");
            rollbackCloudCommunicationSettings(oldObjectContent);
            throw e;
        }
        // Telemetry follows the saved object and runs only after a successful commit; a failed
        // update never touches the telemetry task.
        if(updatedObject.isTelemetryEnabled())
            telemetryScheduleJobHandler.addTelemetryTask();
        else
            telemetryScheduleJobHandler.deleteTelemetryTask();
        return (T)updatedObject;
    }
    
    private void rollbackCloudCommunicationSettings(CloudCommunicationSettings oldSettings)
    {
        // Reapplies the old settings with null as the previous state, the same way create applies
        // new ones.
        cloudManagementManagerUtils.updateConnectorPropertiesAndProcess(oldSettings,null);
    }
    
    /**
     * Override to prevent deletes
     */
    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass,
            String uuid,
            RepositoryParam<?> repositoryParam)
    {
        // Only logged; no exception is thrown, so the caller sees the call return normally while
        // nothing is deleted.
        logger.error("Invalid operation cannot delete bootstrapped object CloudCommunicationSettings");
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete, RepositoryParam<?> repositoryParam)
    {
        logger.error("Invalid operation cannot delete bootstrapped object CloudCommunicationSettings");
    }

    @Override
    public <T extends ManagementEntity> T persist(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) 
    {
        boolean returnedStatus = false;
        logger.info("Setting the state of the connector process as per the content of the object");
        // No transaction or revert here, unlike update; a failed push triggers the cleanup below
        // instead.
        returnedStatus = cloudManagementManagerUtils.updateConnectorPropertiesAndProcess((CloudCommunicationSettings)newObject,null);
        if(returnedStatus == false)
        {
            logger.error("Unable to set the state of the box according to the cloud services opted into.");
            logger.info("Disabling Cloud Services");
            cloudManagementManagerUtils.cleanUpCloudServices();
            cloudManagementManagerUtils.cleanCloudCommunicationSettingsObject(); 
            cloudManagementManagerUtils.disableSSEConnector();
        }
        // The object is persisted whether or not the connector accepted the settings.
        return super.persist(entityClass, newObject, repositoryParam);
        
    }
    
}
