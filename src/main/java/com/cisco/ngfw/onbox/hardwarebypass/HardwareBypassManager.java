/*
 * After bean construction, and only on hyperlite systems, reconciles each deployed HardwareBypass
 * object's bypassImmediately flag with its power-down setting. sync reads the backup-restore state
 * once, copies the deployed objects into a list, and passes each non-null object to
 * updateManualBypass. That method writes only when the flag disagrees with the setting: persist
 * power-down forces the flag to true, and any other setting forces it to false. Nothing is written
 * when the restore state is anything other than NONE.
 */
package com.cisco.ngfw.onbox.hardwarebypass;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"server-mode", "test"})
public class HardwareBypassManager {

    @Autowired
    private ConfigurationEntityRepository configEntityRepository;

    @Autowired
    private SystemDefinedConfigEntityRepository entityRepository;
    
    @Autowired
    HyperliteUtils hyperliteUtils;

	@Autowired
	BackupRestoreUtils backupRestoreUtils;    
    	
	@Autowired
	ManagementEntityRepository managementEntityRepository;
	
    private static Logger logger = LoggerFactory.getLogger(HardwareBypassManager.class);

    // Runs once after injection, so the utilities and repositories are already set. On a
    // non-hyperlite system it returns without any reads or writes.
    @PostConstruct
    public void sync() {
    	// HW Bypass is a hyper-lite feature.
    	if(hyperliteUtils.isHyperlite())
    	{
    		BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
            // An internal request with an empty user name, used both for the read and for every
            // update below.
            ServiceParam serviceParam = new ServiceParam().userName("")
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            logger.info("Entering HardwareBypassManager");
            // Without the management repository the whole sync is skipped, not just the restore
            // check.
            if (null != managementEntityRepository) {
                dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(managementEntityRepository);
                logger.info("DBRestoredFromBackup: " + dbRestoredFromBackup);
                // Copied into a new list before iterating; any updates go through a separate
                // repository.
                List<HardwareBypass> dbList = new ArrayList<>(configEntityRepository.getAllDeployedObjectsOfType(HardwareBypass.class, serviceParam));
                for (Iterator<HardwareBypass> dbIterator = dbList.iterator(); dbIterator.hasNext();) {
                    HardwareBypass dbObject = dbIterator.next();
                    // Null entries in the deployed list are skipped.
                    if (null != dbObject) {
                        updateManualBypass(dbRestoredFromBackup, dbObject, serviceParam);
                    }
                }
            }
    	}
    }

    // Returns true only when it wrote a change. Example: state NONE, PERSIST power-down and flag
    // false sets the flag to true, writes, and returns true. A non-PERSIST setting with flag true
    // sets it to false and returns true. A matching pair, a non-NONE state or a null object
    // returns false with no write.
    public boolean updateManualBypass(BackupStateType dbRestoredFromBackup, HardwareBypass dbObject, ServiceParam serviceParam) {
        if (dbRestoredFromBackup == BackupStateType.NONE && null != dbObject) {
            // getBypassPowerDown must be non-null, because equals is called on its result.
            if (dbObject.getBypassPowerDown().equals(HardwareBypassPowerDown.BYPASS_POWERDOWN_PERSIST) && !dbObject.getBypassImmediately()) {
                dbObject.setBypassImmediately(true);
                entityRepository.update(HardwareBypass.class, dbObject, serviceParam);
                // The bypass pair's own getBypassPair value is used here only in the log message.
                logger.info("Manual Bypass Updated for " + dbObject.getBypassPair().getBypassPair());
                logger.info("Enabled Manual Status based on Power Up is Enabled");
                return true;
            } else if (!dbObject.getBypassPowerDown().equals(HardwareBypassPowerDown.BYPASS_POWERDOWN_PERSIST) && dbObject.getBypassImmediately()) {
                dbObject.setBypassImmediately(false);
                entityRepository.update(HardwareBypass.class, dbObject, serviceParam);
                logger.info("Manual Bypass Updated for " + dbObject.getBypassPair().getBypassPair());
                logger.info("Disabled Manual Status based on Power Up is Disabled");
                return true;
            } else
                return false;
        } else
            return false;
    }
}
