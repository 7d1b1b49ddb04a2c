package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.SystemInformation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PlatformUtils provides methods to determine model of host platform.
 *
 */
@Component
public class PlatformUtils {

    @Autowired
    SystemInformationRepository sysInfoRepsitory;

    // consts for KENTON/SALEEN and KILBURN_PARK
    private static final String KENTON_SALEEN_PLATFORM_MODEL = "75";
    /**
     * These are matched by exact string equality with SystemInformation.getModelNumber().
     */
    private static final String KILBURN_PARK_PLATFORM_MODEL = "77";
    // these are Saleen models
    private static final String ASA_5512_MODEL = "Cisco ASA5512-X Threat Defense";
    private static final String ASA_5515_MODEL = "Cisco ASA5515-X Threat Defense";
    private static final String ASA_5525_MODEL = "Cisco ASA5525-X Threat Defense";
    private static final String ASA_5545_MODEL = "Cisco ASA5545-X Threat Defense";
    private static final String ASA_5555_MODEL = "Cisco ASA5555-X Threat Defense";

    /**
     * Membership is tested with an exact, case-sensitive String.equals against getPlatformModel().
     */
    private static final List<String> SALEEN_MODEL_LIST = new ArrayList<String>() {
        {
            add(ASA_5512_MODEL);
            add(ASA_5515_MODEL);
            add(ASA_5525_MODEL);
            add(ASA_5545_MODEL);
            add(ASA_5555_MODEL);
        }
    };

    /**
     * Returns true if the model of device is a KENTON or Saleen platform, else returns false.
     *
     * @return True if KENTON or Saleen; false otherwise.
     */
    public boolean isKentonOrSaleenPlatform() {
        // Each call reads the "default" SystemInformation entity again; nothing is cached between
        // calls.
        SystemInformation systemInfo = sysInfoRepsitory.getEntity("default",
                new RepositoryParam(), false);

        // This compares the model number field, while isSaleenModel compares the platform model
        // string.
        return KENTON_SALEEN_PLATFORM_MODEL.equals(systemInfo.getModelNumber());
    }

    /**
     * Returns true if the model of device is a KILBURN_PARK platform, else returns false.
     *
     * @return True if KILBURN_PARK; false otherwise.
     */
    public boolean isKilburnParkPlatform() {
        SystemInformation systemInfo = sysInfoRepsitory.getEntity("default",
                new RepositoryParam(), false);

        return KILBURN_PARK_PLATFORM_MODEL.equals(systemInfo.getModelNumber());
    }

    /**
     * Returns true if the platform model of device is one of the Saleen models, else returns false.
     *
     * @return True if a Saleen model; false otherwise.
     */
    public boolean isSaleenModel() {
        SystemInformation systemInfo = sysInfoRepsitory.getEntity("default",
                new RepositoryParam(), false);

        // A null platform model returns false, since none of the list entries is null.
        return SALEEN_MODEL_LIST.contains(systemInfo.getPlatformModel());
    }

}
