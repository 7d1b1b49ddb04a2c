/*
 * Makes sure a ConnectivitySetting record exists. It counts the stored ones through the
 * configuration entity service and creates a single record named "Connectivity-Setting" only when
 * none is found. A later run finds that record and returns, so repeated bootstraps never add a
 * second one.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConnectivitySetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConnectivitySettingBootstrap extends EntityBootstrap {

    @Autowired
    ConfigurationEntityService service;

    private static Logger logger = LoggerFactory.getLogger(ConnectivitySettingBootstrap.class);

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Internal request with an empty user name; the same param is used for both the lookup and
        // the create.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<ConnectivitySetting> el = service.getAll(ConnectivitySetting.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // Classes are already instantiated so exit
        if (null != el && 0L < el.getCount()) {
            logger.info("There are already " + el.getCount() + " ConnectivitySetting, Classes will not be instantiated.");
            return;
        }

        ConnectivitySetting connectivitySetting = new ConnectivitySetting();
        connectivitySetting.setName("Connectivity-Setting");

        service.create(ConnectivitySetting.class, connectivitySetting, serviceParam);
        logger.info("ConnectivitySetting object was created successfully");
    }
}
