/*
 * Stands in for the status repository while a file exists at the path given by the
 * smartAgentStatus.cryptoCompliance property. Status reads then return a synthetic status with
 * export control on, and the cache gets true under exportcontrolkey. The file is checked on every
 * call, so creating or removing it switches between synthetic and stored status at run time. With
 * no path or no file, each method defers to SmartAgentStatusRepositoryImpl.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class SmartAgentStatusMockRepository extends SmartAgentStatusRepositoryImpl {
    private static Logger logger = LoggerFactory.getLogger(SmartAgentStatusMockRepository.class);

    @Value("${smartAgentStatus.cryptoCompliance}")
    private String TEST_FILEPATH;

    /**
     * Returns a new, unsaved object on each call. Only export control is set; other fields keep
     * their defaults.
     */
    private SmartAgentStatus createStatus() {
        SmartAgentStatus status = new SmartAgentStatus();
        status.setExportControl(true);
        return status;
    }

    @Override
    @Transactional
    public SmartAgentStatus getStatus() {
        if (doesTestFileExist()) {
            loadCache();
            SmartAgentStatus status = createStatus();
            return status;
        } else {
            return super.getStatus();
        }
    }

    @Override
    @Transactional
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> clazz, Collection<String> sortByList, Long skip, Long limit, RepositoryParam<?> repositoryParam) {
        // Returns the one-element synthetic list whatever class is asked for, cast unchecked to
        // the caller's type.
        if (doesTestFileExist()) {
            loadCache();
            SmartAgentStatus status = createStatus();
            List<SmartAgentStatus> statusList = new ArrayList<SmartAgentStatus>(1);
            statusList.add(status);
            EntityList<SmartAgentStatus> statuses = new EntityList<SmartAgentStatus>();
            statuses.setEntities(statusList);
            return (EntityList<T>)statuses;
        } else {
            return super.getAll(clazz, sortByList, skip, limit, repositoryParam);
        }
    }

    @Override
    public void loadCache() {
        if (doesTestFileExist()) {
        	boolean fileExists = (doesTestFileExist()) ?  true : false;
        	Boolean exportControl = new Boolean(fileExists);
            cache.setKey("exportcontrolkey", exportControl);
        } else {
            super.loadCache();
        }
    }

    /**
     * A null path and a missing file both give false.
     */
    private boolean doesTestFileExist() {
        if (TEST_FILEPATH != null) {
            File f = new File(TEST_FILEPATH);
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }
}
