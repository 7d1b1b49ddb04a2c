/*
 * Guards the SmartAgentStatus record and mirrors its export control flag into the shared cache
 * under exportcontrolkey. create refuses when any status is already stored, and both create and
 * update reload the cache after saving. getStatus and loadCache each read all stored statuses and
 * use the first. With none stored, getStatus returns null and loadCache leaves the cache as it
 * was.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartAgentStatusRepositoryImpl extends ManagementEntityRepositoryImpl
                                implements SmartAgentStatusRepository{
    /**
     * Protected so that subclasses write the same key, as the mock repository does.
     */
    @Autowired
    protected NGFWCache cache;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    private static final Logger logger = LoggerFactory.getLogger(SmartAgentStatusRepositoryImpl.class);

    @Override
    public  <T extends ManagementEntity> T create(Class<T> clazz, T newObjectToBeSaved, RepositoryParam<?> repositoryParam) {
        Collection<SmartAgentStatus> entities = managementEntityRepository.getAllObjects(SmartAgentStatus.class,repositoryParam);

        // Checked before saving, so a duplicate raises GENERAL.instanceExist and nothing is
        // written or cached.
        if (entities.size()>0) {
            logger.error("Cannot create more than one SmartAgent Status object");
            throw new ApplicationException("GENERAL.instanceExist", new String[0]);

        }
        SmartAgentStatus savedObject = managementEntityRepository.create(SmartAgentStatus.class,(SmartAgentStatus)newObjectToBeSaved,repositoryParam);
        loadCache();
        return (T)savedObject;
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> clazz, T objectToBeUpdated, RepositoryParam<?> repositoryParam) {
        SmartAgentStatus savedObject = managementEntityRepository.update(SmartAgentStatus.class,(SmartAgentStatus)objectToBeUpdated,repositoryParam);
        loadCache();
        return (T)savedObject;
    }

    public SmartAgentStatus getStatus(){
        Collection<SmartAgentStatus> entities = managementEntityRepository.getAllObjects(SmartAgentStatus.class,new RepositoryParam().userName(""));

        if (entities.size()<1) {
            logger.info("Found no or more than one SmartAgent status objects.");
            return null;
        }
        else {
            return entities.iterator().next();
        }
    }

    @Override
    public void loadCache() {
        Collection<SmartAgentStatus> entities = managementEntityRepository.getAllObjects(SmartAgentStatus.class,new RepositoryParam().userName(""));
        Iterator<SmartAgentStatus> records = entities.iterator();
        if (records.hasNext()) {//there must be exactly one record
            SmartAgentStatus status = records.next();
            // A stored null flag is cached as FALSE, so the key holds a non-null value once a
            // status exists.
            Boolean exportControl = (status.getExportControl() == null) ? Boolean.FALSE : status.getExportControl();
            cache.setKey("exportcontrolkey", exportControl);
        }
        else {
            logger.debug("No SmartAgentStatus objects found");
        }

    }

}
