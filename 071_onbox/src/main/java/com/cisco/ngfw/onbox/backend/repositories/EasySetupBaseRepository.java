/*
 * Shared base for easy setup repositories that derives wizard progress only from three marker
 * files: the EULA agreement file (directory plus name), the password-changed file and the
 * easy-setup-done file. The pages are checked in a fixed order: EULA, then PASSWORD, then NETWORK.
 * The first page whose marker is missing is current, and DASHBOARD means all three markers exist.
 * getNextPage and getNextURL recompute this from disk on every call, so subclasses touch their
 * marker before calling them to have the change show up. Bulk delete and the two bulk lookups
 * always throw ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
abstract class EasySetupBaseRepository implements ManagementEntityRepository {

    private static Logger LOGGER = LoggerFactory.getLogger(EasySetupBaseRepository.class);

    @Value("${easySetupDone.file}")
    public String firstBootFile;

    @Value("${eulaAgreement.location}")
    public String eulaAgreementFileDir;

    @Value("${eulaAgreement.file}")
    public String eulaAgreementFile;

    @Value("${passwdChanged.file}")
    public String passwdChangedFile;

    /**
     * Earlier markers win. With the EULA file present but the password file missing, PASSWORD is
     * returned even if the done file exists.
     */
    public EasySetupPages getCurrentEasySetupPage(){
        EasySetupPages nextPage = EasySetupPages.DASHBOARD;

        if(!locateFile(eulaAgreementFileDir+eulaAgreementFile)){
            nextPage = EasySetupPages.EULA;
        }else if(!locateFile(passwdChangedFile)){
            nextPage = EasySetupPages.PASSWORD;
        }else if(!locateFile(firstBootFile)){
            nextPage = EasySetupPages.NETWORK;
        }
        return nextPage;
    }

    /**
     * Uses the same order as getCurrentEasySetupPage but skips the page passed in. With no markers
     * present, current is EULA and the result is PASSWORD. With all markers present, DASHBOARD
     * maps to DASHBOARD.
     */
    private EasySetupPages getNextEasySetupPage(EasySetupPages current){
        EasySetupPages nextPage = EasySetupPages.DASHBOARD;
        
        if(current != EasySetupPages.EULA && !locateFile(eulaAgreementFileDir+eulaAgreementFile)){
            nextPage = EasySetupPages.EULA;
        }else if(current != EasySetupPages.PASSWORD && !locateFile(passwdChangedFile)){
            nextPage = EasySetupPages.PASSWORD;
        }else if(current != EasySetupPages.NETWORK && !locateFile(firstBootFile)){
            nextPage = EasySetupPages.NETWORK;
        }
        return nextPage;
    }

    /**
     * Util method to locate the easysetup files to be created/checked in utils
     * @param dir The directory path of the file to be located within the utils
     * @return true if file exists, else false
     */
    private boolean locateFile(String dir){
        // The configured path is relocated before the existence check, the same way the subclasses
        // build the marker files they touch.
        String fileStr = Utils.relocateFile(dir);
        File file = new File(fileStr);
        return file.exists();
    }

    /* 
     * Returns the name of the easy setup page that follows the current one.
     */
    public String getNextPage(){
        // Example: the EULA is accepted, the password is unchanged and the done file is missing.
        // The current page is PASSWORD, so the next page is NETWORK.
        EasySetupPages currPage = getCurrentEasySetupPage();
        return getNextEasySetupPage(currPage).getpageName();
    }

    /* Returns the URL of the current easy setup page to redirect to, or null
     * when setup is finished and the target is not an easysetup page.
     */
     public String getNextURL(String target){
        EasySetupPages nextPage = getCurrentEasySetupPage();
        // Null means no redirect, and it is returned only when setup is finished and the target
        // lies outside the easysetup routes. Example: with DASHBOARD current, target
        // "/#/easysetup/network" returns the dashboard URL while a null target returns null. Any
        // unfinished page returns its own URL whatever the target is.
        return nextPage == EasySetupPages.DASHBOARD && (target == null || !target.startsWith("/#/easysetup/"))
                ? null
                : nextPage.getPageURL();
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete,
            RepositoryParam<?> repositoryParam) {
        LOGGER.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
        // The class name goes only to the log; the exception carries just the generic key and an
        // empty argument array.
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName,
            Object[] propertyValues, RepositoryParam<?> repositoryParam) {
        LOGGER.error("getAllByPropertyValues() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass,
                List<Long> objIds, @NotNull RepositoryParam<?> param) {
        LOGGER.error("getObjsAndRefsByIds() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }
}
