/*
 * Decides whether the device is a Hyperlite model: it loads the system information entity stored
 * under the key "default" and compares its platform model with the label of each HyperliteModels
 * constant.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.enums.HyperliteModels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperliteUtils {


    @Autowired
    SystemInformationRepository systemInformationRepository;

    public boolean isHyperlite() {
        SystemInformation systemInformaton = systemInformationRepository.getEntity("default", new RepositoryParam());

        for (HyperliteModels hyperliteModels : HyperliteModels.values()) {
            // The comparison uses String.equals, so a model string that differs from a label only
            // in case or spacing gives false.
            if (hyperliteModels.getLabel().equals(systemInformaton.getPlatformModel())) {
                return true;
            }
        }

        return false;
    }
}
