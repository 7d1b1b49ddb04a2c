/*
 * Assembles a device system-information object in two passes. buildSystemInformationStaticData
 * reads model, software version, UUID and management interface name from key=value lines of the
 * configuration file, then adds the ASA version from the model conf file.
 * buildSystemInfoNonStaticData uses that interface name to run the IP command, then adds current
 * time, boot time and patch history, plus chassis serial and FXOS version on mio-platform hardware
 * profiles. getEntityObject runs the two passes in that order, because the second needs the
 * interface name set by the first. Most read failures are logged and leave fields null; an
 * unreadable uptime file throws instead.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.PatchHistoryUtils;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("production")
@CacheableSystemInformation
public class FTDSystemInformationProvider implements SystemInformationProvider<FTDSystemInformation> {

    @Value("${confFile.location}")
    private String imsConfFile;

    @Value("${uptimeFile}")
    private String uptimeFile;

    @Value("${ipCommand}")
    private String ipCommand;

    @Value("${modelConfFile.location}")
    private String modelConfFile;

    /**
     * The file path is joined to this prefix and the result is split on spaces into a command
     * array, so the path must not contain spaces.
     */
    private static final String SUDO_CAT = "sudo cat ";
    private static final Long TIME_OUT = 30000L;
    /**
     * Rebuilt on every parsePatchHistory call, so it only holds the parser from the latest build.
     */
    private PatchHistoryUtils patchHistoryParser;

    @Autowired
    LinaCommunicatorUtils linaCommunicatorUtils;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Value("${fxosVersionFile.location}")
    public String fxosVersionFile;

    @Value("${patchHistoryFile.location}")
    public String patchHistoryFile;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(FTDSystemInformationProvider.class.getCanonicalName());

    /**
     * These match ifconfig-style lines such as "inet6 addr: fe80::1/64 Scope:Link". Group 1 is the
     * address, and the IPv6 patterns keep any /prefix suffix.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile("[ \t]*inet[ \t]+addr:[ \t]*([0-9.]+).*");
    private static final Pattern IPV6_PATTERN_LINK_LOCAL = Pattern
            .compile("[ \t]*inet6[ \t]+addr:[ \t]*([a-z0-9:/]+).*Scope:Link.*");
    private static final Pattern IPV6_PATTERN_GLOBAL = Pattern
            .compile("[ \t]*inet6[ \t]+addr:[ \t]*([a-z0-9:/]+).*Scope:Global.*");

    /**
     * Each pattern captures everything after its key; MODEL also requires and strips the
     * surrounding double quotes.
     */
    private static final Pattern APPLIANCE_UUID_PATTERN = Pattern.compile("APPLIANCE_UUID=(.*)");
    private static final Pattern MODELID_PATTERN = Pattern.compile("MODELID=(.*)");
    private static final Pattern MODELNUMBER_PATTERN = Pattern.compile("MODELNUMBER=(.*)");
    private static final Pattern MODEL_PATTERN = Pattern.compile("MODEL=\"(.*)\"");
    private static final Pattern SWVERSION_PATTERN = Pattern.compile("SWVERSION=(.*)");
    private static final Pattern SWBUILD_PATTERN = Pattern.compile("SWBUILD=(.*)");
    private static final Pattern MGMT_INTERFACE_PATTERN = Pattern.compile("MANAGEMENT=(.*)");

    /**
     * The build_number value from the model conf file, stored as the ASA version.
     */
    private static final Pattern ASA_VERSION_PATTERN = Pattern.compile("build_number=(.*)");

    public FTDSystemInformation buildSystemInformationStaticData() {
        FTDSystemInformation ftdSystemInformation = new FTDSystemInformation();

        // Order matters: the setters below index the results by each pattern's position here, and
        // every pattern reads capture group 1.
        Pattern imsConfPatterns[] = { MODEL_PATTERN, SWVERSION_PATTERN, MODELID_PATTERN, MODELNUMBER_PATTERN,
                APPLIANCE_UUID_PATTERN, SWBUILD_PATTERN, MGMT_INTERFACE_PATTERN };
        int imsConfGroupNumbers[] = { 1, 1, 1, 1, 1, 1, 1 };

        try {
            String[] valuesFromIMSConf = NGFWFileUtils.readText(
                    NGFWFileUtils.createFileReader(imsConfFile, true), imsConfPatterns, imsConfGroupNumbers);
            ftdSystemInformation.setPlatformModel(valuesFromIMSConf[0]);
            // Version and build are joined with a hyphen, e.g. SWVERSION=6.2.0 and SWBUILD=200
            // give 6.2.0-200.
            ftdSystemInformation.setSoftwareVersion(valuesFromIMSConf[1] + "-" + valuesFromIMSConf[5]);
            ftdSystemInformation.setModelId(valuesFromIMSConf[2]);
            ftdSystemInformation.setModelNumber(valuesFromIMSConf[3]);
            ftdSystemInformation.setApplianceUuid(valuesFromIMSConf[4]);
            ftdSystemInformation.setManagementInterfaceName(valuesFromIMSConf[6]);
        } catch (Exception ex) {
            LOGGER.error("Error reading info from: [" + imsConfFile + "] " + ex.getMessage());
        }
        addModelConfFields(ftdSystemInformation);
        return ftdSystemInformation;
    }

    /**
     * Needs the management interface name set by the static pass. That name is appended after a
     * space to the configured IP command, and the command's output is matched against the three IP
     * patterns.
     */
    public FTDSystemInformation buildSystemInfoNonStaticData(FTDSystemInformation ftdSystemInformation) {

        Pattern ipPatterns[] = { IPV4_PATTERN, IPV6_PATTERN_LINK_LOCAL, IPV6_PATTERN_GLOBAL };
        int ipGroupNumbers[] = { 1, 1, 1 };

        String mgmtIntName = ftdSystemInformation.getManagementInterfaceName();
        String[] ipValues = NGFWFileUtils.readText(createInputStreamReader(ipCommand + " " + mgmtIntName), ipPatterns,
                ipGroupNumbers);

        ftdSystemInformation.setIpv4(ipValues[0]);
        // A global IPv6 address is preferred; the link-local one is used only when no global
        // address was found.
        ftdSystemInformation.setIpv6((ipValues[2] == null) ? ipValues[1] : ipValues[2]);
        DateTime dt = org.joda.time.DateTime.now();
        ftdSystemInformation.setCurrentTime(dt.getMillis());

        ftdSystemInformation.setSystemUptime(addSystemUptime());

        // The hardware profile comes from a JVM system property. Chassis serial and FXOS version
        // are fetched only when it contains mio-platform.
        boolean isMIO = ((String) System.getProperties().get("application.hwprofile")).contains("mio-platform");

        // The serial is queried only when it is not already set, so an object passed in with a
        // serial skips the lina command.
        if (null == ftdSystemInformation.getChassisSerialNumber() && isMIO) {
            ftdSystemInformation.setChassisSerialNumber(getChassisSerialNumber());
        }

        if (isMIO) {
            ftdSystemInformation.setFxosVersion(getFxosVersion());
        }

        parsePatchHistory(ftdSystemInformation);

        return ftdSystemInformation;
    }

    /**
     * Returns without changes when the path is unset, the file is absent or no reader is created.
     * The reader is closed in finally whether or not parsing succeeds.
     */
    protected void addModelConfFields(FTDSystemInformation ftdSystemInformation) {
        if (modelConfFile == null) {
            LOGGER.warn("Field modelConfFile is null!");
            return;
        }
        File modelConf = new File(modelConfFile);
        if (!modelConf.exists()) {
            LOGGER.warn("Model conf file is not found: {}", modelConfFile);
            return;
        }

        Reader fileReader = NGFWFileUtils.createFileReader(modelConfFile, false);
        if (fileReader == null) {
            return;
        }
        try {
            String[] valuesFromModelConf = NGFWFileUtils.readText(fileReader,
                    new Pattern[] { ASA_VERSION_PATTERN }, new int[] { 1 });

            LOGGER.info("ASA version from model.conf: {}", valuesFromModelConf[0]);
            ftdSystemInformation.setAsaVersion(valuesFromModelConf[0]);
        } catch (Exception e) {
            LOGGER.error("Error reading model conf file", e);
        } finally {
            try {
                fileReader.close();
            } catch (IOException e) {
                LOGGER.error("Failed to close file readre", e);
            }
        }
    }

    /**
     * Returns the boot time as epoch milliseconds, not a duration. For example, a file starting
     * "3600.25 " read at now=10,000,000 gives 10,000,000 - 3,600,250 = 6,399,750. A read failure
     * becomes an ApplicationException.
     */
    private Long addSystemUptime() {
        Long bootTime = null;
        try {
            // first field of the uptime file is the uptime in seconds
            bootTime = System.currentTimeMillis() - (long) (Double.parseDouble(FileUtils
                    .readFileToString(new File(uptimeFile), Charsets.UTF_8).split(" ")[0].trim()) * 1000.0);
        } catch (IOException e) {
            LOGGER.error("IO Exception occurred while reading file contents of" + uptimeFile);
            throw new ApplicationException(e.getMessage());
        }
        return bootTime;
    }

    /**
     * Starts the command through getProcess and wraps its standard output. Returns null when the
     * command is null or cannot be started, and the caller passes that null straight to readText.
     */
    protected Reader createInputStreamReader(String process) {
        if (process == null) {
            LOGGER.error("Cannot create an InputStreamReader for a null process");
            return null;
        }
        try {
            return new InputStreamReader(getProcess(process).getInputStream());
        } catch (IOException e) {
            MessageData messageData = new MessageData("VAL.sysInfoIOException");
            LOGGER.error(messageData.getMessage(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for null input instead of throwing.
     */
    protected Reader createStringReader(String string) {
        if (string == null) {
            LOGGER.error("Cannot create a StringReader with a null string");
            return null;
        }
        return new StringReader(string);
    }

    /**
     * Runtime.exec splits the string on whitespace into arguments, with no shell involved. The
     * method is protected, so a subclass can override it to supply a different process.
     */
    protected Process getProcess(String process) throws IOException {
        Process ipProcess = Runtime.getRuntime().exec(process);
        return ipProcess;
    }

    /**
     * Builds a fresh object on each call by running the static pass and then the non-static pass.
     */
    @Override
    public FTDSystemInformation getEntityObject() {
        FTDSystemInformation ftdSystemInformation = buildSystemInformationStaticData();
        return buildSystemInfoNonStaticData(ftdSystemInformation);
    }

    public Class<FTDSystemInformation> providingType() {
        return FTDSystemInformation.class;
    }

    /**
     * Hotfixes and patch history are set only when the patch history file path is configured.
     */
    private void parsePatchHistory(FTDSystemInformation ftdSystemInformation) {
        patchHistoryParser = new PatchHistoryUtils(patchHistoryFile);
        if (patchHistoryFile != null) {
            ftdSystemInformation.setHotFixes(patchHistoryParser.getHotFixes());
            ftdSystemInformation.setPatchHistory(patchHistoryParser.getPatchHistory());
        }
    }

    /**
     * Runs the show chassis detail command and scans for the first line starting with "Chassis
     * Serial Number". It keeps the trimmed text between the first colon and any second colon, e.g.
     * "Chassis Serial Number: ABC123" gives ABC123. Returns null on timeout, on error or when no
     * such line exists.
     */
    private String getChassisSerialNumber() {
        String[] cliReader = null;
        String chassisSerialNumber = null;

        try {
            cliReader = linaCommunicatorUtils.runLinaCommand(LinaCommunicatorUtils.SHOW_CHASSIS_DETAIL, TIME_OUT, 2);

            for (String line : cliReader) {
                if (line.startsWith("Chassis Serial Number")) {
                    chassisSerialNumber = line.split(":")[1].trim();
                    break;
                }
            }
        } catch (TimeoutException toe) {
            LOGGER.error("timeout getting chassis details");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chassisSerialNumber;
    }

    /**
     * Reads the FXOS version file with sudo cat through the process helper. Returns null when the
     * path is not a regular file or any step fails.
     */
    private String getFxosVersion() {
        String readModelMIO;
        String result;
        try {
            File fxosFile = new File(fxosVersionFile);

            if (fxosFile.isFile() && fxosFile.exists()) {
                readModelMIO = StringUtils.join(SUDO_CAT, fxosVersionFile);
            } else {
                return null;
            }

            ProcessResponse processResponse = processTaskHelper.executeWithTimeout(readModelMIO.split(" "), TIME_OUT,
                    false);

            result = processResponse.getResult().toString();
            // Drops the first character and the last two characters of the result's string form,
            // e.g. a 10-character string keeps characters 1 through 7.
            return result.substring(1, result.length() - 2);
        } catch (Exception e) {
            LOGGER.error("Error occurred in retrieving FxosVersion");
            e.printStackTrace();
            return null;
        }
    }

}
