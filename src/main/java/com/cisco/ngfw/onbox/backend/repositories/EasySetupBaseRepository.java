/*
 * Drives the easy setup page sequence from marker files on disk. The presence of each file means
 * one step is done: EULA, then PASSWORD, then NETWORK (the first-boot file), with DASHBOARD once
 * all three exist. Subclasses use getCurrentEasySetupPage and getNextPage to fill the page fields
 * of their entities, and getNextURL to decide whether a request should go to a setup page. Bulk
 * delete and several query methods throw ApplicationException, and getAllFieldValues returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
abstract class EasySetupBaseRepository implements ManagementEntityRepository {
    private static Logger LOGGER = LoggerFactory.getLogger(EasySetupBaseRepository.class);

    /**
     * Marker file paths, each passed through Utils.relocateFile before the existence check. The
     * EULA path is built from the directory and file name joined as strings.
     */
    @Value("${easySetupDone.file}")
    public String      firstBootFile;
    @Value("${eulaAgreement.location}")
    public String      eulaAgreementFileDir;
    @Value("${eulaAgreement.file}")
    public String      eulaAgreementFile;
    @Value("${passwdChanged.file}")
    public String      passwdChangedFile;

    /**
     * The checks run in a fixed order and the first missing marker decides the page. For example,
     * with the EULA marker present and the password marker missing, the result is PASSWORD even if
     * the first-boot file already exists.
     */
    public EasySetupPages getCurrentEasySetupPage()  {
        EasySetupPages nextPage = EasySetupPages.DASHBOARD ;

        if (!locateFile(eulaAgreementFileDir + eulaAgreementFile)){
            nextPage = EasySetupPages.EULA;
        } else if (!locateFile(passwdChangedFile)){
            nextPage = EasySetupPages.PASSWORD;
        } else if (!locateFile(firstBootFile)) {
            nextPage = EasySetupPages.NETWORK;
        }
        return nextPage;
    }

    /**
     * Uses the same order but skips the step named by current. For example, with no markers at all
     * and current EULA, the result is PASSWORD. With only the first-boot marker missing and
     * current NETWORK, the result is DASHBOARD.
     */
    private EasySetupPages getNextEasySetupPage(EasySetupPages current)  {
        EasySetupPages nextPage = EasySetupPages.DASHBOARD;

        if (current != EasySetupPages.EULA && !locateFile(eulaAgreementFileDir + eulaAgreementFile)){
            nextPage = EasySetupPages.EULA;
        } else if (current != EasySetupPages.PASSWORD && !locateFile(passwdChangedFile)){
            nextPage = EasySetupPages.PASSWORD;
        } else if (current != EasySetupPages.NETWORK && !locateFile(firstBootFile)) {
            nextPage = EasySetupPages.NETWORK;
        }
        return nextPage;
    }

    /**
     * The argument is a full file path rather than a directory.
     */
    private boolean locateFile(String dir) {
        String fileStr = Utils.relocateFile(dir);
        File file = new File(fileStr);
        return file.exists();
    }

    /*
        Tricky, the firstboot file is for the page network
     */
    public String getNextPage()  {
        // For example, if only the EULA marker exists, the current page is PASSWORD and the method
        // returns the name of NETWORK.
        EasySetupPages currPage = getCurrentEasySetupPage();
        return getNextEasySetupPage(currPage).getpageName();
    }

    public String getNextURL(String target) {
        EasySetupPages nextPage = getCurrentEasySetupPage();
        // Gives null only when setup is finished and the target is null or not an easy setup
        // route. Otherwise it gives the URL of the current page. For example, with all markers
        // present, target "/#/easysetup/eula" yields the DASHBOARD URL, while target
        // "/#/monitoring" yields null.
        return (nextPage == EasySetupPages.DASHBOARD && (target == null ||
                !target.startsWith("/#/easysetup/"))) ? null : nextPage.getPageURL();
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass,
                                                    Iterable<String> uuidsToDelete,
                                                    RepositoryParam<?> repositoryParam) {
        // All instances of this class are of singleton (in nature) and deletion is not possible at all.
        LOGGER.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
        // This always throws, whatever the arguments.
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass,
                                                                             String propertyName,
                                                                             Object[] propertyValues,
                                                                             RepositoryParam<?> repositoryParam) {
        // The unsupported queries all log the entity class and throw the same generic error key.
        LOGGER.error("getAllByPropertyValues() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Transactional(readOnly = true)
    @Override
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> objIds, @NotNull RepositoryParam<?> param) {
        LOGGER.error("getObjsAndRefsByIds() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam<?> repositoryParam) {
        LOGGER.error("getObjectsByName() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public <T extends ManagementEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass, String... fieldNames) {
        // Field value queries return null rather than an empty collection.
        return null;
    }
}
