/*
 * Builds two telemetry sections in the caller's map: a deviceInfo map describing the device and a
 * versions map listing software and database versions. populateObject reads the SystemInformation
 * entity and the first stored hostname, then calls buildDeviceInfo and buildVersionInfo in turn,
 * each writing one top-level key into the shared map. Licensing identifiers come from the smart
 * agent manager, and database update dates are turned from UTC text into epoch milliseconds by a
 * private helper that returns 0 on failure. Insertion-ordered maps keep the output keys in the
 * order they are put.
 */
package com.cisco.ngfw.onbox.backend.util.telemetry.populator;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryPopulator;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under this explicit bean name and used through the
 * TelemetryPopulator interface.
 */
@Component("utilDeviceInfoAndVersionsPopulator")
public class DeviceInfoAndVersionsPopulator implements TelemetryPopulator {

    /**
     * Missing licensing identifiers are logged at info level and unparsable dates at error level.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(DeviceInfoAndVersionsPopulator.class);

    /**
     * Key names written into the output; deviceInfo and versions are top-level keys of the
     * caller's map, the rest are nested inside them.
     */
    private static String DEVICE_INFO = "deviceInfo";
    private static String DEVICE_TYPE = "deviceType";
    private static String DEVICE_NAME = "deviceName";
    private static String DEVICE_MANAGER = "deviceManager";
    private static String PLATFORM_MODEL = "platformModel";
    private static String SERIAL_NUMBER = "serialNumber";
    private static String SYSTEM_UP_TIME = "systemUptime";
    private static String UDI_PRODUCT_IDENTIFIER = "udiProductIdentifier";
    private static String SMART_LICENSE_VIRTUAL_ACCOUNT_NAME = "smartLicenseVirtualAccountName";
    private static String SMART_LICENSE_PRODUCT_INSTANCE_IDENTIFIER = "smartLicenseProductInstanceIdentifier";

    private static String TYPE = "type";
    private static String VERSIONS = "versions";
    private static String VERSION = "version";
    private static String LAST_UPDATED = "lastUpdated";

    /**
     * Fixed values reported for deviceManager and deviceType whatever the stored data says.
     */
    private static String FDM = "FDM";
    private static String FTD = "FTD";

    /**
     * Values of the type field in each versions item.
     */
    private static String SNORT_RULES_DB = "SNORT_RULES_DB";
    private static String VULNERABILITY_DB = "VULNERABILITY_DB";
    private static String GEOLOCATION_DB = "GEOLOCATION_DB";
    private static String SOFTWARE = "SOFTWARE";

    private static String ITEMS = "items";

    /**
     * These fields are field-injected, so they are set only when the instance comes from the
     * Spring container.
     */
    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private SmartAgentManager smartAgentManager;

    @Override
    public void populateObject(LinkedHashMap<String, Object> jsonToFill) {
        // The hostname is optional; when none is stored, deviceName is written as null rather than
        // left out.
        SystemInformation systemInformation = systemInformationRepository.getEntity(null, new RepositoryParam());

        // No filter arguments are passed, so every stored DeviceHostname is returned; a null
        // entity collection is handled the same as an empty one by the check below.
        EntityList<DeviceHostname> deviceHostnames = configurationEntityRepository.getAll(DeviceHostname.class, null, null, null, new RepositoryParam());
        DeviceHostname deviceHostname = null;
        if (null != deviceHostnames.getEntities() && deviceHostnames.getEntities().size() > 0) {
            // Only the first hostname returned is used if there are several.
            deviceHostname = deviceHostnames.getEntities().iterator().next();
        }

        // deviceInfo is put before versions, so when neither key was already present it comes
        // first in the caller's LinkedHashMap.
        buildDeviceInfo(systemInformation, deviceHostname, jsonToFill);
        buildVersionInfo(systemInformation, jsonToFill);

    }

