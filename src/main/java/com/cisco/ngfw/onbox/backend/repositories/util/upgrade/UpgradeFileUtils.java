/*
 * Validates uploaded system upgrade packages and starts the installer for them. An upload first
 * passes a file-name and signature check. Its tar and inner bundle.tar are then extracted into the
 * configured work directory, and a bundled shell script is handed to a Perl GetUpdateInfo call.
 * That call's Data::Dumper output is rewritten as JSON and read into UpgradeFileData, and the
 * minimum FXOS version from the extracted METADATA file is compared with the hardware's; the work
 * directory is emptied afterwards. UpgradeFile records are built from that metadata and later
 * compared with freshly extracted metadata, and callers can check deployment state, running jobs
 * and registration before the installer is run detached through sudo.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.SignedFileUtils;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Joiner;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class UpgradeFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeFileUtils.class);

    /**
     * Substring the metadata update type must contain, checked only when the configuration file
     * yields no MODEL_IS_OEM value.
     */
    private static final String UPDATE_TYPE = "Cisco FTD";
    /**
     * Prefix removed from paths before they are put into the Perl call, so /ngfw/var/x.sh is
     * passed as /var/x.sh.
     */
    private static final String NGFW_PATH_SEGMENT = "/ngfw";

    /**
     * Timeout in milliseconds shared by the metadata extraction and the installer launch.
     */
    private static final long TIMEOUT = 600000; // 10 minutes

    private static final String INSTALLER = Utils.relocateFile("/ngfw/usr/local/sf/bin/install_update.pl");

    /**
     * Group 1 captures everything after the equals sign to the end of the line; getOemInfo reads
     * only this pattern.
     */
    private static final Pattern MODEL_IS_OEM = Pattern.compile("MODEL_IS_OEM=(.*)");

    public static final String MINFXOSVERSION_FILTER = "MINFXOSVERSION:";

    /**
     * Appended directly to the work directory path, hence the leading slash.
     */
    public static final String METADATA_FILE = "/METADATA";

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    private SignedFileUtils signedFileUtils;

    @Autowired
    private JobExecutionRepository jobExecutionRepository;
    @Autowired
    private JobHistoryEntityRepository jobHistoryEntityRepository;
    /**
     * Single extraction directory used by every validation path here; each one creates it when
     * missing and empties and deletes it in its finally block.
     */
    @Value("${upgradeFile.work.location}")
    private String upgradeWorkDir;
    /**
     * Path of the configuration file read for MODEL_IS_OEM; it is looked for on disk first, then
     * as a classpath resource.
     */
    @Value("${confFile.location}")
    private String imsConfFile;
    /**
     * Copy of the last installer command built by initiateUpgrade, returned through getCli.
     */
    private String [] cli;

    

    /**
     * The file name is checked before the signature check runs; either failure returns false
     * rather than throwing.
     */
    protected boolean validateSignedUpgrade(String absolutePath, ProcessTaskHelper processTaskHelper) {
        if (!sanitizeFileName(absolutePath)) {
            LOGGER.error("Unable to validate signed upgrade because filename contains invalid chars");
            return false;
        }
        return signedFileUtils.validateSignedFile(absolutePath);
    }

    /**
     * Extract the script used to validate the upgrade file. That will be called later
     * to extract metadata. 
     * @param upgradeTarFile The compressed upgrade file
     * @param upgradeWorkDir The local work directory 
     * @return the extracted upgrade script
     */
    protected File getUpgradeScript (File upgradeTarFile, String upgradeWorkDir) {

        String upgradeTarFileName = upgradeTarFile.getName();
        File upgradeScript = null;

        // The outer archive is unpacked into the work directory; only an entry named bundle.tar is
        // examined further.
        List<File> tarFiles = NGFWFileUtils.extractTarArchive(upgradeTarFile, upgradeWorkDir, false, null);

        for (int i = 0; i < tarFiles.size(); i++) {
            File extractedTarFile = tarFiles.get(i);

            //the script is looked up inside the inner bundle, so the bundle has to be extracted as well
            if ("bundle.tar".equals(extractedTarFile.getName())) {
                LOGGER.info("bundle.tar found");

                // Bundle contents land in the same work directory, which is also where
                // validateFxosVersion later looks for METADATA.
                List<File> bundleFiles = NGFWFileUtils.extractTarArchive(extractedTarFile, upgradeWorkDir, false, null);

                for (int j = 0; j < bundleFiles.size(); j++) {
                    File extractedBundleFile = bundleFiles.get(j);
                    String extractedBundleFileName = extractedBundleFile.getName();
                    if (extractedBundleFileName.endsWith(".sh")) {

                        // A script whose name is a prefix of the package name wins at once, e.g.
                        // Foo-6.4.0.sh inside Foo-6.4.0.sh.REL.tar; otherwise the last .sh seen is
                        // kept.
                        if (upgradeTarFileName.startsWith(extractedBundleFileName)) {
                            LOGGER.info("Found the upgrade validation script in the upgrade package:" + extractedBundleFile.getName());
                            upgradeScript = extractedBundleFile;
                            break;
                        } else {
                            LOGGER.info("Found a script in the upgrade package:" + extractedBundleFile.getName());
                            upgradeScript = extractedBundleFile;
                        }

                    }
                }
                // Only the first bundle.tar is processed, whether or not a script was found in it.
                break;
            }
        }

        // No bundle.tar, or no .sh file inside it, ends validation with the generic invalid-file
        // message.
        if (upgradeScript == null) {
            LOGGER.error("Unable to extract upgrade script from the signed tar archive: " + upgradeTarFileName);
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile");
            throw new ValidationException(msgData);
        }

        return upgradeScript;
    }

    /**
     * Validate the upgrade and extract metadata. 
     * Function has side-effects: upgrade is validated and extracted 
     * into the directory from the upgradeWorkDir argument.
     *  
     * @param file Uploaded file object
     * @param sysInfo System Information
     * @param processTaskHelper used to run perl 
     * @return UpgradeFileData - metadata from the upgrade file
     */
    public UpgradeFileData validateUpdateInfo(File file, SystemInformation sysInfo, ProcessTaskHelper processTaskHelper) throws IOException {

        // Checked before the work directory is touched, so a missing upload fails without any
        // extraction.
        if (!file.exists()) {
            LOGGER.error(StringUtils.join(new String[] { "Unable to validate the signed tar archive, file does not exist: ", file.getAbsolutePath() }));
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile");
            throw new ValidationException(msgData);
        }

        UpgradeFileData upgradeFileData = null;
        File workDir = new File(upgradeWorkDir);

        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(file.getAbsolutePath());
            LOGGER.info("Validating upgrade file in location: " + sb.toString());
            // On a bad signature the upload itself is deleted from disk before the error is
            // raised.
            if (!validateSignedUpgrade(sb.toString(), processTaskHelper)) {
                file.delete();
                LOGGER.error(StringUtils.join(new String[] {"Unable to validate the signed tar archive: ", file.getName()}));
                MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile");
                throw new ValidationException(msgData);
            }

            // Extraction must come before both the metadata read and the FXOS check, since the
            // latter reads METADATA from the extracted tree.
            File upgradeScript = getUpgradeScript(file, upgradeWorkDir);

            // Metadata is passed as null so it is obtained by running the extracted script through
            // Perl.
            upgradeFileData = validateUpdateInfo(upgradeScript.getAbsolutePath(), null, sysInfo, processTaskHelper);

            // Records the upload's own file name, which createUpgradeFile later trims after the
            // last slash.
            upgradeFileData.filename = file.getName();

            validateFxosVersion(sysInfo, workDir);
            
        }
        
        catch (Exception e) {
            LOGGER.error("Caught an exception while validating upgrade file, rethrowing: " + e.getMessage());
            throw e;
        }
        finally {
            // Runs on success and failure alike; if cleanup itself fails, its ValidationException
            // replaces whatever was thrown above.
            cleanUpWorkDir(workDir);
        }

        return upgradeFileData;
    }



    /**
     * Not a fully validating function for minimum FXOS version.
     * Assumption is made that upgrade file is stored appropriately
     * @param upgradeFile The {@link UpgradeFile} whose path points to the stored upgrade package.
     * @param sysInfo Information containing FXOS version from hardware of appliance. 
     * @throws ValidationException if the upgrade file cannot be extracted or the FXOS version is too low.
     */
    public void validateFxosVersion (UpgradeFile upgradeFile, SystemInformation sysInfo) throws ValidationException {
        File workDir = new File(upgradeWorkDir);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        try {
            File signedUpgradeFile = new File(upgradeFile.getPath());
            // Extraction is needed only so METADATA is present for the check below; the returned
            // script is ignored.
            getUpgradeScript(signedUpgradeFile, upgradeWorkDir);
            validateFxosVersion(sysInfo, workDir);
        } catch (Exception e) {
            LOGGER.error("Caught an exception while validating upgrade file, rethrowing: " + e.getMessage());
            throw e;
        } finally {
            cleanUpWorkDir(workDir);
        }
    }

    /**
     * Empties the directory, then removes it; an IOException from emptying becomes the generic
     * invalid-file ValidationException.
     */
    private void cleanUpWorkDir(File workDir) throws ValidationException {
        try {
            if (workDir.exists()) {
                FileUtils.cleanDirectory(workDir);
                workDir.delete();
            }
        } catch (IOException e) {
            LOGGER.error("Unable to delete the upgrade extraction work directory. Warning: this exception may hide a validation exception");
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile");
            throw new ValidationException(msgData);
        }
    }

    /**
     * Validates Minimum FXOS Version based on the information from METADATA file under {@link UpgradeFileUtils#METADATA_FILE} and hardware 
     * @param sysInfo System information containing FXOS version from hardware
     * @param workDir Location of METADATA file
     */
    public void validateFxosVersion(SystemInformation sysInfo, File workDir) {
        // Only FTD system information is accepted; any other type is reported as an unknown error,
        // not as a validation failure.
        FTDSystemInformation ftdSystemInformation = sysInfo.ofType(FTDSystemInformation.class)
                .orElseThrow(()->{
                    LOGGER.error("Error retrieving System Information object of type FTDSystemInformation");
                    return new ApplicationException("GENERAL.unknownError");
                });

        // if the fxos version returned by the hardware is null, return as this model does not need this check
        if (null == ftdSystemInformation.getFxosVersion()) {
            LOGGER.info("Current hardware does not require minimum FXOS version validation");
            return;
        }

        String currentVersion = getFormattedFxosVersion(ftdSystemInformation.getFxosVersion());
        String minVersion = getMinFxosVersionFromMetadata(workDir);
        // Equal versions pass; only a lower current version fails, and both versions go into the
        // message.
        if (compareVersions(currentVersion, minVersion) < 0) {
            LOGGER.error("Upgrade is not possible with current FXOS version: " + currentVersion + ". Upgrade FXOS to required minimum: " + minVersion);
            MessageData msgData = new MessageData("VAL.invalidFxosVersion", new String[]{currentVersion, minVersion});
            throw new ValidationException(msgData);
        }
        LOGGER.info("Device FXOS version, " + currentVersion + ", is greater than or equal to the minimum required version, " + minVersion + ".");
    }

    /**
     * @param fxosVersion FXOS version obtained from accessing the hardware
     * @return version with '.' separator without parentheses
     */
    private String getFormattedFxosVersion(String fxosVersion) {
        // Each opening parenthesis becomes a dot and each closing one is dropped: 2.3(1.58) gives
        // 2.3.1.58.
        return fxosVersion.replace("(", ".").replace(")","");
    }

    /**
     * @param workDir Location of METADATA file
     * @return Minimum FXOS version from the METADATA file.
     */
    private String getMinFxosVersionFromMetadata(File workDir) {
        Reader fileReader = NGFWFileUtils.createFileReader(workDir+UpgradeFileUtils.METADATA_FILE, true);
        // Keeps every line that contains the marker anywhere, not only at its start.
        List<String> minFxosVersion = NGFWFileUtils.readTextIntoList(fileReader).stream().filter(i -> i.contains(UpgradeFileUtils.MINFXOSVERSION_FILTER)).collect(Collectors.toList());

        // The first matching line wins, and the text between its first and second colon is
        // trimmed; with no matching line, get(0) throws IndexOutOfBoundsException.
        return  minFxosVersion.get(0).split(":")[1].trim();
    }

    /**
     * Same function as the upper one -validateUpdateInfo - just that the
     * source file is not passed as a parameter - instead the location 
     * of the upgrade script and its arguments.
     * 
     * @param upgradeFilePath location of the upgrade script
     * @param metadata already extracted metadata, or null to extract it
     * @param sysInfo System Information
     * @param processTaskHelper used to run perl
     * @return UpgradeFileData - metadata from the upgrade file
     */
    public UpgradeFileData validateUpdateInfo(String upgradeFilePath, String metadata, SystemInformation sysInfo, ProcessTaskHelper processTaskHelper) 
                throws ValidationException {

        new SpringProfilesUtil();
        // Set only by the update-type check; it stops the later checks from replacing that first
        // message.
        boolean invalidUpgradeFile = false;

        // Callers that already hold metadata skip the Perl run.
        if (metadata == null) {
            metadata = extractMetadataFromUpdateFile(upgradeFilePath, processTaskHelper);
        }

        UpgradeFileData data = null;
        MessageData msgData = null;

        // Null here means the Perl call was skipped or failed, printed nothing, or reported an
        // unsupported type.
        if (metadata == null) {
            LOGGER.error("Could not get metadata for the upgrade file.");
            msgData = new MessageData("VAL.invalidSystemUpgradeFile");
        } else {
            Configuration conf = Configuration.defaultConfiguration().mappingProvider(new JacksonMappingProvider());

            if (conf == null) {
                LOGGER.error("Could not get the Jackson configuration for reading the metadata");
                msgData = new MessageData("VAL.invalidSystemUpgradeFile");
            } else {

                // The JSON from convertPerlOutputToJson wraps the Perl hash under a data key; that
                // hash becomes the map behind UpgradeFileData.
                final Map<String, Object> tmpMap = JsonPath.using(conf).parse(metadata).read("$.data");

                data = new UpgradeFileData(tmpMap);

                // The update type must contain UPDATE_TYPE only when the OEM slot read from the
                // configuration file is null; any OEM value skips this check.
                if (getOemInfo(imsConfFile)[0] == null && !data.updateType.contains(UPDATE_TYPE)) {
                    LOGGER.error("Upgrade file is invalid: wrong update type '" + data.updateType + ".");
                    invalidUpgradeFile = true;
                    msgData = new MessageData("VAL.invalidSystemUpgradeFile");
                }

                FTDSystemInformation ftdSystemInformation = sysInfo.ofType(FTDSystemInformation.class)
                        .orElseThrow(()->{
                            LOGGER.error("Error in getting System Information object of type FTDSystemInformation");
                            return new ApplicationException("GENERAL.unknownError");
                        });

                // Requires from <= running version < update version: from 6.2.3, running 6.3.0 and
                // update 6.4.0 passes, while running 6.4.0 fails as it is not below the target.
                if (!versionsValid(data.upgradeFrom, ftdSystemInformation.getSoftwareVersion(), data.updateVersion) && !invalidUpgradeFile) {
                    LOGGER.error("Upgrade file is invalid: incompatible versions ('from' =  " + data.upgradeFrom + ", "
                            + "update version = " + data.updateVersion + ")");

                    // Build suffixes are dropped for the message, so 6.2.3-83 is shown as 6.2.3.
                    String low = data.upgradeFrom.indexOf('-') >= 0 ?
                            data.upgradeFrom.substring(0, data.upgradeFrom.indexOf('-')) :
                            data.upgradeFrom;
                    String high = data.updateVersion.indexOf('-') >= 0 ?
                            data.updateVersion.substring(0, data.updateVersion.indexOf('-')) :
                            data.updateVersion;
                    msgData = new MessageData("VAL.versionMismatch", new String[] { low, high });
                } 
                else if (!ftdSystemInformation.getModelNumber().equals(data.models)&& !invalidUpgradeFile) {
                    LOGGER.error("Upgrade file is invalid: model " + data.models + " does not match sensor's model " +
                            ftdSystemInformation.getModelNumber());
                    msgData = new MessageData("VAL.modelMismatch");
                } 
                else if (!data.sha512Check.equals("OK")&& !data.md5Check.equals("OK") && !invalidUpgradeFile) {
                    LOGGER.error("Upgrade file is invalid: sha512 check: " + data.sha512Check +
                            ", md5 check: " + data.md5Check);
                    String failedCheck = "";
                    // The message names SHA512 if that check reads invalid in any case, else MD5
                    // if that one does, else an empty name.
                    if (data.sha512Check.equalsIgnoreCase("invalid")) {
                        failedCheck = "SHA512";
                    } else if (data.md5Check.equalsIgnoreCase("invalid")) {
                        failedCheck = "MD5";
                    }
                    LOGGER.error("Upgrade file failed checksum validation");
                    msgData = new MessageData("VAL.checksumError", new String[] { failedCheck });
                } 
                else if (!data.valid) {
                    LOGGER.error("Upgrade file is invalid.");
                    msgData = new MessageData("VAL.invalidSystemUpgradeFile");
                }
            }
        }

        // Every failure above ends here as one ValidationException carrying the single message
        // chosen.
        if (msgData != null) {
            throw new ValidationException(msgData);
        }
        return data;
    }

    /**
     * Has the metadata re-extracted from the stored file's path.
     */
    public void verifyFileOnDiskValid(UpgradeFile upgradeFile, SystemInformation sysInfo, ProcessTaskHelper processTaskHelper){
        verifyFileOnDiskValid(upgradeFile,null, sysInfo, processTaskHelper);
    }

    //Compare values parsed from "metadata" to those in upgradeFile.  If they differ, then the file has probably been corrupted on disk
    public void verifyFileOnDiskValid(UpgradeFile upgradeFile,
                                      String metadata,
                                      SystemInformation sysInfo,
                                      ProcessTaskHelper processTaskHelper) throws ValidationException {

        // Full validation runs first, so any failing check throws before the field comparison.
        UpgradeFileData data = validateUpdateInfo(upgradeFile.getPath(), metadata, sysInfo, processTaskHelper);

        // A difference in size, reboot flag, type, from-version or update version rejects the
        // file; Long.parseLong throws NumberFormatException when the metadata size is not a
        // number.
        if (upgradeFile.getFileSize() != Long.parseLong(data.size) ||
                upgradeFile.getRebootRequired() != data.rebootRequired ||
                !upgradeFile.getType().equals(data.updateType) ||
                !upgradeFile.getUpgradeFrom().equals(data.upgradeFrom) ||
                !upgradeFile.getUpdateVersion().equals(data.updateVersion)) {

            StringBuilder sb= new StringBuilder();
            sb.append("Mismatch between upgrade respository and metadata. data size: ");
            sb.append(data.size);
            sb.append(" reboot: ");
            sb.append(data.rebootRequired);
            sb.append(" type: ");
            sb.append(data.updateType);
            sb.append(" from: ");
            sb.append(data.upgradeFrom);
            sb.append(" version: ");
            sb.append(data.updateVersion);
            sb.append("upgradeFile: fileSize: ");
            sb.append(upgradeFile.getFileSize());
            sb.append(" reboot: ");
            sb.append(upgradeFile.getRebootRequired());
            sb.append(" type: ");
            sb.append(upgradeFile.getType());
            sb.append(" from: ");
            sb.append(upgradeFile.getUpgradeFrom());
            sb.append(" version: ");
            sb.append(upgradeFile.getVersion());

            LOGGER.error(sb.toString());

            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile");
            throw new ValidationException(msgData);
        }
    }

    /**
     * Null metadata gives null. The name is cut after the last slash, so a/b/up.tar becomes up.tar
     * and a name without a slash stays whole; the upload date is the current time in Date.toString
     * form.
     */
    public static UpgradeFile createUpgradeFile(String path, String username, UpgradeFileData metadata){
        if(metadata == null) return null;
        UpgradeFile file = new UpgradeFile(path);
        file.setFileSize(Long.parseLong(metadata.size));
        file.setRebootRequired(metadata.rebootRequired);
        file.setType(metadata.updateType);
        file.setUpgradeFileName(metadata.filename.substring(metadata.filename.lastIndexOf('/') + 1));
        file.setUpgradeFrom(metadata.upgradeFrom);
        file.setUpdateVersion(metadata.updateVersion);
        file.setUploadDate(new Date().toString());
        file.setUser(username);
        file.setUpgradeCancelOnFailureDefault(metadata.upgradeCancelOnFailureDefault);
        return file;
    }

    /**
     * A missing record or a missing default both count as disabled; only an explicit TRUE enables
     * the option.
     */
    public static boolean  isCancelOnFailureEnabledByDefault(UpgradeFile upgradeFile) {
        if (null == upgradeFile) {
            return false;
        }
        Boolean cancelOnFailureDefault = upgradeFile.getUpgradeCancelOnFailureDefault();
        return Boolean.TRUE.equals(cancelOnFailureDefault);
    }

    /**
     * The option exists only when the package metadata supplied a default, true or false.
     */
    public static boolean isCancelOnFailureAvailable(UpgradeFile upgradeFile) {
        return null != upgradeFile && null != upgradeFile.getUpgradeCancelOnFailureDefault();
    }

    /**
     * A null choice makes the package default apply when the option exists.
     */
    public boolean initiateUpgrade(UpgradeFile upgradeFile, ProcessTaskHelper processTaskHelper) {
        return initiateUpgrade(upgradeFile, processTaskHelper, null);
    }

    /**
     * Initiate upgrade.
     * It returns false if the options are not usable, the filename is invalid,
     * or the script output reports "update failed".
     */
    public boolean initiateUpgrade(UpgradeFile upgradeFile, ProcessTaskHelper processTaskHelper, final Boolean isCancelOnFailure) {
        // With the option available, a caller value overrides the default and null keeps it;
        // without it, a caller value fails the call and null sends no option at all.
        boolean isCancelOnFailureEnabled = isCancelOnFailureEnabledByDefault(upgradeFile);
        if (isCancelOnFailureAvailable(upgradeFile)) {
            if(null != isCancelOnFailure) {
                isCancelOnFailureEnabled = isCancelOnFailure;
            }
        } else if (null != isCancelOnFailure) {
            // cancelOnFailureDefault is not available but cancelOnFailure is provided.
            LOGGER.error("Unable to initiate upgrade because cancelOnFailure option is not available.");
            return false;
        }
        String pathToUpgradeFile = upgradeFile.getPath();
        // The file name is checked before it is handed to sudo as an argument.
        if (!sanitizeFileName(pathToUpgradeFile)) {
            LOGGER.error("Unable to initiate upgrade because filename contains invalid chars");
            return false;
        }
        LOGGER.debug("Initiating upgrade using " + pathToUpgradeFile);
        // The cancel flag is passed as the text true or false, and only for packages that support
        // it.
        String[] perlCmd = isCancelOnFailureAvailable(upgradeFile)
                ? new String[] {"sudo", INSTALLER, pathToUpgradeFile, "--detach", "--auto_upgrade_cancel", String.valueOf(isCancelOnFailureEnabled)}
                : new String[] {"sudo", INSTALLER, pathToUpgradeFile, "--detach"};
        // Stores a copy of the command for getCli before it runs.
        setCli(perlCmd);
        LOGGER.debug("Executing cmd: " + Arrays.toString(perlCmd));
        // Success is judged from the output lines below, not from the exit code.
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        List<String> returnValues = response.getResult();

        // Log fatal errors from the script output and treat a reported
        // update failure as an unsuccessful start.
        if (returnValues != null) {
            for (String line : returnValues) {
                if (line.startsWith("Fatal error:")) {
                    LOGGER.error("Upgrade error: " + line);
                } else if (line.toLowerCase().contains("update failed")) {
                    return false;
                }
            }
        }

        // Also reached when the installer produced no output at all.
        LOGGER.info("Initiated an upgrade.");
        return true;
    }

    /**
     * Only the last path component is checked: it must be non-empty, start with a letter, digit or
     * underscore, and then hold only those plus dot, plus and hyphen; Foo_Upgrade-6.4.0.sh.REL.tar
     * passes, while .hidden, -x.tar or a name with a space or quote fails.
     */
    public boolean sanitizeFileName(String fileSpec) {
        File file = new File(fileSpec);
        String fileName = file.getName();
        if (!StringUtils.isEmpty(fileName) && Pattern.matches("^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", fileName)) {
            return true;
        }
        LOGGER.info("Upgrade filename contains invalid chars");
        return false;
    }

    protected String extractMetadataFromUpdateFile(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {

        // Null path or helper yields null, which validateUpdateInfo turns into the invalid-file
        // message.
        if(pathToUpgradeFile == null || processTaskHelper == null) return null;

        // The path is placed inside a double-quoted Perl string below, so its name is checked
        // first.
        if (!sanitizeFileName(pathToUpgradeFile)) {
            LOGGER.error("Unable to extract upgrade metadata because filename contains invalid chars");
            return null;
        }

        // trim the leading /ngfw portion of the path, if present
        String pathForPerl = pathToUpgradeFile;
        if (pathForPerl.startsWith(NGFW_PATH_SEGMENT)) {
            pathForPerl = pathForPerl.substring(NGFW_PATH_SEGMENT.length());
        }

        // Builds a one-line Perl program that loads FlyLoader and Data::Dumper and prints the
        // GetUpdateInfo result for the trimmed path.
        String methodName = "print Dumper SF::Update::GetUpdateInfo(\"" + pathForPerl + "\")";
        String[] perlCmd = new String[] { "perl","-MFlyLoader","-MData::Dumper","-e", methodName };

        // Runs with the ten-minute timeout; a non-zero exit code or empty output both give null.
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        LOGGER.debug("GetUpdateInfo() output for file :\n" + response.toString());

        if (response.getExitCode() != 0) {
            LOGGER.error("Getting upgrade file metadata failed: " + response.getExitCode());
            return null;
        }

        List<String> returnValues = response.getResult();

        if (returnValues == null || returnValues.size() <= 0)
            return null;

        return convertPerlOutputToJson(returnValues);
    }

    /**
     * Changes the given list in place. Example: [log, $VAR1 = {, 'k' => 'v', };] is trimmed to its
     * last three lines, joined as { 'k' => 'v' }; and rewritten as {data:{ 'k' : 'v' }}.
     */
    public static String convertPerlOutputToJson (List<String> lines) {
        if(lines == null) return null;

        // Lines before the first $VAR1 line, such as log output, are dropped from the caller's
        // list.
        while (lines.size() > 0 && !lines.get(0).contains("$VAR1"))
            lines.remove(0);

        // A $VAR1 of undef means GetUpdateInfo returned nothing for this file; if no $VAR1 line
        // exists, the list is empty by now and the next get(0) throws IndexOutOfBoundsException.
        if (lines.size() > 0 && lines.get(0).contains("undef")) {
            LOGGER.error("Uploaded file is not a supported update type.");
            return null;
        }

        // remove the var declaration for JSON
        lines.set(0, lines.get(0).substring("$VAR1 = ".length()));

        // Lines are joined with single spaces, so the multi-line dump becomes one string before
        // the arrow and trailing semicolon are handled.
        String json = Joiner.on(" ").join(lines);

        // fix up the weird Perl hash object syntax so it is more
        // JSONObject compatible.
        json = json.replaceAll("=>",":");

        // remove the ";" that will be on the last line
        json = json.substring(0, json.length()-1);

        // The data key is the one validateUpdateInfo reads with $.data.
        return "{data:" + json + "}";
    }

    /**
     * Any null argument gives false. With from 6.2.3-83, current 6.3.0 and to 6.4.0-102, suffixes
     * drop and 6.2.3 <= 6.3.0 < 6.4.0, so true; a non-numeric part such as 6.x makes splitVersion
     * throw and the result false.
     */
    public static boolean versionsValid(String fromStr, String currentStr, String toStr) {
        if (fromStr == null || currentStr == null || toStr == null) return false;
        try {
            return compareVersions(fromStr, currentStr) <= 0 && compareVersions(currentStr, toStr) < 0;
        } catch (NumberFormatException clfe) {
            LOGGER.error("Invalid version number.");
            return false;
        }
    }

    /**
     * Returns -1 if version1 less than version2
     *         1 if version1 greater than version2
     *         0 if version1 == version2
     */
    public static int compareVersions(String version1, String version2) {
        // Everything from the first hyphen on is ignored, so build numbers never affect the
        // result.
        int p = version1.indexOf('-');
        if (p > -1) version1 = version1.substring(0, p);
        p = version2.indexOf('-');
        if (p > -1) version2 = version2.substring(0, p);
        // Non-numeric parts throw NumberFormatException to the caller; versionsValid catches it,
        // validateFxosVersion does not.
        int[] digits1 = splitVersion(version1);
        int[] digits2 = splitVersion(version2);
        // The shorter version is padded with zeros, so 6.4 equals 6.4.0 and is less than 6.4.1.
        int max = digits1.length < digits2.length ? digits2.length : digits1.length;
        for (int i = 0; i < max; i++) {
            int digit1 = i < digits1.length ? digits1[i] : 0;
            int digit2 = i < digits2.length ? digits2[i] : 0;
            if (digit1 < digit2) return -1;
            if (digit1 > digit2) return 1;
        }
        return 0;
    }

    /**
     * An active deployment is reported before a missing first deployment.
     */
    public void checkDeploymentStatusBeforeUpgrade() throws NGFWApplicationException {
        RepositoryParam param = new RepositoryParam();

        // Any configuration entity still in DEPLOYING state blocks the upgrade.
        long numberOfDeployingObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING, param);
        if(0 < numberOfDeployingObjs) {
            LOGGER.error("Deployment in progress. Cannot start an upgrade.");
            throw new NGFWApplicationException(new ApplicationException("VAL.deploymentInProgress"));
        }


        long numberOfDeployedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, param);
        // Zero DEPLOYED entities is taken to mean initial setup was never done.
        if(0 == numberOfDeployedObjs) {
            LOGGER.error("Cannot start an upgrade if initial setup was not performed.");
            throw new NGFWApplicationException(new ApplicationException("VAL.initialDeploymentNotPerformed"));
        }
    }

    /**
     * Verify if there are any running jobs.
     * If there are running jobs, cannot perform upgrade operation,
     *
     * @throws NGFWApplicationException
     */
    public void checkIfThereAreInProgressJobs() throws NGFWApplicationException {
        // Reads every job execution with internal repository access; a null list or null entities
        // means there is nothing to check.
        EntityList<JobExecution> jobExecutionCollection = jobExecutionRepository.getAll(JobExecution.class, RepositoryParam.internal());
        if (jobExecutionCollection != null && jobExecutionCollection.getEntities() != null) {
            for (JobExecution jobExecution : jobExecutionCollection.getEntities()) {
                // Only job executions that have a job history are checked.
                if (StringUtils.isNotBlank(jobExecution.getJobHistoryUuid())) {
                    LOGGER.info("Upgrade Validation:- Existing Job: " + jobExecution.getJobName());
                    JobHistoryEntity jobHistoryEntity = jobHistoryEntityRepository.getObjectByUuid(
                            JobHistoryEntity.class,
                            jobExecution.getJobHistoryUuid(),
                            RepositoryParam.internal());
                    // Throws on the first execution whose history entry is IN_PROGRESS; an
                    // execution whose history entry is not found is passed over.
                    if (jobHistoryEntity != null && jobHistoryEntity.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) {
                        LOGGER.error("There is already a running Job: {}, cannot trigger device upgrade when updates or a runnign job going on.", jobExecution.getJobName());
                        throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.otherRunningJobCannotTriggerUpgrade", new String[]{jobExecution.getJobName()})));
                    }
                }
            }
        }

    }

    public void checkRegistrationBeforeUpgrade() throws NGFWApplicationException {
        // An absent agent status lets the upgrade proceed.
        Optional<SmartAgentStatus> smartAgentStatus = Optional.ofNullable(Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class));
        // Unregistered and PLR activation or deactivation in progress all raise the same
        // not-registered message.
        if ((smartAgentStatus.isPresent() && isUnRegistered(smartAgentStatus.get())) ||
                (smartAgentStatus.isPresent() && isPlrActivationOrDeactivationInProgress(smartAgentStatus.get()))) {
            LOGGER.error("Cannot start an upgrade if the device is not registered");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeDeviceNotRegistered"));
        }
    }

    /**
     * Splits on literal dots and parses each part as an int; an empty part, as in 6..4, throws,
     * while a trailing dot, as in 6.4., is dropped by String.split.
     */
    private static int[] splitVersion(String versionStr) throws NumberFormatException {
        String[] strings = versionStr.split("[.]");
        int[] digits = new int[strings.length];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Integer.parseInt(strings[i]);
        }
        return digits;
    }

    /**
     * Returns the values read for the single MODEL_IS_OEM pattern, so index 0 holds that value; a
     * null location returns null.
     */
    private String[] getOemInfo(String location){
        //So far, we are interested, among the values from the conf file, only in the MODEL_IS_OEM
        //value, at position 0 -- the first element returned in the result.
        String[] valuesFromIMSConf = null;
        Pattern[] imsConfPatterns = {MODEL_IS_OEM};
        int[] imsConfGroupNumbers = {1};

        if (location == null)
            return null;

        File inputFile = new File(location);

        // A file on disk is preferred; otherwise the location is looked up on the classpath, and
        // if it is not there either, getResourceAsStream returns null and the InputStreamReader
        // constructor throws NullPointerException.
        if(inputFile.exists()) {
            valuesFromIMSConf = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(location, true), imsConfPatterns, imsConfGroupNumbers);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(location)));

            valuesFromIMSConf = NGFWFileUtils.readText(bufferedReader, imsConfPatterns, imsConfGroupNumbers);
        }

        return valuesFromIMSConf;
    }

    private static boolean isUnRegistered(SmartAgentStatus smartAgentStatus) {
        return smartAgentStatus.getRegistrationStatus() == RegistrationStatus.UNREGISTERED;
    }

    /**
     * Either PLR transition blocks an upgrade in checkRegistrationBeforeUpgrade.
     */
    private static boolean isPlrActivationOrDeactivationInProgress(SmartAgentStatus smartAgentStatus) {
        RegistrationStatus registrationStatus = smartAgentStatus.getRegistrationStatus();
        return registrationStatus == RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS
                || registrationStatus == RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not alter it; a null argument
     * throws NullPointerException.
     */
    public void setCli(String [] cli) {
        this.cli = cli.clone();
    }

    /**
     * Returns a copy, or null before any upgrade command was built.
     */
    public String [] getCli() {
        return null == cli ? null : cli.clone();
    }
}
