/*
 * Chooses the Spring profiles for this process at startup and stores them in the system properties
 * "spring.profiles.active", "application.profile" and "application.hwprofile". In production the
 * hardware profile comes from the model number and model id read out of the conf file. In other
 * modes it comes from the "hw.modelNumber" system property. Several public getters read further
 * values from the same conf file. Each getter finds its value by a fixed index into the array that
 * readValuesFromConfFile returns, so the pattern order in that method must stay in step with every
 * index used here.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringProfilesUtil {

    private final static String PROD_CONF_FILE_LOCATION = "/etc/sf/ims.conf";

    private static Logger LOGGER = LoggerFactory.getLogger(SpringProfilesUtil.class);

    private static final Pattern APPLIANCE_UUID_PATTERN = Pattern.compile("APPLIANCE_UUID=(.*)");
    private static final Pattern MODELID_PATTERN = Pattern.compile("MODELID=(.*)");
    private static final Pattern MODELNUMBER_PATTERN = Pattern.compile("MODELNUMBER=(.*)");
    /**
     * Unlike the other patterns, this one captures only the text between the double quotes.
     */
    private static final Pattern MODEL_PATTERN = Pattern.compile("MODEL=\"(.*)\"");

    private static final Pattern SWVERSION_PATTERN = Pattern.compile("SWVERSION=(.*)");
    private static final Pattern SWBUILD_PATTERN = Pattern.compile("SWBUILD=(.*)");
    private static final Pattern MGMT_INTERFACE_PATTERN = Pattern.compile("MANAGEMENT=(.*)");
    private static final Pattern SUPPORT_URL_PATTERN = Pattern.compile("SUPPORT_URL=(.*)");
    private static final Pattern PRIMARY_NTP_SERVER = Pattern.compile("DEFAULT_PRIMARY_NTP_SERVER=(.*)");
    private static final Pattern SECONDARY_NTP_SERVER = Pattern.compile("DEFAULT_SECONDARY_NTP_SERVER=(.*)");
    private static final Pattern TERTIARY_NTP_SERVER = Pattern.compile("DEFAULT_TERTIARY_NTP_SERVER=(.*)");
    private static final Pattern SMART_LICENSE_URL = Pattern.compile("SMART_LICENSE_URL=(.*)");
    private static final Pattern CONNECT_TEST_SITE = Pattern.compile("CONNECT_TEST_SITE=(.*)");
    private static final Pattern LOCAL_AUTHORITY = Pattern.compile("LOCAL_AUTHORITY=(.*)");

    private final static String DEFAULT_HW_PROFILE = "default-platform";
    private final static String DEFAULT_APPLICATION_PROFILE = "dev";
    /**
     * This list is what the system properties hold after setDefaultActiveProfiles has run.
     */
    private final static String DEFAULT_ACTIVE_PROFILES = "dev, db, default-platform, lite";

    /**
     * Overwrites all three properties, whatever values they held before.
     */
    public static void setDefaultActiveProfiles() {
        LOGGER.debug("Setting default active profiles : " + DEFAULT_ACTIVE_PROFILES);
        System.setProperty("application.hwprofile", DEFAULT_HW_PROFILE);
        System.setProperty("spring.profiles.active", DEFAULT_ACTIVE_PROFILES);
        System.setProperty("application.profile", DEFAULT_APPLICATION_PROFILE);
        LOGGER.debug("Default Active profiles set:  " + System.getProperty("spring.profiles.active"));
    }

    public static void setActiveProfiles() throws NGFWApplicationException {
        String initSpringProfileActive = System.getProperty("spring.profiles.active");
        String applicationProfile = System.getProperty("application.profile");

        // This is a substring test on the whole launch value, so any entry containing
        // "server-mode" keeps ", server-mode" at the end of the new profile list.
        String serverModeProfile = (null != initSpringProfileActive && initSpringProfileActive.contains("server-mode")) ? ", server-mode" : "";

        LOGGER.debug("Setting active profiles for " + applicationProfile);

        // The production branch has no catch, so an unsupported or missing model number from the
        // conf file makes this method throw.
        if ("production".equals(applicationProfile)) {
            final String modelNumber = getModelNumberFromConfFile();
            final String modelId = getModelIdFromConfFile();
            final String hardwareProfile = getHardwareProfile(modelNumber, modelId);
            System.setProperty("application.hwprofile", hardwareProfile);
            System.setProperty("spring.profiles.active", "production, " + hardwareProfile + serverModeProfile);
            System.setProperty("application.profile", "production");
        } else {
            try {
                final String modelNumber = System.getProperty("hw.modelNumber");
                // The fixed model id "K" never matches A to D. So model number "75" gives
                // "default-platform" here, and "77" or "78" give "ssp-platform".
                final String hardwareProfile = getHardwareProfile(modelNumber, "K");
                System.setProperty("application.hwprofile", hardwareProfile);
                // Matches "cloudmgr" as any one entry of the comma-separated launch value, so
                // "cloudmgr, server-mode" also selects the cloud manager branch.
                if (null != initSpringProfileActive && Arrays.asList(initSpringProfileActive.trim().split("\\s*,\\s*")).contains("cloudmgr")) {
                    System.setProperty("spring.profiles.active", "cloudmgr, db, " + hardwareProfile + serverModeProfile);
                    System.setProperty("application.profile", "cloudmgr");
                } else {
                    System.setProperty("spring.profiles.active", "dev, db, " + hardwareProfile + serverModeProfile);
                    System.setProperty("application.profile", "dev");
                }
            } catch (NGFWApplicationException e) {
                LOGGER.error("Couldnt calculate runtime profile from vmargs. error: " + e);
                LOGGER.info("Setting default profiles.");
                setDefaultActiveProfiles();
            }
        }
        LOGGER.info("Spring active profiles set to :" + System.getProperty("spring.profiles.active"));
    }

    private static String getHardwareProfile(String modelNumber, String modelId) throws NGFWApplicationException {
        // Only null or "" are rejected here. A whitespace-only value trims to "", reaches the
        // default case and throws the "not supported" exception instead.
        if (null == modelNumber || (null != modelNumber && StringUtils.isEmpty(modelNumber))) {
            throw new NGFWApplicationException(new ApplicationException("VAL.genericException", "Model Number cannot be null/empty"));
        }

        switch (modelNumber.trim()) {
            case "75":
                // The modelId must equal a single letter A, B, C or D in full. For example, "B"
                // gives "default-platform, virtual-platform", while "AB" gives "default-platform"
                // alone.
                if (modelId.matches("(A|B|C|D)")) {
                    return DEFAULT_HW_PROFILE + ", virtual-platform";
                } else {
                    return DEFAULT_HW_PROFILE;
                }
            case "77":
            case "78":
                return "ssp-platform";
            default:
                throw new NGFWApplicationException(new ApplicationException(
                        "VAL.genericException",
                        "The current platform with modelNumber: " + modelNumber + " is not supported"));
        }
    }

    private static String getModelNumberFromConfFile() {

        final String[] valuesFromIMSConf = readValuesFromConfFile();

        // Index 3 is the MODELNUMBER_PATTERN entry in readValuesFromConfFile. Every getter here
        // reads the file again rather than sharing a cached result.
        return valuesFromIMSConf[3];
    }

    private static String getModelIdFromConfFile() {

        String[] valuesFromIMSConf = readValuesFromConfFile();

        // Index 2 is the MODELID_PATTERN entry.
        return valuesFromIMSConf[2];
    }

    public static String getSupportUrlFromConfFile(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 7 is SUPPORT_URL_PATTERN.
        return valuesFromIMSConf[7];
    }

    public static String getDefaultPrimaryNTPServerFromConfFile(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 8 is PRIMARY_NTP_SERVER.
        return valuesFromIMSConf[8];
    }

    public static String getDefaultSecondaryNTPServerConfFile(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 9 is SECONDARY_NTP_SERVER.
        return valuesFromIMSConf[9];
    }

    public static String getDefaultTertiaryNTPServerFromConfFile(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 10 is TERTIARY_NTP_SERVER.
        return valuesFromIMSConf[10];
    }

    public static String getSmartLicenseUrl(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 11 is SMART_LICENSE_URL.
        return valuesFromIMSConf[11];
    }

    public static String getConnectTestSite(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 12 is CONNECT_TEST_SITE.
        return valuesFromIMSConf[12];
    }

    public static String getLocalAuthority(){
        String[] valuesFromIMSConf = readValuesFromConfFile();
        // Index 13 is LOCAL_AUTHORITY, the last of the 14 patterns.
        return valuesFromIMSConf[13];
    }

    private static String[] readValuesFromConfFile(){
        // The position of each pattern fixes the slot its value takes in the returned array.
        // Inserting or reordering a pattern shifts the index every getter relies on.
        Pattern[] imsConfPatterns = {MODEL_PATTERN, SWVERSION_PATTERN, MODELID_PATTERN, MODELNUMBER_PATTERN, APPLIANCE_UUID_PATTERN,
                SWBUILD_PATTERN, MGMT_INTERFACE_PATTERN, SUPPORT_URL_PATTERN, PRIMARY_NTP_SERVER, SECONDARY_NTP_SERVER, TERTIARY_NTP_SERVER,
                SMART_LICENSE_URL, CONNECT_TEST_SITE, LOCAL_AUTHORITY};
        // Each pattern has one capture group, so group 1 is taken for all 14 entries. This array
        // must be the same length as the pattern array.
        int[] imsConfGroupNumbers = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // The boolean passed to createFileReader and the matching behaviour of readText are
        // defined in NGFWFileUtils. Whatever that method returns for a key absent from the file
        // passes straight through to the getters.
        String[] valuesFromIMSConf = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(PROD_CONF_FILE_LOCATION, true), imsConfPatterns, imsConfGroupNumbers);

        return valuesFromIMSConf;
    }
}