    public void buildDeviceInfo(SystemInformation systemInformation, DeviceHostname deviceHostname, LinkedHashMap<String, Object> jsonToFill) {

        // Key order in the result is deviceType, deviceName, deviceManager, platformModel,
        // serialNumber, systemUptime, then whichever licensing keys are present.
        LinkedHashMap<String, Object> deviceInformation = new LinkedHashMap<String, Object>();

        deviceInformation.put(DEVICE_TYPE, FTD);

        if (null != deviceHostname) {
            // Uses the stored hostname entity; systemInformation is assumed non-null by the calls
            // below.
            deviceInformation.put(DEVICE_NAME, deviceHostname.getHostname().toString());
        } else {
            // Null is stored explicitly so the deviceName key still appears in the output.
            deviceInformation.put(DEVICE_NAME, null);
        }

        deviceInformation.put(DEVICE_MANAGER, FDM);

        // These three values are copied as returned, so a null from SystemInformation is stored as
        // null rather than left out, unlike the licensing fields below.
        deviceInformation.put(PLATFORM_MODEL, systemInformation.getPlatformModel());

        deviceInformation.put(SERIAL_NUMBER, systemInformation.getSerialNumber());

        deviceInformation.put(SYSTEM_UP_TIME, systemInformation.getSystemUptime());

        // Licensing identifiers are left out of the map, not written as null, when the agent
        // returns null.
        String udi_pid = smartAgentManager.getUDIProductInstanceIdentifier();
        if (null != udi_pid) {
            deviceInformation.put(UDI_PRODUCT_IDENTIFIER, udi_pid);
        } else {
            LOGGER.info("udi_pid is null");
        }

        // Both values are fetched before either is checked, and each is handled on its own, so one
        // may be present while the other is missing.
        String pid = smartAgentManager.getProductInstanceIdentifier();
        String smartAccountName = smartAgentManager.getSmartAccountName();

        if (null != pid) {
            deviceInformation.put(SMART_LICENSE_PRODUCT_INSTANCE_IDENTIFIER, pid);
        } else {
            LOGGER.info("pid is null");
        }

        if (null != smartAccountName) {
            deviceInformation.put(SMART_LICENSE_VIRTUAL_ACCOUNT_NAME, smartAccountName);
        } else {
            LOGGER.info("smartAccountName is null");
        }

        // Replaces any deviceInfo entry already in the caller's map.
        jsonToFill.put(DEVICE_INFO, deviceInformation);
    }

