/*
 * Serves the easy setup EULA step from files on disk. getObjectByUuid returns the agreement text
 * with an accepted flag, and create records acceptance by touching a marker file. Acceptance is
 * not stored anywhere else: the marker's presence alone drives setTaskComplete and, through the
 * base class, the current and next page. Every configured path is passed through
 * Utils.relocateFile before use. Update, persist, lookup by name and listing return null, and
 * single delete does nothing.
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

    /**
     * Path of the agreement text that readEulaText reads. It is separate from the acceptance
     * marker, which is built from eulaAgreementFileDir plus eulaAgreementFile.
     */
    @Value("${eula.txt}")
    protected String eulaTextPath;

    public EULARepository() {
        super();
    }

    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
            RepositoryParam<?> repositoryParam) {
        String eulaAFile;
        EULA eula ;

        // The marker is touched before the page fields are computed, so getCurrentEasySetupPage
        // already sees the EULA as accepted and moves on. For example, it reports PASSWORD when
        // the password marker is missing.
        eulaAFile = Utils.relocateFile(eulaAgreementFileDir+eulaAgreementFile);
        File eulaFile = new File(eulaAFile);
        try {
            FileUtils.touch(eulaFile);
        } catch (IOException e) {
            logger.error(e.getMessage());
            // A failed touch yields null instead of an EULA, and no marker is created, so the
            // wizard stays on the EULA page.
            return null;
        }

        eula = new EULA();
        eula.setUuid(UUIDUtils.generateUuid());
        eula.setTaskComplete(true);
        eula.setNextPage(getNextPage());
        EasySetupPages currPage = getCurrentEasySetupPage();
        eula.setCurrentPage(currPage.getpageName());

        return entityClass.cast(eula);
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
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid,
            RepositoryParam<?> repositoryParam) {
        T eula = null;

        // Only the id "default" is served. Any other id, null included, is logged and yields null.
        if(!EULA_DEFAULT_ID.equals(uuid)){
            logger.error("Invalid uuid: "+uuid);
        }else {
            eula = getEula(entityClass, uuid);
        }

        return eula;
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

    /**
     * FileUtils.readFileToString is called without a charset, so the file is read whole in the
     * platform default charset. Because the method is protected, subclasses can override where the
     * text comes from.
     */
    protected String readEulaText() throws IOException {
        File agreementFile = new File(Utils.relocateFile(eulaTextPath));
        return FileUtils.readFileToString(agreementFile);
    }


    private <T extends ManagementEntity> T getEula(Class<T> entityClass, String uuid) {
        String eulaAFile;
        eulaAFile = Utils.relocateFile(eulaAgreementFileDir+eulaAgreementFile);
        File eulaFile = new File(eulaAFile);
        EULA eula = new EULA();
        try {
            // If the text can't be read, the whole entity is dropped and null is returned, even
            // when the acceptance marker exists.
            eula.setEulaText(readEulaText());
        } catch (IOException e) {
            logger.error(EULA_TEXT_READ_ERROR + " {}", e.getMessage());
            return null;
        }
        // taskComplete is set only when the marker exists; otherwise it keeps EULA's default.
        setAcceptEula(eulaFile, eula);
        eula.setUuid(uuid);
        eula.setNextPage(getNextPage());
        eula.setCurrentPage(getCurrentEasySetupPage().getpageName());

        return entityClass.cast(eula);
    }

    private void setAcceptEula(File eulaFile, EULA eula) {
        if (eulaFile.exists()) {
            eula.setTaskComplete(true);
        }
    }
}
