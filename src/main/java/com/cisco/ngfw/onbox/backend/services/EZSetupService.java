/*
 * Tracks easy-setup progress through marker files on disk: an EULA-agreement file, a
 * password-changed file and a first-boot file, with all paths taken from properties. Each check
 * builds the next page in a fixed order: EULA, then password, then network, then dashboard. Most
 * reads pass paths through Utils.relocateFile, while the EULA file write, both deletes and
 * isEulaNotAgreed use the configured path directly.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.easysetup.EULA;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EZSetupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EZSetupService.class);

    /**
     * Concatenated with the file name without a separator, so the directory value must end with
     * one for the result to be a path inside it.
     */
    @Value("${eulaAgreement.location}")
    private String eulaAgreementFileDir;

    @Value("${eulaAgreement.file}")
    private String eulaAgreementFile;

    @Value("${eula.txt}")
    private String eulaText;

    @Value("${easySetupDone.file}")
    private String firstBootFile;

    @Value("${passwdChanged.file}")
    private String passwdChangedFile;

    @Transactional
    public EULA checkEULA() throws IOException {
        // check for the eula agreement file
        final String eulaAFile = Utils.relocateFile(eulaAgreementFileDir + eulaAgreementFile);
        final File eulaFile = new File(eulaAFile);
        final EULA eula = new EULA();
        if (eulaFile.exists()) {
            eula.setTaskComplete(true);
        } else {
            eula.setEulaText(FileUtils.readFileToString(new File(Utils.relocateFile(eulaText))));
        }
        eula.setNextPage(getNextPage());
        LOGGER.info("checkULA returning with " + eula.getTaskComplete() + ", " + eula.getEulaText());
        return eula;
    }

    @Transactional
    public void acceptEULA(String user) throws NGFWApplicationException, IOException {
        new File(Utils.relocateFile(eulaAgreementFileDir)).mkdirs();
        final File eulaFile = new File(eulaAgreementFileDir + eulaAgreementFile);
        List<String> lines = new ArrayList<String>();
        lines.add("user: " + user);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        lines.add("date: " + dateFormat.format(new Date()));
        FileUtils.writeLines(eulaFile, lines);
    }

    @Transactional
    public EasySetupStatus checkFirstBoot() {
        // Check for the first boot file
        final String firstBootString = Utils.relocateFile(firstBootFile);
        final File firstBoot = new File(firstBootString);
        final EasySetupStatus easySetupCheck = new EasySetupStatus();
        if (firstBoot.exists()) {
            easySetupCheck.setTaskComplete(true);
        }
        easySetupCheck.setNextPage(getNextPage());
        return easySetupCheck;
    }

    public void deleteEULA() {
        final File eulaFile = new File(eulaAgreementFileDir + eulaAgreementFile);
        FileUtils.deleteQuietly(eulaFile);
    }

    /**
     * Returns true when the relocated password-changed file is missing.
     */
    public boolean isPasswordNotChanged() {
        return !(new File(Utils.relocateFile(passwdChangedFile))).exists();
    }

    public void deletePasswordChange() {
        File file = new File(passwdChangedFile);
        FileUtils.deleteQuietly(file);
    }

    public boolean isEulaNotAgreed() {
        return !(new File(eulaAgreementFileDir + eulaAgreementFile)).exists();
    }

    /**
     * Returns the first page whose marker file is missing, or the dashboard if all three exist.
     * For example, with the EULA and password files present but no first-boot file, it returns the
     * network page.
     */
    private String getNextPage() {
        EasySetupPages nextPage = EasySetupPages.DASHBOARD;
        String eulaAFile = Utils.relocateFile(eulaAgreementFileDir + eulaAgreementFile);
        File eulaFile = new File(eulaAFile);
        if (!eulaFile.exists()) {
            nextPage = EasySetupPages.EULA;
        } else {
            String passwdChangedFileString = Utils.relocateFile(passwdChangedFile);
            File passwdFile = new File(passwdChangedFileString);
            if (!passwdFile.exists()) {
                nextPage = EasySetupPages.PASSWORD;
            } else {
                String firstBootString = Utils.relocateFile(firstBootFile);
                File firstBoot = new File(firstBootString);
                if (!firstBoot.exists()) {
                    nextPage = EasySetupPages.NETWORK;
                }
            }
        }
        return nextPage.getpageName();
    }

}
