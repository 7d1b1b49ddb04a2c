/*
 * Answers questions about the hardware this code runs on by reading one FTD system-information
 * record and comparing its model number, model id or platform model string against fixed constants
 * and lists. The record is fetched lazily through the repository on first use and then held in a
 * per-bean cache, so every check after the first reads the same object. Most checks require the
 * record to be of FTD type and throw ApplicationException otherwise. getPlatformModelClass maps
 * the record to a Platform model class, trying the combined number-plus-id key before the bare
 * number.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SystemInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class PlatformUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformUtils.class);

    /**
     * Injected lazily, so the repository is only resolved when getSystemInformation first needs
     * it.
     */
    @Autowired
    @Lazy
    SystemInformationRepository systemInformationRepository;
    /**
     * Filled on the first getSystemInformation call and never cleared, so later changes to the
     * stored record are not seen by this bean.
     */
    private SystemInformation systemInformationCache;

    private static final String KENTON_SALEEN_PLATFORM_MODEL = "75";
    private static final String MIO_PLATFORM_MODEL = "76";
    private static final String KILBURN_PARK_PLATFORM_MODEL = "77";
    private static final String ASA_5512_MODEL = "Cisco ASA5512-X Threat Defense";
    private static final String ASA_5515_MODEL = "Cisco ASA5515-X Threat Defense";
    private static final String ASA_5525_MODEL = "Cisco ASA5525-X Threat Defense";
    private static final String ASA_5545_MODEL = "Cisco ASA5545-X Threat Defense";
    private static final String ASA_5555_MODEL = "Cisco ASA5555-X Threat Defense";
    private static final String ASA_5508_MODEL = "Cisco ASA5508-X Threat Defense";
    private static final String ASA_5516_MODEL = "Cisco ASA5516-X Threat Defense";

    /* Supported 9300 Chassis models */
    public static final String CHASSIS_9300_SM24 = "76A";
    public static final String CHASSIS_9300_SM36 = "76C";
    public static final String CHASSIS_9300_SM40 = "76H";
    public static final String CHASSIS_9300_SM44 = "76B";
    public static final String CHASSIS_9300_SM48 = "76I";
    public static final String CHASSIS_9300_SM56 = "76J";

    public static final String QUEENSPARK_4110 = "76D";
    public static final String QUEENSPARK_4120 = "76E";
    public static final String QUEENSPARK_4140 = "76F";
    public static final String QUEENSPARK_4150 = "76G";

    public static final String QUEENSWAY_4115 = "76K";

    public static final String QUEENSWAY_4125 = "76L";

    public static final String QUEENSWAY_4145 = "76M";

    public static final String QUEENSWAY_4112 = "76N";

    /* Supported Appliance platform 1010 models */
    public static final String WESTMINSTER_1010 = "78A";
    /* Supported Appliance platform 1120 models */
    public static final String WESTMINSTER_1120 = "78B";
    /* Supported Appliance platform 1140 models */
    public static final String WESTMINSTER_1140 = "78C";
    /* Supported Appliance platform 1150 models */
    public static final String WESTMINSTER_1150 = "78D";

    /**
     * Matched by exact string equality against getPlatformModel(), so any difference in spacing or
     * case makes a model count as not listed.
     */
    private static final List<String> SALEEN_MODEL_LIST = new ArrayList<String>() {{
        add(ASA_5512_MODEL);
        add(ASA_5515_MODEL);
        add(ASA_5525_MODEL);
        add(ASA_5545_MODEL);
        add(ASA_5555_MODEL);
    }};

    private static final List<String> KENTON_MODEL_LIST = new ArrayList<String>() {{
        add(ASA_5508_MODEL);
        add(ASA_5516_MODEL);
    }};

    /**
     * Holds only the model-id-suffixed numbers shown above, such as "76A"; none of the methods in
     * this class read it.
     */
    public static final ArrayList<String> CHASSIS_9300 = new ArrayList<String>() {{
        add(CHASSIS_9300_SM24);
        add(CHASSIS_9300_SM36);
        add(CHASSIS_9300_SM40);
        add(CHASSIS_9300_SM44);
        add(CHASSIS_9300_SM48);
        add(CHASSIS_9300_SM56);
    }};


    /**
     * Compares the numeric model number, not the platform model string; a non-FTD record makes
     * getSystemInformationData throw instead of returning false.
     */
    public boolean isKentonOrSaleenPlatform() {
        return KENTON_SALEEN_PLATFORM_MODEL.equals(getSystemInformationData(getSystemInformation()).getModelNumber());
    }

    public boolean isKilburnParkPlatform() {
        return KILBURN_PARK_PLATFORM_MODEL.equals(getSystemInformationData(getSystemInformation()).getModelNumber());
    }

    /**
     * Checks the descriptive platform model string, unlike the model-number checks above.
     */
    public boolean isSaleenModel() {
        return SALEEN_MODEL_LIST.contains(getSystemInformationData(getSystemInformation()).getPlatformModel());
    }

    public boolean isKentonModel() {
        return KENTON_MODEL_LIST.contains(getSystemInformationData(getSystemInformation()).getPlatformModel());
    }

    /**
     * Method to check whether the hardware profile is a virtual platform
     *
     * @return true if the application.hwprofile property contains "virtual-platform"
     * false in other case
     */
    public boolean isVirtualPlatform() {
        // A missing property becomes the empty string, so the result is false rather than a
        // NullPointerException; the match is a substring test, not equality.
        return Optional.ofNullable(System.getProperty("application.hwprofile")).orElse("").contains("virtual-platform");
    }

    /**
     * Method to return the platform model current running on
     */
    public String getCurrentPlatformModel() {
        return getSystemInformationData(getSystemInformation()).getPlatformModel();
    }

    /**
     * This returns true only on platform where snort 3 can be pushed to as of now
     *
     * @return boolean platform supported for snort3 or not
     */
    public boolean isSnort3SupportedPlatform() {
        // Unlike the other checks, a non-FTD record does not throw: the model number becomes null,
        // which never equals the constant, so the method returns true.
        return !KILBURN_PARK_PLATFORM_MODEL.equals(
                getSystemInformation().ofType(FTDSystemInformation.class)
                        .map(FTDSystemInformation::getModelNumber).orElse(null));
    }

    /**
     * This is to get the platform model class defined based on the models numbers(numeric) matched
     * system information data
     *
     * @return platform class
     */
    public Class<?> getPlatformModelClass() {
        final SystemInformation si = getSystemInformation();
        // Non-FTD records yield empty strings for both parts, so both lookups below use the empty
        // key and the exception is thrown if no Platform matches it.
        String modelNumber = si.ofType(FTDSystemInformation.class)
                .map(FTDSystemInformation::getModelNumber).orElse("");
        String modelId = si.ofType(FTDSystemInformation.class)
                .map(FTDSystemInformation::getModelId).orElse("");

        // The more specific key is tried first; for example, number "76" with id "A" looks up
        // "76A", and only if that finds nothing is "76" alone tried.
        Platform platform = Platform.findByModelNumber(modelNumber + modelId);
        if (null != platform) {
            return platform.getModelClass();
        }
        platform = Platform.findByModelNumber(modelNumber);
        if (null != platform) {
            return platform.getModelClass();
        }

        // The message carries only the model number, not the model id that was also tried.
        throw new ApplicationException("Invalid platform model number: " + modelNumber);
    }

    private SystemInformation getSystemInformation() {
        if (null == systemInformationCache) {
            // A null result is not cached, so the next call queries the repository again.
            systemInformationCache = systemInformationRepository.getEntity("default", new RepositoryParam());
        }
        return systemInformationCache;
    }

    public String getMioPlatformModelNumber() {
        // Returns the constant directly without consulting the system information record.
        return MIO_PLATFORM_MODEL;
    }

    private FTDSystemInformation getSystemInformationData(SystemInformation systemInformation) {
        return systemInformation.ofType(FTDSystemInformation.class)
                .orElseThrow(() -> {
                    LOGGER.error("Error getting FTDSystemInformation from System information object");
                    return new ApplicationException("GENERAL.unknownError");
                });
    }
}
