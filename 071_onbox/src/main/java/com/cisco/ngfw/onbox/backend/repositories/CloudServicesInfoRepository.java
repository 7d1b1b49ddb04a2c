/*
 * Reports cloud-services status as a read-only entity. Each getEntity call builds a fresh
 * CloudServicesInfo from the cloud-management context status map and the services portal URL.
 * createEntity always rejects creation with an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CloudServicesInfo;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudServicesInfoRepository  extends OperationalEntityRepository<CloudServicesInfo> {

    Logger logger = LoggerFactory.getLogger(CloudServicesInfoRepository.class);

    /**
     * Context name passed to contextStatus, so getEntity always queries this one context.
     */
    public static final String DEFAULT = "default";

    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;

    @Override
    public CloudServicesInfo getEntity(String uuid, RepositoryParam<?> param) {
        CloudServicesInfo cloudServicesInfo = new CloudServicesInfo();
        try {
            // Hashtable.get returns null for an absent key, so a missing "status" or
            // "statusDescription" entry leaves that field null.
            Hashtable<String, String> contextStatusMap =  cloudManagementManagerUtils.contextStatus(DEFAULT);
            cloudServicesInfo.setStatus(contextStatusMap.get("status"));
            cloudServicesInfo.setStatusDescription(contextStatusMap.get("statusDescription"));
            // The portal URL is fetched only after the status lookup returns. If either call
            // throws, status is set to NOT FOUND, but a statusDescription already set by a
            // successful first call stays on the returned object.
            cloudServicesInfo.setServicesPortalURL(cloudManagementManagerUtils.getSSEServicesPortal());

        } catch (ApplicationException e) {
            cloudServicesInfo.setStatus("NOT FOUND");
            logger.error("getEntity function in CloudServicesInfo was throwing the below exception: \n" + e.getMessage());
        }
        return cloudServicesInfo;
    }

    @Override
    public CloudServicesInfo createEntity(Class<CloudServicesInfo> entityClass, CloudServicesInfo newObject, RepositoryParam param) {
        logger.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException(new MessageData("VAL.invalidMethod",new String[]{"create() of CloudServicesInfo"}));
    }

}
