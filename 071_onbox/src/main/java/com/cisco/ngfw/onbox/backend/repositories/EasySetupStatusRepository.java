/*
 * Reports and completes the last easy setup step, keyed on the easy-setup-done marker file. init
 * records at startup whether that marker was absent. getObjectByUuid reports completion from the
 * marker's presence. create touches the marker, builds the status and then triggers a one-time
 * first boot call through PJBCommunicator. The firstRun flag is the only state shared between
 * calls: init sets it once, and the first successful create after a startup that lacked the marker
 * clears it. The other operations return null or do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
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
    private static Logger logger = LoggerFactory.getLogger(EasySetupStatusRepository.class);
    /**
     * Starts false, so if init fails the first boot call is never made; only init can set it to
     * true.
     */
    private AtomicBoolean firstRun = new AtomicBoolean(false);

    @Autowired
    private NGFWEventBus eventBus;

    @Autowired
    private PJBCommunicator pjbCommunicator;

    public EasySetupStatusRepository() {
        super();
    }

    @PostConstruct
    public void init() {
        try {
            File easySetupDoneFile = new File(Utils.relocateFile(firstBootFile));
            boolean easySetupDoneFileExsits = easySetupDoneFile.exists();
            // True only when the done marker was missing at startup. A device that was already set
            // up never makes the first boot call, even if the marker is later removed and
            // recreated.
            firstRun.set(!easySetupDoneFileExsits);
            logger.info("Set firstRun to " + !easySetupDoneFileExsits);
        } catch (Throwable e) {
            logger.error("Failed to set firstRun, keeping it as false.");
            logger.error(e.getMessage());
        }
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid,
            RepositoryParam<?> repositoryParam) {

        // Any id other than "default", null included, is logged and answered with null.
        if (!"default".equals(uuid)) {
            logger.error("Invalid uuid: " + uuid);
            return null;
        }

        EasySetupStatus easySetupCheck = new EasySetupStatus();
        String firstBootString = Utils.relocateFile(firstBootFile);
        File firstBoot = new File(firstBootString);

        // taskComplete keeps EasySetupStatus's default unless the marker exists.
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
    public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass, String name,
            RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip,
            Long limit, RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> entityClass, T existingObject,
            RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid,
            RepositoryParam<?> repositoryParam) {

    }

    @Override
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
            RepositoryParam<?> repositoryParam) {
        // This marker is the NETWORK check in the base class. Touching it before the page fields
        // are computed lets a finished setup report DASHBOARD as its current page.
        File firstBoot = new File(Utils.relocateFile(firstBootFile));

        try {
            //We only need to touch the file as the marker.
            FileUtils.touch(firstBoot);
        } catch (IOException e) {
            logger.error(e.getMessage());
            // On failure null is returned and the first boot call is skipped, so firstRun stays
            // true for a later create.
            return null;
        }

        EasySetupStatus easySetupCheck = new EasySetupStatus();
        easySetupCheck.setUuid(UUIDUtils.generateUuid());
        easySetupCheck.setTaskComplete(true);
        easySetupCheck.setNextPage(getNextPage());
        EasySetupPages currPage = getCurrentEasySetupPage();
        easySetupCheck.setCurrentPage(currPage.getpageName());

        // Run SF::OnBox::firstBootInitialConfiguration once, on the first setup
        runFirstBootPerlCommand();

        return entityClass.cast(easySetupCheck);
    }

    /**
     * compareAndSet flips the flag atomically, so repeated or concurrent create calls make the
     * post at most once per startup, and only after a startup without the marker. The post's
     * return value is only logged and does not change the returned status.
     */
    private void runFirstBootPerlCommand() {
        if (firstRun.compareAndSet(true, false)) {
            String functionName = "SF::OnBox::firstBootInitialConfiguration";
            logger.info("Running: " + functionName);
            String returncode = pjbCommunicator.post(functionName, null);
            logger.info("returncode = " + returncode);
        }
    }
}
