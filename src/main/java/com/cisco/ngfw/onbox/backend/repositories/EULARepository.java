/*
 * Serves the end-user licence agreement step of easy setup. Acceptance is stored only as a marker
 * file: create touches that file, and a read sets taskComplete when the file exists.
 * getObjectByUuid answers only for the fixed id "default" and returns the agreement text together
 * with the current and next setup pages. readEulaText is the hook that subclasses override to
 * change where the text comes from. The other repository operations return null, 0 or do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.EULA;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class EULARepository extends EasySetupBaseRepository {
    private static final String EULA_DEFAULT_ID = "default";
    private static final String EULA_TEXT_READ_ERROR = "Error while reading EULA text";
    private static final Logger logger = LoggerFactory.getLogger(EULARepository.class);

    @Value("${eula.txt}")
    protected String eulaTextPath;

    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass,
                                                 T newObject,
                                                 RepositoryParam<?> repositoryParam) {
        // The marker path is the directory and the file name joined as plain strings, so the
        // directory value needs its trailing separator. Once this file exists,
        // getCurrentEasySetupPage moves past the EULA step. If the touch fails, null is returned
        // and no EULA object is built.
        File eulaFile = new File(Utils.relocateFile(eulaAgreementFileDir + eulaAgreementFile));
        try {
            FileUtils.touch(eulaFile);
        } catch (IOException e) {
            logger.error(e.getMessage());
            return null;
        }

        EULA eula = new EULA();
        eula.setUuid(UUIDUtils.generateUuid());
        eula.setTaskComplete(true);
        // NOTE: Setting taskComplete to true explicitly as the above creates the EULA marker file,
        // we need to query for the nextpage - to show correct page after eula screen.
        eula.setNextPage(getNextPage());
        // Both page fields are read after the marker has been touched, so the current page is
        // already PASSWORD, NETWORK or DASHBOARD, depending on which other marker files exist.
        EasySetupPages currPage = getCurrentEasySetupPage();
        eula.setCurrentPage(currPage.getpageName());
        return entityClass.cast(eula);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass,
                                                          String uuid,
                                                          RepositoryParam<?> param) {
        T eula = null;
        // Any id other than "default" is logged and gives null, because only one agreement exists.
        if (!EULA_DEFAULT_ID.equals(uuid) ) {
            logger.error("Invalid uuid: " + uuid);
        } else {
            eula = getEula(entityClass, uuid);
        }
        return eula;
    }

    /**
     * Lookups by name, listing, update, persist and count are not supported for this entity and
     * return null or 0.
     */
    @Override
    public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass,
                                                          String name,
                                                          RepositoryParam<?> repositoryParam) {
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
    public <T extends ManagementEntity> T update(Class<T> entityClass,
                                                 T existingObject,
                                                 RepositoryParam<?> repositoryParam) {
        return null;
    }

    /**
     * Single delete does nothing; bulk delete in the base class throws.
     */
    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass,
                                                    String uuid,
                                                    RepositoryParam<?> repositoryParam) {

    }

    @Override
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass,
                                                  @NotNull T newObject,
                                                  @NotNull RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
        return 0;
    }

    // Overridden in the mock implementation to read from the classpath
    protected String readEulaText() throws IOException {
        // FileUtils.readFileToString(File) decodes the file with the platform default charset.
        File agreementFile = new File(Utils.relocateFile(eulaTextPath));
        return FileUtils.readFileToString(agreementFile);
    }

    /**
     * Builds a read view of the agreement. When the text cannot be read, the error is logged and
     * null is returned, so the caller gets no object.
     */
    private <T extends ManagementEntity> T getEula(Class<T> entityClass,
                                                   String uuid) {
        String eulaAFile = Utils.relocateFile(eulaAgreementFileDir + eulaAgreementFile);
        File eulaFile = new File(eulaAFile);

        EULA eula = new EULA();
        try {
            eula.setEulaText(readEulaText());
        } catch (IOException e) {
            logger.error(EULA_TEXT_READ_ERROR, e.getMessage());
            return null;
        }

        // The marker is checked after the text is read. Without the file, taskComplete is left as
        // EULA sets it by default.
        setAcceptEula(eulaFile, eula);
        eula.setUuid(uuid);
        eula.setNextPage(getNextPage());
        eula.setCurrentPage(getCurrentEasySetupPage().getpageName());
        return entityClass.cast(eula);
    }

    /**
     * This only ever sets taskComplete to true. It never clears the flag.
     */
    private void setAcceptEula(File eulaFile, EULA eula) {
        if (eulaFile.exists()) {
            eula.setTaskComplete(true);
        }
    }
}
