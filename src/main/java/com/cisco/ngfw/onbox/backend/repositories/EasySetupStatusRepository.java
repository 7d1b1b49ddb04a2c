/*
 * Reports and completes the final easy setup step, whose completion is stored as the first-boot
 * marker file. At startup, init records whether that file was missing, and the first create in the
 * process then runs the first-boot configuration function over PJBCommunicator exactly once.
 * create fills a fresh status object, runs that function when it is due, touches the marker and,
 * for the admin user only, notifies the lifecycle listeners. getObjectByUuid answers only for the
 * id "default" and reports completion from the marker file. The remaining operations return null,
 * 0 or do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.adapters.EasySetupLifecycleListener;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EasySetupStatusRepository extends EasySetupBaseRepository {
    private static final Logger           LOGGER   = LoggerFactory.getLogger(EasySetupStatusRepository.class);
    private static final String           ADMIN    = "admin";

    /**
     * This is true from init until the first create claims it. It starts false, so a failed init
     * or an existing marker means the first-boot function never runs.
     */
    private final        AtomicBoolean    firstRun = new AtomicBoolean(false);

    @Autowired
    private PJBCommunicator pjbCommunicator;

    /**
     * Starts empty so that notification needs no null check when no listener beans exist. The
     * optional setter replaces the list only when Spring finds at least one.
     */
    private List<EasySetupLifecycleListener> easySetupLifecycleListeners = Collections.emptyList();

    @Autowired(required = false)
    public void setEasySetupLifecycleListeners(List<EasySetupLifecycleListener> easySetupLifecycleListeners) {
        this.easySetupLifecycleListeners = easySetupLifecycleListeners;
    }

    /**
     * The marker is checked once at startup. A Throwable is logged instead of thrown, so the bean
     * still starts with firstRun left false.
     */
    @PostConstruct
    public void init() {
        try {
            File easySetupDoneFile = new File(Utils.relocateFile(firstBootFile));
            boolean easySetupDoneFileExsits = easySetupDoneFile.exists();
            firstRun.set(!easySetupDoneFileExsits);
            LOGGER.info("Set firstRun to " + (!easySetupDoneFileExsits));
        } catch (Throwable e) {
            LOGGER.error("Failed to set firstRun, keeping it as false.");
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        // Only the fixed id "default" is answered; any other id is logged and gives null.
        if (!"default".equals(uuid)) {
            LOGGER.error("Invalid uuid: " + uuid);
            return null;
        }

        EasySetupStatus easySetupCheck = new EasySetupStatus();
        String firstBootString = Utils.relocateFile(firstBootFile);
        File firstBoot = new File(firstBootString);

        // Without the marker, taskComplete keeps whatever default EasySetupStatus has.
        if (firstBoot.exists()) {
            easySetupCheck.setTaskComplete(true);
        }

        easySetupCheck.setUuid(uuid);
        easySetupCheck.setNextPage(getNextPage());
        EasySetupPages currPage = getCurrentEasySetupPage();
        easySetupCheck.setCurrentPage(currPage.getpageName());
        return entityClass.cast(easySetupCheck);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass,
                                                             Collection<String> sortBy,
                                                             Long skip,
                                                             Long limit,
                                                             RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> entityClass, T existingObject, RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
        return 0;
    }

    @Override
    public <T extends ManagementEntity> T  create(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) {
        EasySetupStatus easySetupStatus = new EasySetupStatus();
        // The page fields are computed before the marker is touched, so they describe the state
        // before completion. For example, with the other two markers present, the current page is
        // NETWORK and the next page is DASHBOARD.
        completeEasySetup(easySetupStatus);
        // This runs before the marker file is written. If the touch then fails, the command has
        // already run, firstRun is already false, and the ApplicationException reaches the caller.
        runFirstBootPerlCommand();
        createEasySetupDoneMarkerFile();
        // This is reached only after the marker was created, because a failed touch throws first.
        notifyOnEasySetupDone(repositoryParam);
        return entityClass.cast(easySetupStatus);
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
    }

    private void runFirstBootPerlCommand() {
        // compareAndSet lets only one caller switch true to false, so concurrent or repeated
        // create calls run the function at most once per process.
        if (firstRun.compareAndSet(true, false)) {
            String functionName = "SF::OnBox::firstBootInitialConfiguration";
            LOGGER.info("Running: " + functionName);
            String returncode = pjbCommunicator.post(functionName, null);
            LOGGER.info("returncode = " + returncode);
        }
    }

    private void completeEasySetup(EasySetupStatus easySetupStatus) {
        easySetupStatus.setUuid(UUIDUtils.generateUuid());
        easySetupStatus.setTaskComplete(true);
        easySetupStatus.setNextPage(getNextPage());
        easySetupStatus.setCurrentPage(getCurrentEasySetupPage().getpageName());
    }

    private void createEasySetupDoneMarkerFile() {

        try {
            File firstBoot = new File(Utils.relocateFile(firstBootFile));
            FileUtils.touch(firstBoot);
        } catch (IOException e) {
            LOGGER.error("Error during the Easy Setup marker file creation: {}", e.getMessage());
            // The IOException is turned into a validation-style ApplicationException with the
            // completion failure message key.
            throw new ApplicationException(MessageData.forKey("VAL.easySetupCompletionFailed"));
        }
    }

    private void notifyOnEasySetupDone(RepositoryParam<?> repositoryParam) {
        // The user name is compared with "admin" ignoring case. A null name, or any other user,
        // completes setup without notifying listeners.
        if(Objects.nonNull(repositoryParam.getUserName()) &&  repositoryParam.getUserName().equalsIgnoreCase(ADMIN)) {
            easySetupLifecycleListeners.forEach(EasySetupLifecycleListener::onEasySetupDone);
            LOGGER.info("EasySetup completed by {} user, Notify LowTouchProvisionService consumer to unEnroll cloud Services", ADMIN);
        }
    }
}
