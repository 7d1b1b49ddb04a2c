/*
 * At system startup, removes stored upgrade-image records whose image file is no longer on disk.
 * It loads every UpgradeFile through managementEntityService and checks each path with
 * File.exists. Records with a missing file are deleted by uuid. An NGFWApplicationException is
 * logged rather than rethrown, so startup goes on.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.NgfwSystemStartupListener;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeFile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class UpgradeImageStartupListener implements NgfwSystemStartupListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeImageStartupListener.class);
    @Autowired
    ManagementEntityService managementEntityService;


    @Override
    public void onSystemStartup(ApplicationContext applicationContext) {
        LOGGER.info("Upgrade Image Startup Listener Invoked");
        // One default ServiceParam is shared by the getAll call and every delete call.
        ServiceParam serviceParam = new ServiceParam();
        try {
            EntityList<UpgradeFile> entityList = managementEntityService.getAll(UpgradeFile.class, serviceParam);
            if (entityList.getCount() != 0) {
                for (UpgradeFile upgradeFile : entityList.getEntities()) {
                    // Null entries in the returned list are skipped rather than dereferenced.
                    if (null != upgradeFile) {
                        File file = new File(upgradeFile.getPath());
                        // A record whose path points to a removed file gets exists() false and is
                        // deleted; records whose files are present are left untouched.
                        if (!file.exists()) {
                            LOGGER.info("The upgrade image file does not exist. "
                                    + "Expected file path: " + upgradeFile.getPath());
                            // A failure here jumps to the catch block, so entries after the
                            // failing one are not checked during this startup.
                            managementEntityService.delete(UpgradeFile.class, upgradeFile.getUuid(), serviceParam);
                            LOGGER.info("Image entry is deleted from DB");
                        }
                    }
                }
            }
        } catch (NGFWApplicationException e) {
            LOGGER.error("Exception occurred in UpgradeImageStartupListener: " + e.getMessage());
        }
        LOGGER.info("Upgrade Image Startup Listener Done");
    }
}
