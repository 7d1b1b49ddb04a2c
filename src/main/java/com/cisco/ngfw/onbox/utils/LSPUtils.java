/*
 * Utilities for rule update (LSP) packages: checking a candidate file's name, extracting its
 * version from the name, and comparing that version with the one stored in the SRUVersion record
 * and with the newest package in the configured SRU directory. They also write a new version back
 * to that record. Versions are read from file names with regular expressions and ordered with
 * Utils.versionCompare. updateSRUVersion picks the system-defined entity service for HA updates
 * and the ordinary one otherwise.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.constants.IPSConstants;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;
import com.cisco.ngfw.onbox.models.SRUVersion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LSPUtils
{
    /**
     * Matches "lsp", one or more non-digits, then captures everything up to the next dot; for
     * example "lsp-rel-123-4.tar" captures "123-4", while "lsp123.tar" has no match because a
     * digit follows "lsp" directly.
     */
    private static final Pattern LSP_VERSION_PATTERN = Pattern.compile("lsp[^\\d]+([^\\.]+)");
    // NOTE: For the group index, 0 corresponds to the entire match and 1 corresponds to the first "()" group
    private static final int LSP_PACKAGE_GROUP_INDEX = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(LSPUtils.class);



    private ConfigurationEntityRepository configurationEntityRepository;
    private SystemDefinedConfigEntityService sysDefConfigEntityService;
    private ConfigurationEntityService configurationEntityService;

    /**
     * Directory scanned by isLSPPackageLatestInSruDirectory for existing packages.
     */
    @Value("${sru.packageDir}")
    private String sruPackageDir;

    @Autowired
    public LSPUtils(ConfigurationEntityRepository configurationEntityRepository,
            SystemDefinedConfigEntityService sysDefConfigEntityService,
                    ConfigurationEntityService configurationEntityService)
    {
        this.configurationEntityRepository = configurationEntityRepository;
        this.sysDefConfigEntityService = sysDefConfigEntityService;
        this.configurationEntityService = configurationEntityService;
    }

    /**
     * Reads the record through the repository with internal parameters; returns an empty string,
     * not null, when the record is missing.
     */
    public String getCurrentSRUVersion() {
        SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        if (sruVersionObj == null) return "";
        return sruVersionObj.getSruVersion();
    }

    // Validate that this is at least the correct type of file.
    public static boolean isFileValidLspPackage(@NotNull File candidateFile) {
        // Checks only the name and file type: it must be a regular file whose name starts with
        // "lsp" and ends with "tar"; the version is not parsed here.
        String filename = candidateFile.getName();
        return candidateFile.isFile()
                && filename.startsWith("lsp")
                && filename.endsWith("tar");
    }

    // Ensure that the candidate lsp package is newer than the installed one.
    public boolean isLspPackageNewer(@NotNull File candidateFile) {
        // Throws IllegalStateException if the name does not match the version pattern.
        String candidateLspVersion = getSruVersionFromLspPackageName(candidateFile.getName());
        String sruVersionDB = getCurrentSRUVersion();

        // A missing record gives an empty string rather than null and still goes to
        // versionCompare; only a record whose version field is null makes the candidate count as
        // newer here.
        if (sruVersionDB == null) return true;

        return Utils.versionCompare(candidateLspVersion, sruVersionDB) > 0;
    }

    public boolean isLSPPackageLatestInSruDirectory(@NotNull File candidateFile) throws NGFWApplicationException {
        // Throws NGFWApplicationException if the directory cannot be listed; if it holds no
        // matching package the result is null, and the candidate counts as latest.
        File existingFile = findNewestLSPPackage(sruPackageDir);

        if (existingFile == null) return true;

        // Both versions are taken from absolute paths, and the pattern takes the first "lsp"
        // anywhere in the string, including directory names.
        String oldSRUVersion = getSruVersionFromLspPackageName(existingFile.getAbsolutePath());
        String newSRUVersion = getSruVersionFromLspPackageName(candidateFile.getAbsolutePath());

        return Utils.versionCompare(newSRUVersion, oldSRUVersion) > 0;
    }

    /**
     * Uses find, so the match may start anywhere in the sequence; throws IllegalStateException
     * when nothing matches, which updateSRUVersion catches.
     */
    public static String getSruVersionFromLspPackageName(@NotNull CharSequence pathToLspPackage) throws IndexOutOfBoundsException, IllegalStateException {
        Matcher matcher = LSP_VERSION_PATTERN.matcher(pathToLspPackage);

        if (matcher.find()) {
            return matcher.group(LSP_PACKAGE_GROUP_INDEX);
        } else {
            throw new IllegalStateException("Regex error: No matches found");
        }
    }

    public File findNewestLSPPackage(@NotNull String packageDir) throws NGFWApplicationException
    {
        File newestSRUPackage = null;
        String newestSRUPackageVersion = null;

        File sruFolder = new File(packageDir);

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // reported as a missing-package validation error.
        if (sruFolder.listFiles() == null) {
            throw new NGFWApplicationException(new ApplicationException("VAL.lspPackageNotExist", new String[] {}));
        }

        // Directory order is not defined, so the newest package is found by comparing versions,
        // not by position; the directory is listed a second time here.
        for (File sruPackage : Objects.requireNonNull(sruFolder.listFiles())) {
            if (sruPackage.getName().endsWith(".tar") && sruPackage.getName().startsWith("lsp")) {
                // Unlike the class pattern, IPSConstants.LSP_VERSION_INFO must match the whole
                // file name, and its first group is used as the version.
                Matcher sruVersionMatcher = IPSConstants.LSP_VERSION_INFO.matcher(sruPackage.getName());
                if (sruVersionMatcher.matches()) {
                    String sruVersion = sruVersionMatcher.group(1);

                    // On the first candidate the newest version is still null, so how
                    // versionCompare orders null decides whether that first package is taken.
                    if (Utils.versionCompare(newestSRUPackageVersion, sruVersion) < 0) {
                        newestSRUPackage = sruPackage;
                        newestSRUPackageVersion = sruVersion;
                    }
                } else {
                    LOGGER.trace("File was not a Rule Update package " + sruPackage.getName());
                }
            }
        }

        return newestSRUPackage;
    }

    // Update the SRU Version object in the database with the provided data.
    public void updateSRUVersion(@NotNull String lspPkgPath, LSPUpdateType lspUpdateType)  throws NGFWApplicationException{
        try {
            // Internal request source with an empty user name, used for both the read and the
            // update.
            ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            SRUVersion sruVersionObject = configurationEntityService.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);

            // Timestamp in GMT with a literal trailing "Z", for example "2000-01-01 12:00:00Z" in
            // this layout.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Version parsing runs before any update call, so a bad package name aborts without
            // changing the stored record.
            sruVersionObject.setSruVersion(getSruVersionFromLspPackageName(lspPkgPath));
            sruVersionObject.setLspPackageName(getLspPackageNameFromPath(lspPkgPath));
            // Modules version and checksum are cleared together with the new package version, so
            // stale values for an older package are not kept.
            sruVersionObject.setModulesVersion("");
            sruVersionObject.setSoMd5Checksum("");
            sruVersionObject.setLastSuccessSRUDate(sdf.format(Calendar.getInstance().getTime()));

            // In the case of HA, the new version is already applied so mark it as deployed
            if (lspUpdateType.equals(LSPUpdateType.HA_LSP_UPDATE)) {
                LOGGER.info("HA new SRU version is already applied so mark the version is deployed");
                // Written through the system-defined entity service instead of the ordinary one
                // used for other update types.
                sysDefConfigEntityService.update(SRUVersion.class, sruVersionObject, serviceParam);
            }

            else {
                configurationEntityService.update(SRUVersion.class,
                        sruVersionObject, serviceParam);
            }
            LOGGER.info("lsp version has been updated to " + sruVersionObject.getSruVersion());

        } catch(IndexOutOfBoundsException e) {
            // Both catch blocks wrap the parse failure into an ApplicationException with the
            // "VAL.genericException" key and the original message.
            LOGGER.error("Could not extract sruVersion from lsp package : " + e.getMessage());
            throw new ApplicationException("VAL.genericException", new String[]{"Could not extract sruVersion from lsp package : " + e.getMessage()});
        } catch(IllegalStateException e) {
            LOGGER.error("No matches found exception while extracting sruVersion : " + e.getMessage());
            throw new ApplicationException("VAL.genericException", new String[]{"No matches found exception while extracting sruVersion : " + e.getMessage()});
        }
    }


    /**
     * Returns only the last path element, for example "/a/b/lsp-x.tar" gives "lsp-x.tar", which is
     * what the record stores as the package name.
     */
    private static String getLspPackageNameFromPath(@NotNull String pathToLspPackage) {
        File f = new File(pathToLspPackage);
        return f.getName();
    }

}
