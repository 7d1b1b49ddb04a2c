/*
 * Assembles a SystemInformation snapshot of the appliance from several sources: key=value lines in
 * the conf file, version entities fetched from other repositories with up to five attempts each,
 * the address output of an external command run on the management interface, the serial-number
 * repository and an uptime file. The conf-file part is read once and kept in the systemInformation
 * field. Every later build reuses that object and overwrites its version, address, time, feed,
 * serial and uptime fields in place. The three-argument getEntity returns the cached object and
 * rebuilds only when asked to or when a version field is still null, and create requests are
 * rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.utils.IOUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;

public class SystemInformationRepository extends OperationalEntityRepository<SystemInformation> {

    /**
     * Command whose output lines are matched by the IPV4/IPV6 patterns; the management interface
     * name is appended as its last argument.
     */
    @Value("${ipCommand}")
    public String ipCommand;

    /**
     * Path of the key=value conf file read by getSystemInformation, read only on the first build.
     */
    @Value("${confFile.location}")
    public String imsConfFile;

    @Value("${vdbConfFile.location}")
    public String vdbFile;

    @Value("${runningConfigCommand}")
    public String showRunningConfig;

    /**
     * Path of a file whose first space-separated token is the uptime in seconds, possibly
     * fractional, as parsed in addSystemUptime.
     */
    @Value("${uptimeFile}")
    public String UptimeFile;

    // Patterns to extract values from the result of ip command:
    protected static final Pattern IPV4_PATTERN = Pattern.compile("[ \t]*inet[ \t]+addr:[ \t]*([0-9.]+).*");
    /**
     * Group 1 keeps the prefix length too, since '/' is in the character class, e.g. "inet6 addr:
     * fe80::1/64 Scope:Link" yields fe80::1/64.
     */
    protected static final Pattern IPV6_PATTERN_LINK_LOCAL = Pattern.compile("[ \t]*inet6[ \t]+addr:[ \t]*([a-z0-9:/]+).*Scope:Link.*");
    protected static final Pattern IPV6_PATTERN_GLOBAL = Pattern.compile("[ \t]*inet6[ \t]+addr:[ \t]*([a-z0-9:/]+).*Scope:Global.*");

    // Patterns to extract values from the contents of the IMS conf file:
    public static final Pattern APPLIANCE_UUID_PATTERN = Pattern.compile("APPLIANCE_UUID=(.*)");
    public static final Pattern MODELID_PATTERN = Pattern.compile("MODELID=(.*)");
    public static final Pattern MODELNUMBER_PATTERN = Pattern.compile("MODELNUMBER=(.*)");
    /**
     * Only the text between the quotes is captured, e.g. MODEL="X" gives X; the quote right after
     * '=' also keeps MODELID= and MODELNUMBER= lines from matching.
     */
    public static final Pattern MODEL_PATTERN = Pattern.compile("MODEL=\"(.*)\"");
    public static final Pattern SWVERSION_PATTERN = Pattern.compile("SWVERSION=(.*)");
    public static final Pattern SWBUILD_PATTERN = Pattern.compile("SWBUILD=(.*)");
    public static final Pattern MGMT_INTERFACE_PATTERN = Pattern.compile("MANAGEMENT=(.*)");

    protected static final Pattern VDB_PATTERN = Pattern.compile("CURRENT_VERSION=(.*)");

    private static Logger LOGGER = LoggerFactory.getLogger(SystemInformationRepository.class);
    /**
     * Cached result shared by every call on this instance; getEntity hands out this same object,
     * so later builds change objects that callers already hold.
     */
    private SystemInformation systemInformation;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    DatabaseInfoRepository databaseInfoRepository;

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Autowired
    PlatformTransactionManager txManager;

    @Override
    public SystemInformation getEntity(String uuid, RepositoryParam<?> param) {
        // Rebuilds on every call, re-running the version lookups, the external command and the
        // file reads.
        buildSystemInformation();
        return systemInformation;
    }

    /**
     * Returns the cached object unless refresh is true or any of the four version fields is still
     * null, which is the case before the first build or after a lookup gave up following five
     * attempts. DatabaseInfo is not checked, so a null there does not trigger a rebuild.
     */
    public SystemInformation getEntity(String uuid, RepositoryParam<?> param, boolean refresh) {
        if (refresh) {
            return getEntity(uuid, param);
        } else if ((null == systemInformation) || (null == systemInformation.getSnortVersion())
                || (null == systemInformation.getSruVersion()) || (null == systemInformation.getVdbVersion())
                || (null == systemInformation.getGeolocationVersion())) {
            LOGGER.info("Refreshing SystemInformation: " + systemInformation);
            return getEntity(uuid, param);
        } else {
            return systemInformation;
        }
    }

    @Override
    public SystemInformation createEntity(@NotNull Class<SystemInformation> entityClass, @NotNull SystemInformation nwObject,
            @NotNull RepositoryParam param) {
        // System information is only read through this repository, so any create attempt is logged
        // and fails.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * Gets the system information
     *
     * @param imsConfFile, - location of the file containing the system information
     * @return SystemInformation object containing portions of the system information (fields stay unset if the file
     * cannot be read)
     */
    public static final SystemInformation getSystemInformation(String imsConfFile) {
        // Static and independent of the cache, so each call builds a fresh object from the file.
        SystemInformation systemInformation = new SystemInformation();

        // Get these values from the IMS_CONF file:
        Pattern[] imsConfPatterns = { MODEL_PATTERN, SWVERSION_PATTERN, MODELID_PATTERN, MODELNUMBER_PATTERN, APPLIANCE_UUID_PATTERN,
                SWBUILD_PATTERN, MGMT_INTERFACE_PATTERN };
        // readText returns group 1 of each pattern in pattern order, so index 0 is MODEL, 1
        // SWVERSION, 2 MODELID, 3 MODELNUMBER, 4 APPLIANCE_UUID, 5 SWBUILD and 6 MANAGEMENT;
        // reordering either array shifts every setter below.
        int[] imsConfGroupNumbers = { 1, 1, 1, 1, 1, 1, 1 };

        try {
            String[] valuesFromIMSConf = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(imsConfFile, true), imsConfPatterns, imsConfGroupNumbers);
            systemInformation.setPlatformModel(valuesFromIMSConf[0]);
            // Joins version and build, e.g. SWVERSION=6.2.0 and SWBUILD=200 give 6.2.0-200.
            systemInformation.setSoftwareVersion(valuesFromIMSConf[1] + "-" + valuesFromIMSConf[5]);
            systemInformation.setModelId(valuesFromIMSConf[2]);
            systemInformation.setModelNumber(valuesFromIMSConf[3]);
            systemInformation.setApplianceUuid(valuesFromIMSConf[4]);
            systemInformation.setManagementInterfaceName(valuesFromIMSConf[6]);
        } catch (Exception ex) {
            // Any failure, including a missing file, is only logged; setters not yet reached leave
            // their fields unset.
            LOGGER.error("Error reading info from: [" + imsConfFile + "] " + ex.getMessage());
        }
        return systemInformation;
    }

    protected SystemInformation buildSystemInformation() {
        // The conf file is read only on the first build; later builds keep its values even if the
        // file changes.
        if (systemInformation == null) {
            systemInformation = getSystemInformation(imsConfFile);
        }

        // One internal parameter (not from a client, user name system-user) is shared by the five
        // lookups below.
        RepositoryParam param = new RepositoryParam<>().fromClientRequest(false).userName("system-user");
        // Each lookup may return null after five failed attempts; the field is then set to null,
        // which makes the next three-argument getEntity rebuild.
        systemInformation.setSruVersion(getSRUVersion(param));
        systemInformation.setVdbVersion(getVDBVersion(param));
        systemInformation.setSnortVersion(getSnortVersion(param));
        systemInformation.setGeolocationVersion(getGeolocationVersion(param));
        systemInformation.setDatabaseInfo(getDatabaseInfo(param));

        // Get these values from the output of the IP command:
        Pattern[] ipPatterns = { IPV4_PATTERN, IPV6_PATTERN_LINK_LOCAL, IPV6_PATTERN_GLOBAL };
        int[] ipGroupNumbers = { 1, 1, 1 };
        // Depends on the conf-file step above: the interface name read there becomes the command's
        // last argument.
        String mgmtIntName = systemInformation.getManagementInterfaceName();
        String[] ipValues = NGFWFileUtils.readText(createInputStreamReader(ipCommand + " " + mgmtIntName), ipPatterns,
                ipGroupNumbers);

        systemInformation.setIpv4(ipValues[0]);
        // A global-scope IPv6 address wins; the link-local one is used only when no global line
        // matched.
        systemInformation.setIpv6(ipValues[2] == null ? ipValues[1] : ipValues[2]);

        DateTime dt = DateTime.now();
        // Wall-clock time of this build in epoch milliseconds.
        systemInformation.setCurrentTime(dt.getMillis());

        addSecurityIntelligenceFeedsInfo();

        String serialNumber = serialNumberRepository.getSerialNumber();
        systemInformation.setSerialNumber(serialNumber);

        addSystemUptime();

        return systemInformation;
    }

    private DatabaseInfo getDatabaseInfo(RepositoryParam param) {
        // Makes up to five attempts to fetch the record with the fixed uuid and returns the first
        // result, even a null one. Any ApplicationException leads to another attempt, but only
        // lock errors are logged, and after the fifth failure null is returned. Other exception
        // types propagate to buildSystemInformation.
        int i, maxRetries = 5;
        for (i = 0; i < maxRetries; i++) {
            try {
                DatabaseInfo databaseInfo = databaseInfoRepository
                        .getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
                return databaseInfo;
            } catch (ApplicationException ae) {
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock")) {
                    // Logs "retrying" on attempts one to four (i < 4) and "Skipping" on the fifth.
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        return null;
    }

    private GeolocationVersion getGeolocationVersion(RepositoryParam param) {
        // Unlike getDatabaseInfo, a null result also counts as a failed attempt, so five nulls in
        // a row end in null.
        int i, maxRetries = 5;
        for (i = 0; i < maxRetries; i++) {
            try {
                GeolocationVersion geolocationVersion = configurationEntityRepository
                        .getObjectByUuid(GeolocationVersion.class, "e2822936-b3ff-11e5-b2b0-75809939b187", param);
                if (geolocationVersion != null) {
                    return geolocationVersion;
                }
            } catch (ApplicationException ae) {
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        return null;
    }

    private SnortVersion getSnortVersion(RepositoryParam param) {
        // Same five-attempt loop as getGeolocationVersion, differing only in entity class and
        // fixed uuid.
        int i, maxRetries = 5;
        for (i = 0; i < maxRetries; i++) {
            try {
                SnortVersion snortVersion = configurationEntityRepository
                        .getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", param);
                if (snortVersion != null) {
                    return snortVersion;
                }
            } catch (ApplicationException ae) {
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        return null;
    }

    private VDBVersion getVDBVersion(RepositoryParam param) {
        // Same five-attempt loop as getGeolocationVersion, differing only in entity class and
        // fixed uuid.
        int i, maxRetries = 5;
        for (i = 0; i < maxRetries; i++) {
            try {
                VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", param);
                if (vdbVersion != null) {
                    return vdbVersion;
                }
            } catch (ApplicationException ae) {
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        return null;
    }

    private SRUVersion getSRUVersion(RepositoryParam param) {
        // Same five-attempt loop as getGeolocationVersion, differing only in entity class and
        // fixed uuid.
        int i, maxRetries = 5;
        for (i = 0; i < maxRetries; i++) {
            try {
                SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", param);
                if (sruVersion != null) {
                    return sruVersion;
                }
            } catch (ApplicationException ae) {
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        return null;
    }

    private void addSecurityIntelligenceFeedsInfo() {
        // Fetches every feeds-info entity with no filters; if none exist, the field keeps the
        // value from an earlier build, or stays unset on the first build.
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityRepository.getAll(SecurityIntelligenceFeedsInfo.class, null,
                null, null, new RepositoryParam<>());
        if ((null != siLastUpdateList) && (0 < siLastUpdateList.getCount())) {
            LOGGER.info("Updating the Security Intelligence Feeds Info Object to System Information.");
            // Only the first entity in the returned collection is used.
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = siLastUpdateList.getEntities().iterator().next();
            systemInformation.setSecurityIntelligenceFeedsInfo(securityIntelligenceFeedsInfo);
        }
    }

    /**
     * Get the system up time in milliseconds and add to systemInformation
     */
    private void addSystemUptime() {
        String fileContents = IOUtils.readSystemFileAsString(UptimeFile);
        // The first space-separated token is seconds since boot, e.g. "12345.67 54321.00" gives
        // 12345.67.
        String uptimeInSeconds = fileContents.split(" ")[0].trim();
        long upTimeMilliseconds = (long) (Double.parseDouble(uptimeInSeconds) * 1000);
        // Stores the boot timestamp, not a duration: with now = 1,000,000,000,000 ms and 12345.67
        // s, 12,345,670 ms is subtracted to give 999,987,654,330. The cast truncates any
        // sub-millisecond part, and a non-numeric token throws NumberFormatException.
        Long lastRestartTimeStamp = System.currentTimeMillis() - upTimeMilliseconds;
        systemInformation.setSystemUptime(lastRestartTimeStamp);
    }

    // Utility Methods

    /**
     * Generate an InputStreamReader for reading the output of an external process The calling method is responsible
     * for closing the process inputStream
     *
     * @param process: command to run
     * @return InputStreamReader or null if fails
     */
    protected Reader createInputStreamReader(String process) {
        // Returns null for a null command and when starting the process throws IOException.
        if (process == null) {
            LOGGER.error("Cannot create an InputStreamReader for a null process");
            return null;
        }
        try {
            // Only standard output is wrapped, decoded with the platform default charset; the
            // process and its stream stay open for the caller.
            return new InputStreamReader(getProcess(process).getInputStream());
        } catch (IOException e) {
            MessageData messageData = new MessageData("VAL.sysInfoIOException");
            LOGGER.error(messageData.getMessage(), e.getMessage());
            return null;
        }
    }

    /**
     * Generate an StringReader for the specified string
     *
     * @return StringReader or null if fails
     */
    protected Reader createStringReader(String string) {
        if (string == null) {
            LOGGER.error("Cannot create a StringReader with a null string");
            return null;
        }
        return new StringReader(string);
    }

    /**
     * Start a process running the specified command
     */
    protected Process getProcess(String process) throws IOException {
        // Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
        // pipes or quoting in the configured command are not interpreted.
        java.lang.Process ipProcess = Runtime.getRuntime().exec(process);
        return ipProcess;
    }

}