    public void buildVersionInfo(SystemInformation systemInformation, LinkedHashMap<String, Object> jsonToFill) {

        // Order of entries is SOFTWARE, then rules, vulnerability and geolocation databases; each
        // database entry is added only when its version is known.
        ArrayList<LinkedHashMap> versionItems = new ArrayList<LinkedHashMap>();

        // The software entry never gets a lastUpdated key and is added even when the version is
        // null.
        LinkedHashMap<String, String> softwareVerstion = new LinkedHashMap<String, String>();
        softwareVerstion.put(TYPE, SOFTWARE);

        softwareVerstion.put(VERSION, systemInformation.getSoftwareVersion());

        versionItems.add(softwareVerstion);

        LinkedHashMap<String, Object> sruDBVerstion = new LinkedHashMap<String, Object>();

        SRUVersion sruVersion = systemInformation.getSruVersion();

        sruDBVerstion.put(TYPE, SNORT_RULES_DB);
        // Both the wrapper and its version string must be non-null; otherwise the map built so
        // far, holding only type, is dropped.
        if (null != sruVersion && null != sruVersion.getSruVersion()) {
            sruDBVerstion.put(VERSION, systemInformation.getSruVersion().getSruVersion());
            long lastUpdatedtime = convertUTCtoEpoch(sruVersion.getLastSuccessSRUDate());
            // Zero means the date was missing or could not be parsed, and is reported as a null
            // lastUpdated.
            if (0 == lastUpdatedtime) {
                sruDBVerstion.put(LAST_UPDATED, null);
            } else {
                // Once a version is known, the lastUpdated key is always present, holding either a
                // non-zero epoch value or null.
                sruDBVerstion.put(LAST_UPDATED, lastUpdatedtime);
            }
            versionItems.add(sruDBVerstion);
        }

        LinkedHashMap<String, Object> vulnerabilityDBVerstion = new LinkedHashMap<String, Object>();
        vulnerabilityDBVerstion.put(TYPE, VULNERABILITY_DB);

        VDBVersion vdbVersion = systemInformation.getVdbVersion();

        // Same rule as the rules database: the entry is included only when the current version is
        // non-null.
        if (null != vdbVersion && null != vdbVersion.getVdbCurrentVersion()) {
            vulnerabilityDBVerstion.put(VERSION, vdbVersion.getVdbCurrentVersion());
            long lastUpdatedtime = convertUTCtoEpoch(systemInformation.getVdbVersion().getLastSuccessVDBDate());
            if (0 == lastUpdatedtime) {
                vulnerabilityDBVerstion.put(LAST_UPDATED, null);
            } else {
                vulnerabilityDBVerstion.put(LAST_UPDATED, lastUpdatedtime);
            }
            versionItems.add(vulnerabilityDBVerstion);
        }

        LinkedHashMap<String, Object> GeoLocationDBVerstion = new LinkedHashMap<String, Object>();
        GeoLocationDBVerstion.put(TYPE, GEOLOCATION_DB);
        GeolocationVersion geolocationVersion = systemInformation.getGeolocationVersion();

        // Last of the optional entries, so when all three are known the list holds four items in a
        // fixed order.
        if (null != geolocationVersion && null != geolocationVersion.getGeolocationDbVersion()) {
            GeoLocationDBVerstion.put(VERSION, geolocationVersion.getGeolocationDbVersion());
            long lastUpdatedtime = convertUTCtoEpoch(geolocationVersion.getLastSuccessGeolocationDate());
            if (0 == lastUpdatedtime) {
                GeoLocationDBVerstion.put(LAST_UPDATED, null);
            } else {
                GeoLocationDBVerstion.put(LAST_UPDATED, lastUpdatedtime);
            }
            versionItems.add(GeoLocationDBVerstion);
        }

        // Output shape is {"versions": {"items": [...]}}.
        LinkedHashMap<String, ArrayList> versionMap = new LinkedHashMap<String, ArrayList>();
        // The list holds one to four items, with SOFTWARE always first.
        versionMap.put(ITEMS, versionItems);
        // Overwrites any versions entry already in the caller's map.
        jsonToFill.put(VERSIONS, versionMap);
    }

    /**
     * Returns milliseconds since the epoch, or 0 when the input is null or unparsable; for example
     * "2020-01-01 00:00:00Z" gives 1577836800000.
     */
    private long convertUTCtoEpoch(String lastUpdateDate) {

        // A null date short-circuits to 0 without building a formatter.
        if (null == lastUpdateDate) {
            return 0;
        }
        // The X pattern expects an ISO offset such as Z or +05; a string without one fails to
        // parse. A new formatter is built on each call because SimpleDateFormat is not
        // thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date datenew = null;
        try {
            // The formatter is lenient by default, so out-of-range fields roll over: "2020-13-01
            // 00:00:00Z" parses as 2021-01-01. Text after a complete date is ignored, while text
            // that does not start with a date throws.
            datenew = df.parse(lastUpdateDate);
        } catch (ParseException e) {
            LOGGER.error("Unable to convert " + lastUpdateDate + "to epoch format");
            // Returning 0 here makes each caller report a null lastUpdated instead of failing the
            // whole telemetry build.
            return 0;
        }
        // getTime gives milliseconds since 1970-01-01T00:00Z; an instant exactly at the epoch also
        // yields 0 and is then reported as null by callers.
        long epoch = datenew.getTime();
        return epoch;
    }

}
