/*
 * Reports whether the device's platform model, read from the stored FTDSystemInformation, equals
 * the label of any HyperliteModels value.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.enums.HyperliteModels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperliteUtils {

    @Autowired
    SystemInformationRepository systemInformationRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperliteUtils.class);

    /**
     * Uses equals, so a match must be exact and case-sensitive. The repository is queried again
     * for each enum value tried, and the first match returns true.
     */
    public boolean isHyperlite(){
        for (HyperliteModels hyperliteModels : HyperliteModels.values()) {
            if (hyperliteModels.getLabel().equals(getPlatformModelFromSystemInformationRepo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ApplicationException when no FTDSystemInformation is stored, so isHyperlite then
     * fails instead of answering false.
     */
    public String getPlatformModelFromSystemInformationRepo() {
        return systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .map(FTDSystemInformation::getPlatformModel).orElseThrow(() -> {
                    LOGGER.error("Error getting platform model from System information");
                    return new ApplicationException("Error occurred in fetching platform model from System Information object");
                });
    }
}
