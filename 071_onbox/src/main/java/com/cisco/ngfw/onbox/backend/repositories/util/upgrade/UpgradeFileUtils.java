/*
 * Validates uploaded upgrade packages and then starts the install. For an uploaded file, the code
 * checks its signature with SignedFileUtils, unpacks the inner bundle into the shared work
 * directory and picks a shell script from it. It then runs a perl one-liner through
 * ProcessTaskHelper to get the package metadata, and turns that Data::Dumper output into JSON. It
 * reads `$.data` into an UpgradeFileData and checks the update type, license state, version range,
 * model and checksums, then empties the work directory. Callers build the repository record with
 * createUpgradeFile, can re-check it with verifyFileOnDiskValid, and run
 * checkDeploymentStatusBeforeUpgrade before initiateUpgrade launches install_update.pl.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.SignedFileUtils;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class UpgradeFileUtils {
    /**
     * Matched with `contains` against the metadata's update type, so any type string that includes
     * this text passes; the check is skipped on OEM models.
     */
    private static final String UPDATE_TYPE = "Cisco FTD";
    private static final String NGFW_PATH_SEGMENT = "/ngfw";
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600,000), used as the limit for both the
     * metadata perl call and the install launch.
     */
    private static final long TIMEOUT = 10 * 60 * 1000;

    private static Logger logger = LoggerFactory.getLogger(UpgradeFileUtils.class);

		/**
		 * Captures everything after `MODEL_IS_OEM=` on a line as group 1; getOemInfo passes group
		 * number 1 with this pattern.
		 */
		private static final Pattern MODEL_IS_OEM = Pattern.compile("MODEL_IS_OEM=(.*)");

    /**
     * One directory shared by every validation: it is created if missing, filled by tar
     * extraction, then emptied and deleted in the finally block of validateUpdateInfo(File,...).
     */
    @Value("${upgradeFile.work.location}")
    private String upgradeWorkDir;

    /**
     * Read by getOemInfo, first as a filesystem path and otherwise as a classpath resource.
     */
    @Value("${confFile.location}")
    private String imsConfFile;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    SignedFileUtils signedFileUtils;

    /**
     * Validate the signature of a signed upgrade file.
     *
     * @param processTaskHelper
     * @return true if file is valid
     */
    protected boolean validateSignedUpgrade(String filename, ProcessTaskHelper processTaskHelper) {
        // Reject file name with invalid chars to help prevent code injection.
        if (!sanitizeFileName(filename)) {
            logger.error("Unable to validate signed upgrade because filename contains invalid chars");
            return false;
        }

        // The file name is checked first, so a name that fails sanitizeFileName never reaches the
        // signature check and gives false, as a bad signature does.
        return signedFileUtils.validateSignedFile(filename);
    }

    /**
     * Finds the script inside a two-level archive: the upload is a tar holding `bundle.tar`, and
     * that inner tar holds one or more `.sh` files. The parameter shadows the field of the same
     * name. It returns a File inside upgradeWorkDir, so it is only valid until that directory is
     * cleaned, and it throws ValidationException when no script is found.
     */
    protected File getUpgradeScript(File upgradeTarFile, String upgradeWorkDir) {
        String upgradeTarFileName = upgradeTarFile.getName();
        File upgradeScript = null;

        // Extract the tar archive
        List<File> tarFiles = NGFWFileUtils.extractTarArchive(upgradeTarFile, upgradeWorkDir, false, null);
        // Only the first entry named exactly `bundle.tar` is opened; the break after its inner
        // loop ends the outer loop whether or not a script was found.
        for (int i = 0; i < tarFiles.size(); i++) {
            File extractedTarFile = tarFiles.get(i);

            // Extract the signed tar archive
            if ("bundle.tar".equals(extractedTarFile.getName())) {
                logger.info("bundle.tar found");
                // Extract the tar archive
                List<File> bundleFiles = NGFWFileUtils.extractTarArchive(extractedTarFile, upgradeWorkDir, false, null);
                // Inner entries are extracted into the same work directory as the outer tar, so
                // both levels share one flat location.
                for (int j = 0; j < bundleFiles.size(); j++) {
                    File extractedBundleFile = bundleFiles.get(j);
                    String extractedBundleFileName = extractedBundleFile.getName();
                    if (extractedBundleFileName.endsWith(".sh")) {
                        // A script whose name is a prefix of the upload's name is the preferred
                        // match and stops the search, e.g. upload `Foo-1.2.sh.REL.tar` with entry
                        // `Foo-1.2.sh`.
                        if (upgradeTarFileName.startsWith(extractedBundleFileName)) {
                            logger.info("Found the upgrade validation script in the upgrade package:"
                                    + extractedBundleFile.getName());
                            upgradeScript = extractedBundleFile;
                            break;
                        } else {
                            logger.info("Found a script in the upgrade package:" + extractedBundleFile.getName());
                            // Any other `.sh` is kept only as a fallback and can be replaced by a
                            // later script, so without a prefix match the last script in the
                            // bundle wins.
                            upgradeScript = extractedBundleFile;
                        }
                    }
                }
                break;
            }
        }
        // Reached when there is no `bundle.tar` or the bundle has no `.sh` entry.
        if (upgradeScript == null) {
            logger.error("Unable to extract upgrade script from the signed tar archive: " + upgradeTarFileName);
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
            throw new ValidationException(msgData);
        }
        return upgradeScript;
    }

    /**
     * Validate uploaded upgrade file and get metadata.
     */
    public UpgradeFileData validateUpdateInfo(File file, SystemInformation sysInfo,
            ProcessTaskHelper processTaskHelper) {
        // A missing upload fails before the work directory is touched, so no cleanup runs on this
        // path.
        if (!file.exists()) {
            logger.error(StringUtils.join(
                    new String[] { "Unable to validate the signed tar archive, file does not exist: ",
                            file.getAbsolutePath() }));
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
            throw new ValidationException(msgData);
        }
        UpgradeFileData upgradeFileData = null;
        // Create working upgrade dir
        File workDir = new File(upgradeWorkDir);
        // The return value of mkdirs is ignored; if creation fails, the problem only shows up
        // later as an extraction error.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        try {
            String filePath = "";
            StringBuilder sb = new StringBuilder();
            sb.append(file.getAbsolutePath());
            filePath = sb.toString();
            logger.info("Validating upgrade file in location: " + filePath);

            // Authenticate upgrade
            if (!validateSignedUpgrade(filePath, processTaskHelper)) {
                // An upload with a bad signature is deleted from disk before the error is thrown,
                // so it cannot be validated again without uploading it again.
                file.delete();
                logger.error(
                        StringUtils.join(new String[] { "Unable to validate the signed tar archive: ", file.getName() }));
                MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
                throw new ValidationException(msgData);
            }
            // Extract upgrade script
            File upgradeScript = getUpgradeScript(file, upgradeWorkDir);
            // Finally, get upgrade metadata from the upgrade script
            upgradeFileData = validateUpdateInfo(upgradeScript.getAbsolutePath(), null, sysInfo, processTaskHelper);
            // Overwrites the name with the uploaded tar's name; createUpgradeFile later reads this
            // field for the stored file name.
            upgradeFileData.filename = file.getName();
        } catch (Exception e) {
            logger.error("Caught an exception while validating upgrade file, rethrowing: " + e.getMessage());
            // Exceptions are only logged and rethrown unchanged; the finally block still runs and
            // cleans the work directory.
            throw e;
        } finally {
            // Clean up working dir
            try {
                // Cleanup runs on success and on failure, which keeps the shared directory empty
                // for the next upload.
                if (workDir.exists()) {
                    FileUtils.cleanDirectory(workDir);
                    workDir.delete();
                }
            } catch (IOException e) {
                logger.error(
                        "Unable to delete the upgrade extraction work directory. Warning: this exception may hide a validation exception");

                // Throwing here replaces both a normal return and any exception from the try
                // block, so a cleanup failure turns even a valid file into a validation error.
                MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
                throw new ValidationException(msgData);
            }
        }
        return upgradeFileData;
    }

    public UpgradeFileData validateUpdateInfo(String upgradeFilePath, String metadata, SystemInformation sysInfo,
            ProcessTaskHelper processTaskHelper) throws ValidationException {
        SpringProfilesUtil springProfilesUtil = new SpringProfilesUtil();
        boolean invalidUpgradeFile = false;

        // When the caller gives stored metadata, the perl call is skipped completely; otherwise a
        // null from extraction is reported as an invalid file.
        if (metadata == null) {
            metadata = extractMetadataFromUpdateFile(upgradeFilePath, processTaskHelper);
        }
        UpgradeFileData data = null;
        // Each failed check assigns msgData and nothing returns early, so when several checks fail
        // the last assignment decides the error that is thrown.
        MessageData msgData = null;

        if (metadata == null) {
            logger.error("Could not get metadata for the upgrade file.");
            msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
        } else {
            // Values under `$.data` are mapped through Jackson; read returns the map that the
            // UpgradeFileData constructor takes apart.
            Configuration conf = Configuration.defaultConfiguration().mappingProvider(new JacksonMappingProvider());
            if (conf == null) {
                logger.error("Could not get the Jackson configuration for reading the metadata");
                msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
            } else {
                @SuppressWarnings("unchecked")

                Map<String, Object> tmpMap = JsonPath.using(conf).parse(metadata).read("$.data");
                // Every later check relies on this object's fields being non-null, since they are
                // dereferenced with equals and contains without null checks.
                data = new UpgradeFileData(tmpMap);
                // The update type is checked only when the value captured for MODEL_IS_OEM is
                // null. A failure here sets invalidUpgradeFile, which turns off the version, model
                // and checksum branches below so their messages cannot replace this one.
                if (getOemInfo(imsConfFile)[0] == null && !data.updateType.contains(UPDATE_TYPE)) {
                    logger.error("Upgrade file is invalid: wrong update type '" + data.updateType + ".");
                    invalidUpgradeFile = true;
                    msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
                }
                // If device is on PLR and the upgrade is for 6.5.0, fail.
                if (isDeviceInPLR() && compareVersions(data.updateVersion, "6.5.0") == 0) {
                    // The version comparison in this condition is not wrapped in a catch, so a
                    // malformed update version raises NumberFormatException here. This message can
                    // still be replaced by the version, model, checksum or validity message below.
                    logger.error("Device is in PLR, Upgrade file is invalid: incompatible versions ('from' =  "
                            + data.upgradeFrom + ", update version = " + data.updateVersion + ")");
                    msgData = new MessageData("VAL.invalidUpgradePath",
                                                new String[] { data.updateVersion });
                }
                // The update is valid only if FROM <= CURRENT < UPDATE-TO.
                if (!versionsValid(data.upgradeFrom, sysInfo.getSoftwareVersion(), data.updateVersion)
                        && !invalidUpgradeFile) {
                    logger.error("Upgrade file is invalid: incompatible versions ('from' =  " + data.upgradeFrom
                            + ", update version = " + data.updateVersion + ")");
                    // The message shows only the numeric part of each bound, e.g. from `6.2.3-83`
                    // and to `6.5.0-115` become `6.2.3` and `6.5.0`.
                    String low = data.upgradeFrom;
                    if (low.indexOf('-') >= 0) {
                        low = low.substring(0, low.indexOf('-'));
                    }
                    String high = data.updateVersion;
                    if (high.indexOf('-') >= 0) {
                        high = high.substring(0, high.indexOf('-'));
                    }
                    msgData = new MessageData("VAL.versionMismatch", new String[] { low, high });
                } else if (!sysInfo.getModelNumber().equals(data.models) && !invalidUpgradeFile) {
                    // The model must equal the metadata's models value exactly, through
                    // String.equals, so a list of several models never matches a single model
                    // number.
                    logger.error("Upgrade file is invalid: model " + data.models + " does not match sensor's model "
                            + sysInfo.getModelNumber());
                    msgData = new MessageData("VAL.modelMismatch", new String[0]);
                } else if (!data.sha512Check.equals("OK") && !data.md5Check.equals("OK") && !invalidUpgradeFile) {
                    // This branch fails only when neither check reports `OK`; one passing digest
                    // is enough to accept the file.
                    logger.error("Upgrade file is invalid: sha512 check: " + data.sha512Check + ", md5 check: "
                            + data.md5Check);
                    // SHA512 is named when it reports `invalid`, otherwise MD5 when it does; if
                    // neither says `invalid` the message gets an empty string.
                    String failedCheck = "";
                    if (data.sha512Check.equalsIgnoreCase("invalid")) {
                        failedCheck = "SHA512";
                    } else if (data.md5Check.equalsIgnoreCase("invalid")) {
                        failedCheck = "MD5";
                    }
                    logger.error("Upgrade file failed checksum validation");
                    msgData = new MessageData("VAL.checksumError", new String[] { failedCheck });
                } else if (data.valid == false) {
                    // Reached only if every earlier branch in this chain passed, and unlike them
                    // it is not gated by invalidUpgradeFile.
                    logger.error("Upgrade file is invalid.");
                    msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
                }
            }
        }
        // All failures become one ValidationException; on success the parsed data is returned to
        // the caller.
        if (msgData != null) {
            throw new ValidationException(msgData);
        }
        return data;
    }

    /**
     * Validates the file on disk against the metadata of the upgrade file.
     */
    public void verifyFileOnDiskValid(UpgradeFile upgradeFile, SystemInformation sysInfo,
            ProcessTaskHelper processTaskHelper) {
        // Passes null metadata, so the stored path is parsed again with perl.
        verifyFileOnDiskValid(upgradeFile, null, sysInfo, processTaskHelper);
    }

    public void verifyFileOnDiskValid(UpgradeFile upgradeFile, String metadata, SystemInformation sysInfo,
            ProcessTaskHelper processTaskHelper) throws ValidationException {
        // Runs the full validation again, including versions against the current software, so a
        // file accepted at upload can fail later after the system version changes.
        UpgradeFileData data = validateUpdateInfo(upgradeFile.getPath(), metadata, sysInfo, processTaskHelper);
        // Compares size, reboot flag, type, from-version and update version between the stored
        // record and the fresh metadata; a non-numeric size throws NumberFormatException from
        // parseLong, not ValidationException.
        if ((upgradeFile.getFileSize().longValue() != Long.parseLong(data.size))
                || (upgradeFile.getRebootRequired().booleanValue() != data.rebootRequired)
                || !upgradeFile.getType().equals(data.updateType)
                || !upgradeFile.getUpgradeFrom().equals(data.upgradeFrom)
                || !upgradeFile.getUpdateVersion().equals(data.updateVersion)) {
            StringBuilder sb = new StringBuilder();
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
            logger.error(sb.toString());

            // Any mismatch is reported as a generic invalid file; the details go only to the log.
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[0]);
            throw new ValidationException(msgData);
        }

    }

    // validation should be complete when this is called.
    public static UpgradeFile createUpgradeFile(String path, String username, UpgradeFileData metadata) {
        // A null result lets callers pass through a failed or absent metadata parse without
        // building a record.
        if (metadata == null) {
            return null;
        }
        UpgradeFile file = new UpgradeFile(path);
        // The size comes as a string from the perl dump and must parse as a long.
        file.setFileSize(Long.parseLong(metadata.size));
        file.setRebootRequired(metadata.rebootRequired);
        file.setType(metadata.updateType);
        // Keeps only the part after the last `/`, e.g. `dir/up-1.tar` becomes `up-1.tar`; with no
        // slash, lastIndexOf gives -1, so substring(0) keeps the whole name.
        file.setUpgradeFileName(metadata.filename.substring(metadata.filename.lastIndexOf('/') + 1));
        file.setUpgradeFrom(metadata.upgradeFrom);
        file.setUpdateVersion(metadata.updateVersion);
        // The upload time is stored as Date.toString() text in the JVM's default time zone, not as
        // a parseable timestamp.
        file.setUploadDate(new Date().toString());
        file.setUser(username);
        return file;
    }

    /**
     * Do any last minute validation, then initiate the upgrade script.
     *
     * @param pathToUpgradeFile file to upgrade
     * @return true if upgrade initiated OK
     */
    public boolean initiateUpgrade(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {
        // Reject file name with invalid chars to help prevent code injection.
        if (!sanitizeFileName(pathToUpgradeFile)) {
            logger.error("Unable to initiate upgrade because filename contains invalid chars");
            return false;
        }
        logger.debug("Initiating upgrade using " + pathToUpgradeFile);

        // Passed as an argument array, so the path goes to sudo as one argument; `--detach` is
        // passed to the script as a separate flag.
        String[] perlCmd = { "sudo", "install_update.pl", pathToUpgradeFile, "--detach" };
        // The launch waits at most TIMEOUT (ten minutes).
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);

        // Success is decided only from the output lines; the process exit code is not read here.
        List<String> returnValues = response.getResult();
        if (returnValues != null) {
            for (String line : returnValues) {
                // Lines starting with `Fatal error:` are only logged, while the first line
                // containing `update failed` in any case returns false at once. With neither, the
                // method reports success.
                if (line.startsWith("Fatal error:")) {
                    logger.error("Upgrade error: " + line);
                } else if (line.toLowerCase().contains("update failed")) {
                    return false;
                }
            }
        }
        logger.info("Initiated an upgrade.");
        return true;
    }

    /**
     * Reject file name with invalid chars to help prevent code injection.
     */
    public boolean sanitizeFileName(String fileSpec) {
        // Reject argument with invalid chars to help prevent code injection.
        File file = new File(fileSpec);
        // Only the last path component is matched; the directories before it are not checked.
        String fileName = file.getName();
        // filename cannot be empty or start with one of: -, +, .
        if (StringUtils.isEmpty(fileName) || !Pattern.matches("^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", fileName)) {
            logger.info("Upgrade filename contains invalid chars");
            return false;
        }
        return true;
    }

    /**
     * Call the perl script to parse the upgrade tar file.
     *
     * @param pathToUpgradeFile: the file
     * @param processTaskHelper
     * @return json string.
     */
    protected String extractMetadataFromUpdateFile(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {
        // Null inputs return null, which validateUpdateInfo reports as missing metadata and not as
        // an exception.
        if ((pathToUpgradeFile == null) || (processTaskHelper == null)) {
            return null;
        }

        // Reject file name with invalid chars to help prevent code injection.
        if (!sanitizeFileName(pathToUpgradeFile)) {
            logger.error("Unable to extract upgrade metadata because filename contains invalid chars");
            return null;
        }

        String pathForPerl = pathToUpgradeFile;

        // Strip the /ngfw prefix from the path handed to perl.
        if (pathForPerl.startsWith(NGFW_PATH_SEGMENT)) {
            // Strips the leading `/ngfw`, e.g. `/ngfw/var/up.tar` becomes `/var/up.tar`, before
            // the path is handed to perl.
            pathForPerl = pathForPerl.substring(NGFW_PATH_SEGMENT.length());
        }

        // The path is passed as a separate argument so it is never interpreted as perl code.
        String methodName = "print Dumper SF::Update::GetUpdateInfo($ARGV[0])";
        // Loads FlyLoader and Data::Dumper, then prints the result of GetUpdateInfo for
        // `$ARGV[0]`, which is the path given as the last array element.
        String[] perlCmd = { "perl", "-MFlyLoader", "-MData::Dumper", "-e", methodName, pathForPerl };

        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);

        logger.debug("GetUpdateInfo() output for file :\n" + response.toString());

        // A non-zero exit code ends with null even if the output holds a dump.
        int exitValue = response.getExitCode();
        if (exitValue != 0) {
            logger.error("Getting upgrade file metadata failed: " + exitValue);
            return null;
        }
        String json = null;
        List<String> returnValues = response.getResult();
        // Empty or missing output leaves json null, which the caller treats as no metadata.
        if ((returnValues != null) && (returnValues.size()) > 0) {
            // convert sensor's output into json format.
            json = convertPerlOutputToJson(returnValues);
        }
        return json;
    }

    /**
     * Iterate through perl output lines and convert them to a json string.
     * @return the json string.
     */
    public static String convertPerlOutputToJson(List<String> lines) {
        // The list passed in is changed in place: leading lines are removed and the first
        // remaining line is rewritten, so callers must not reuse it.
        if (lines == null) {
            return null;
        }
        // strip out any lines before the perl data dump
        while ((lines.size() > 0) && !lines.get(0).contains("$VAR1")) {
            lines.remove(0);
        }
        if (lines.isEmpty()) {
            return null;
        }
        // A dump of `$VAR1 = undef;` means GetUpdateInfo returned nothing for the file.
        if ((lines.size() > 0) && lines.get(0).contains("undef")) {
            logger.error("Uploaded file is not a supported update type.");
            return null;
        }
        // Fix up the first line
        lines.set(0, lines.get(0).substring("$VAR1 = ".length()));

        // Takes the first line to start exactly with `$VAR1 = ` (8 characters) and the dump to end
        // with `;`. For example, `$VAR1 = {`, `'size' => '10'`, `};` join to `{ 'size' : '10' };`.
        String json = Joiner.on(" ").join(lines);
        // perl shows {key => value }
        // for json, we need {key: value }
        json = json.replaceAll("=>", ":");
        // there's now an extraneous ';' at the end - strip that out.
        json = json.substring(0, json.length() - 1);
        // Continuing the example, trimming the `;` and wrapping gives `{data:{ 'size' : '10' }}`,
        // which validateUpdateInfo reads with the path `$.data`. Any `=>` inside a value is also
        // changed to `:`.
        return "{data:" + json + "}";
    }

    /**
     * Returns true if the current version is at least the 'from' version and lower than the update version.
     */
    public static boolean versionsValid(String fromStr, String currentStr, String toStr) {
        // Any null bound makes the range invalid without comparing anything.
        if ((fromStr == null) || (currentStr == null) || (toStr == null)) {
            return false;
        }
        try {
            // Example: from `6.2.3`, current `6.4.0-102`, to `6.5.0-115` gives -1 and then -1, so
            // the result is true; a current version equal to the to version gives 0 and fails the
            // strict `<`.
            return ((compareVersions(fromStr, currentStr) <= 0) && (compareVersions(currentStr, toStr) < 0));
        } catch (NumberFormatException e) {
            logger.error("Invalid version number.");
            return false;
        }
    }

    /**
     * Return 1 if version1 > version2
     *        0 if version1 == version2
     *       -1 if version 1 < version2
     * @throws NumberFormatException if the version strings are formatted incorrectly
     */
    private static int compareVersions(String version1, String version2) {

        // Anything from the first '-' on is not evaluated when comparing versions.
        int p = version1.indexOf('-');
        if (p > -1) {
            version1 = version1.substring(0, p);
        }
        p = version2.indexOf('-');
        if (p > -1) {
            version2 = version2.substring(0, p);
        }

        // Throws NumberFormatException for a part that is not a decimal integer, e.g. `6.x` or an
        // empty string.
        int[] digits1 = splitVersion(version1);
        int[] digits2 = splitVersion(version2);
        // version strings should mostly be the same length, but in case they're not
        // then make it easy to just collect using the longest version string.
        int max = digits1.length < digits2.length ? digits2.length : digits1.length;

        // Shorter versions are padded with zeros, so `6.4` and `6.4.0` compare equal, while `6.4`
        // against `6.4.1` gives -1 at the third position.
        for (int i = 0; i < max; i++) {
            // Missing trailing components are compared as 0.
            int digit1 = i < digits1.length ? digits1[i] : 0;
            int digit2 = i < digits2.length ? digits2[i] : 0;
            if (digit1 < digit2) {
                // version1 is lower than version2
                return -1;
            } else if (digit1 > digit2) {
                // version1 is higher than version2
                return 1;
            }
        }
        // The versions are identical
        return 0;
    }

    /**
     * Turns `6.4.0` into {6, 4, 0}; the caller has already cut off any suffix starting at `-`.
     */
    private static int[] splitVersion(String versionStr) throws NumberFormatException {
        // The dot is escaped as a character class because split takes a regular expression.
        String[] strings = versionStr.split("[.]");
        int[] digits = new int[strings.length];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = Integer.parseInt(strings[i]);
        }
        return digits;
    }

    /**
     * Checks run in a fixed order and the first failure throws: a deployment in progress, then no
     * deployed configuration at all, then pending committed changes. One empty query parameter is
     * reused for all three counts.
     */
    public void checkDeploymentStatusBeforeUpgrade() throws NGFWApplicationException {
        RepositoryParam<ConfigEntity> param = new RepositoryParam<>();
        // Any entity still deploying blocks the upgrade.
        long numberOfDeployingObjs = configurationEntityRepository.getCountByState(ConfigEntity.class,
                ObjectState.DEPLOYING, param);

        if (0 < numberOfDeployingObjs) {
            logger.error("Deployment in progress. Cannot start an upgrade.");
            throw new NGFWApplicationException(new ApplicationException("VAL.deploymentInProgress", new String[0]));
        }

        // Zero deployed entities means nothing has ever been deployed.
        long numberOfDeployedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class,
                ObjectState.DEPLOYED, param);

        if (0 == numberOfDeployedObjs) {
            logger.error("Cannot start an upgrade if initial setup was not performed.");
            throw new NGFWApplicationException(
                    new ApplicationException("VAL.initialDeploymentNotPerformed", new String[0]));
        }

        // Committed but undeployed entities must be deployed first.
        long numberOfCommittedObjs = configurationEntityRepository.getCountByState(ConfigEntity.class,
                ObjectState.COMMITTED, param);

        if (0 != numberOfCommittedObjs) {
            logger.error("Cannot start an upgrade if deployment is not performed: " + numberOfCommittedObjs);
            throw new NGFWApplicationException(new ApplicationException("VAL.uncommitedChanges", new String[0]));
        }
    }

	/**
	 * Returns the values read by NGFWFileUtils.readText, with MODEL_IS_OEM and group 1 as its only
	 * pattern and group, or null for a null location; validateUpdateInfo reads element 0 of the
	 * result.
	 */
	public String[] getOemInfo(String location) {
		String[] valuesFromIMSConf = null;
		Pattern[] imsConfPatterns = {MODEL_IS_OEM};
		int[] imsConfGroupNumbers = {1};
		if (location == null) {
			return null;
		}

		File inputFile = new File(location);
		// A path that exists on the filesystem takes priority; otherwise the same string is looked
		// up as a classpath resource.
		if (inputFile.exists() == true) {
			valuesFromIMSConf = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(location, true),
					imsConfPatterns, imsConfGroupNumbers);
		} else {
			// The reader built from the classpath stream is not closed here.
			BufferedReader bufferedReader =
					new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(location)));

			valuesFromIMSConf = NGFWFileUtils.readText(bufferedReader, imsConfPatterns, imsConfGroupNumbers);
		}
		return valuesFromIMSConf;
	}

	/**
	 * Reports whether the single smart-agent status record is in one of the three PLR-related
	 * registration states.
	 */
	private boolean isDeviceInPLR(){
		// Iterables.getOnlyElement throws when there are zero records or more than one, so the
		// Optional only covers the case where the single stored element is null.
		Optional<SmartAgentStatus> smartAgentStatus=Optional.ofNullable(
				Iterables.getOnlyElement(managementEntityRepository.getAllObjects(SmartAgentStatus.class,
						new RepositoryParam<SmartAgentStatus>())));
		if(!smartAgentStatus.isPresent()){
			return false;
		}
		RegistrationStatus registrationStatus=smartAgentStatus.get().getRegistrationStatus();
		// Universal PLR and both activation and deactivation in progress count as PLR; any other
		// registration status returns false.
		return (registrationStatus== RegistrationStatus.UNIVERSAL_PLR || registrationStatus== RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS || registrationStatus== RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS);

	}
}
