/*
 * Builds two telemetry sections, device identity and component versions, and appends them to an
 * SSE message builder. populateObject reads the system information, the hostname list and the
 * current snort version, all with one internal repository parameter, then passes them to
 * buildDeviceInfo and buildVersionInfo in that order. Both builders fill insertion-ordered maps,
 * so keys come out in the order they are put. getSystemInformationByType throws when a required
 * sub-record is missing, which stops the whole populate before either section is appended.
 * Database timestamps go through convertUTCtoEpoch, where 0 means "unknown" and becomes a null
 * lastUpdated.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeviceInfoAndVersionsPopulator implements TelemetryPopulator {

    /**
     * Logs go to a shared named logger rather than one named after this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Key names written into the appended maps; renaming one changes the field name in the emitted
     * payload.
     */
    private static final String DEVICE_INFO = "deviceInfo";
    private static final String DEVICE_TYPE = "deviceType";
    private static final String DEVICE_NAME = "deviceName";
    private static final String DEVICE_MANAGER = "deviceManager";
    private static final String PLATFORM_MODEL = "platformModel";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String SYSTEM_UP_TIME = "systemUptime";
    private static final String HOTFIXES = "hotfixes";
    private static final String PATCH_HISTORY = "patchHistory";
    private static final String UDI_PRODUCT_IDENTIFIER = "udiProductIdentifier";
    private static final String SMART_LICENSE_VIRTUAL_ACCOUNT_NAME = "smartLicenseVirtualAccountName";
    private static final String SMART_LICENSE_PRODUCT_INSTANCE_IDENTIFIER = "smartLicenseProductInstanceIdentifier";
    private static final String TYPE = "type";
    private static final String VERSIONS = "versions";
    private static final String VERSION = "version";
    private static final String LAST_UPDATED = "lastUpdated";

    /**
     * Fixed values for device type and manager, and the type tags of the version items.
     */
    private static final String FDM = "FDM";
    private static final String FTD = "FTD";
    private static final String SNORT_RULES_DB = "SNORT_RULES_DB";
    private static final String VULNERABILITY_DB = "VULNERABILITY_DB";
    private static final String GEOLOCATION_DB = "GEOLOCATION_DB";
    private static final String SOFTWARE = "SOFTWARE";
    private static final String SNORT = "SNORT";
    private static final String ITEMS = "items";

    @Autowired
    private SystemInformationRepository systemInformationRepository;
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    private SmartAgentManager smartAgentManager;
    @Autowired
    private SnortRepository snortRepository;

    @Override
    public void populateObject(final SseMessage.Builder messageBuilder) {
        // The same internal parameter is reused for all three repository reads below.
        final RepositoryParam param = RepositoryParam.internal();
        final SystemInformation systemInformation = systemInformationRepository.getEntity("default", param);
        EntityList<DeviceHostname> deviceHostnames = configurationEntityRepository.getAll(DeviceHostname.class, null, null, null, param);
        DeviceHostname deviceHostname = null;
        // Only the first hostname entity is used; a null or empty list leaves deviceHostname null,
        // which later becomes an explicit null deviceName.
        if (null != deviceHostnames.getEntities() && deviceHostnames.getEntities().size() > 0) {
            deviceHostname = deviceHostnames.getEntities().iterator().next();
        }
        String snortVersion = snortRepository.getCurrentSnortVersion(param);
        // Device info is appended before versions; if buildDeviceInfo throws, the versions section
        // is never built.
        buildDeviceInfo(systemInformation, deviceHostname, messageBuilder);
        buildVersionInfo(systemInformation, snortVersion, messageBuilder);
    }

    private void buildDeviceInfo(SystemInformation systemInformation, DeviceHostname deviceHostname, final SseMessage.Builder telemetryBuilder) {

        // A LinkedHashMap keeps the put order, so deviceType, deviceName, deviceManager and the
        // platform fields stay in this sequence.
        final Map<String, Object> deviceInformation = new LinkedHashMap<>();
        deviceInformation.put(DEVICE_TYPE, FTD);
        // The deviceName key is always present, holding null when no hostname exists.
        if (null != deviceHostname) {
            deviceInformation.put(DEVICE_NAME, deviceHostname.getHostname());
        } else {
            deviceInformation.put(DEVICE_NAME, null);
        }
        deviceInformation.put(DEVICE_MANAGER, FDM);
        // Throws ApplicationException when no FTDSystemInformation is present, so nothing is
        // appended for this message.
        final FTDSystemInformation ftdSystemInformation = getSystemInformationByType(systemInformation, FTDSystemInformation.class);
        deviceInformation.put(PLATFORM_MODEL, ftdSystemInformation.getPlatformModel());
        final SerialNumber serial = getSystemInformationByType(systemInformation, SerialNumber.class);
        deviceInformation.put(SERIAL_NUMBER, serial.getSerial());
        deviceInformation.put(SYSTEM_UP_TIME, ftdSystemInformation.getSystemUptime());
        deviceInformation.put(HOTFIXES, ftdSystemInformation.getHotFixes());
        deviceInformation.put(PATCH_HISTORY, ftdSystemInformation.getPatchHistory());
        // The licensing fields are optional: each is added only when its getter returns non-null.
        // An NGFWApplicationException from getting the delegate or from any getter is logged,
        // fields already added stay, and deviceInfo is still appended.
        try {
            SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
            Optional.ofNullable(smartAgentDelegate.getUDIProductInstanceIdentifier()).ifPresent(udiPid ->
                    deviceInformation.put(UDI_PRODUCT_IDENTIFIER, udiPid));
            Optional.ofNullable(smartAgentDelegate.getProductInstanceIdentifier()).ifPresent(pid ->
                    deviceInformation.put(SMART_LICENSE_PRODUCT_INSTANCE_IDENTIFIER, pid));
            Optional.ofNullable(smartAgentDelegate.getSmartAccountName()).ifPresent(smartAccountName ->
                    deviceInformation.put(SMART_LICENSE_VIRTUAL_ACCOUNT_NAME, smartAccountName));
        } catch (NGFWApplicationException e) {
            // The same message is logged whatever call inside the try raised the exception.
            LOGGER.error("Smart Agent is not initialized.");
        }
        telemetryBuilder.append(DEVICE_INFO, deviceInformation);
    }

    private static void buildVersionInfo(SystemInformation systemInformation, String snortVersion, final SseMessage.Builder telemetryBuilder) {
        // Items appear in a fixed order: SOFTWARE, SNORT, then each database entry that has a
        // known version.
        final ArrayList<Map> versionItems = new ArrayList<Map>();
        final Map<String, String> softwareVersion = new LinkedHashMap<>();
        softwareVersion.put(TYPE, SOFTWARE);

        // Looked up again rather than shared with buildDeviceInfo; a missing record throws here
        // before anything is appended.
        final FTDSystemInformation ftdSystemInformation = getSystemInformationByType(systemInformation, FTDSystemInformation.class);
        softwareVersion.put(VERSION, ftdSystemInformation.getSoftwareVersion());
        versionItems.add(softwareVersion);

        Map<String, String> snortVersionMap = new LinkedHashMap<>();
        snortVersionMap.put(TYPE, SNORT);
        // The SNORT entry is always added, whatever value the repository returned.
        snortVersionMap.put(VERSION, snortVersion);
        versionItems.add(snortVersionMap);

        // Database entries are only added when a version is known; a missing or unparsable date is sent as null
        final Map<String, Object> sruDBVerstion = new LinkedHashMap<>();
        // TYPE is put up front, but the map only reaches versionItems inside the lambda, so a
        // database with no record or a null version leaves no item at all.
        sruDBVerstion.put(TYPE, SNORT_RULES_DB);
        // The version is converted with toString, so a numeric version is sent as a string.
        systemInformation.ofType(SRUVersion.class).ifPresent(sruVersion -> Optional.ofNullable(sruVersion.getSruVersion())
                .map(Object::toString)
                .ifPresent(version -> {
                    sruDBVerstion.put(VERSION, version);
                    final long lastUpdatedtime = convertUTCtoEpoch(sruVersion.getLastSuccessSRUDate());
                    // Zero is the sentinel for a null or unparsable date; a date exactly at the
                    // epoch would also map to null.
                    if (0 == lastUpdatedtime) {
                        sruDBVerstion.put(LAST_UPDATED, null);
                    } else {
                        sruDBVerstion.put(LAST_UPDATED, lastUpdatedtime);
                    }
                    versionItems.add(sruDBVerstion);
                })
        );

        final Map<String, Object> vulnerabilityDBVerstion = new LinkedHashMap<>();
        vulnerabilityDBVerstion.put(TYPE, VULNERABILITY_DB);
        // Same rules as the rules database: entry added only when a VDBVersion with a non-null
        // version exists.
        systemInformation.ofType(VDBVersion.class).ifPresent(vdbVersion -> Optional.ofNullable(vdbVersion.getVdbCurrentVersion())
                .map(Object::toString)
                .ifPresent(version -> {
                    vulnerabilityDBVerstion.put(VERSION, version);
                    final long lastUpdatedtime = convertUTCtoEpoch(vdbVersion.getLastSuccessVDBDate());
                    if (0 == lastUpdatedtime) {
                        vulnerabilityDBVerstion.put(LAST_UPDATED, null);
                    } else {
                        vulnerabilityDBVerstion.put(LAST_UPDATED, lastUpdatedtime);
                    }
                    versionItems.add(vulnerabilityDBVerstion);
                })
        );

        Map<String, Object> geoLocationDBVersion = new LinkedHashMap<>();
        geoLocationDBVersion.put(TYPE, GEOLOCATION_DB);
        // Same rules again for the geolocation database.
        systemInformation.ofType(GeolocationVersion.class).ifPresent(geolocationVersion -> Optional.ofNullable(geolocationVersion.getGeolocationDbVersion())
                .map(Object::toString)
                .ifPresent(version -> {
                    geoLocationDBVersion.put(VERSION, version);
                    final long lastUpdatedtime = convertUTCtoEpoch(geolocationVersion.getLastSuccessGeolocationDate());
                    if (0 == lastUpdatedtime) {
                        geoLocationDBVersion.put(LAST_UPDATED, null);
                    } else {
                        geoLocationDBVersion.put(LAST_UPDATED, lastUpdatedtime);
                    }
                    versionItems.add(geoLocationDBVersion);
                })
        );

        Map<String, ArrayList> versionMap = new LinkedHashMap<>();
        // The list is wrapped under "items" so the versions section is an object rather than a
        // bare array.
        versionMap.put(ITEMS, versionItems);
        telemetryBuilder.append(VERSIONS, versionMap);
    }

    /**
     * Returns milliseconds since the epoch for a string of the form date, space, time, then a zone
     * offset such as "Z" or "+0100", as the X pattern letter expects. Null input and parse
     * failures both return 0, which callers read as "no date".
     */
    private static long convertUTCtoEpoch(final String lastUpdateDate) {
        if (null == lastUpdateDate) {
            return 0;
        }

        // A new SimpleDateFormat per call avoids sharing one across threads, since that class
        // keeps mutable parse state.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date datenew;
        try {
            // DateFormat.parse(String) reads from the start and ignores trailing text after a
            // successful match.
            datenew = df.parse(lastUpdateDate);
        } catch (ParseException e) {
            LOGGER.error("Unable to convert " + lastUpdateDate + " to epoch format");
            return 0;
        }

        return datenew.getTime();
    }

    /**
     * Returns the sub-record of the given class from the system information; when absent it logs
     * the simple class name and throws an ApplicationException carrying a message key, not free
     * text.
     */
    private static <T extends IdEntity> T getSystemInformationByType(SystemInformation systemInformation, Class<T> tClass) {
        return systemInformation.ofType(tClass).orElseThrow(() -> {
            LOGGER.error("Error in getting System Information object of type " + tClass.getSimpleName());
            return new ApplicationException("GENERAL.unknownError");
        });
    }
}
