/*
 * Reports which backup locations may be chosen, under the single attribute backupLocation. On a
 * Hyperlite device the choice is a list of the default and SD card locations; on any other device
 * it is fixed to the default location.
 */
package com.cisco.ngfw.onbox.backend.repositories.feature.capabilities.handlers;

import com.cisco.ngfw.onbox.backend.repositories.handlers.DefaultEnableCapabilitiesHandler;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;
import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.ListAttributeCapability;
import com.cisco.ngfw.onbox.models.ValueAttributeCapability;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCapabilitiesHandler extends DefaultEnableCapabilitiesHandler {
    private static final String BACKUP_LOCATION = "backupLocation";

    @Autowired
    private HyperliteUtils hyperliteUtils;

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        AttributeCapability capability;
        if (hyperliteUtils.isHyperlite()) {
            capability = new ListAttributeCapability(Arrays.asList(BackupLocation.DEFAULT.getLabel(), BackupLocation.SDCARD.getLabel()));
        } else {
            capability = new ValueAttributeCapability(BackupLocation.DEFAULT.getLabel());
        }
        // Both the map and its list are immutable singletons, so callers cannot add capabilities
        // to the result.
        return Collections.singletonMap(BACKUP_LOCATION, Collections.singletonList(capability));
    }
}
