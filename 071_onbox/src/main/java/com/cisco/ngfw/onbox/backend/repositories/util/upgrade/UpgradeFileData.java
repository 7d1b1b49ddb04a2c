/*
 * Holds the descriptive fields of one upgrade package as strings plus two flags, filled either
 * from twelve direct values or from a key-value map of parsed package metadata. The map form turns
 * any absent key into an empty string or false, reads the two flags as integers equal to 1, and
 * takes checksum results from a nested verification map.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import java.util.Map;

/**
 * Object to hold Upgrade File Data
 *
 */
public class UpgradeFileData {

    String filename, updateType, updateVersion, upgradeFrom, size;
    String diskSpaceNeeded, models, patchId, sha512Check, md5Check;
    boolean rebootRequired, valid;

    public UpgradeFileData(String fileName, String type, String updateVersion,
            String upgradeFrom, String size, String diskSpaceNeeded,
            boolean rebootRequired, boolean valid, String models,
            String patchId, String sha512, String md5) {
        this.filename = fileName;
        this.updateType = type;
        this.updateVersion = updateVersion;
        this.upgradeFrom = upgradeFrom;
        this.size = size;
        this.diskSpaceNeeded = diskSpaceNeeded;
        this.rebootRequired = rebootRequired;
        this.valid = valid;
        this.models = models;
        this.patchId = patchId;
        this.sha512Check = sha512;
        this.md5Check = md5;
    }

    /**
     * Map keys differ from field names: update_type fills updateType, root_disk_needed fills
     * diskSpaceNeeded, and id fills patchId.
     */
    public UpgradeFileData(Map<String, Object> map) {
        this.filename = map.get("filename") != null ? map.get("filename").toString() : "";
        this.updateType = map.get("update_type") != null ? map.get("update_type").toString() : "";
        this.updateVersion = map.get("update_version") != null ? map.get("update_version").toString() : "";
        this.upgradeFrom = map.get("upgrade_from") != null ? map.get("upgrade_from").toString() : "";
        this.size = map.get("size") != null ? map.get("size").toString() : "";
        this.diskSpaceNeeded = map.get("root_disk_needed") != null ? map.get("root_disk_needed").toString() : "";
        // The value must be an Integer; 1 gives true, while 0, any other number or an absent key
        // gives false.
        this.rebootRequired = map.get("reboot") != null ? Integer.valueOf((Integer) map.get("reboot")) == 1 : false;
        this.valid = map.get("is_valid") != null ? Integer.valueOf((Integer) map.get("is_valid")) == 1 : false;
        this.models = map.get("model_numbers") != null ? map.get("model_numbers").toString() : "";
        this.patchId = map.get("id") != null ? map.get("id").toString() : "";
        // Without a nested map here, sha512Check and md5Check stay null rather than the empty
        // string used for the other text fields.
        Object verification = map.get("verification");
        if (verification != null && verification instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> tmpMap = (Map<String, Object>) verification;
            this.sha512Check = tmpMap.get("sha512").toString();
            this.md5Check = tmpMap.get("md5").toString();
        }
    }
}
