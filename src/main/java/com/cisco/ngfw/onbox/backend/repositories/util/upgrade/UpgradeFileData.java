/*
 * Holds upgrade-package metadata, either given field by field or read from a map keyed by the
 * metadata names such as "update_type" and "root_disk_needed". Map values become strings, with ""
 * for a missing key, while the flags come from the integer 1 or the text "true".
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import java.util.Map;

public class UpgradeFileData {
    String filename;
    String updateType;
    String updateVersion;
    String upgradeFrom;
    String size;
    String diskSpaceNeeded;
    /**
     * Boxed, so it stays null when the map lacks the key, unlike the primitive flags, which
     * default to false.
     */
    Boolean upgradeCancelOnFailureDefault;
    boolean rebootRequired;
    boolean valid;
    String models;
    String patchId;
    String sha512Check;
    String md5Check;

    public UpgradeFileData(String filename, String updateType, String updateVersion, String upgradeFrom, String size,
            String diskSpaceNeeded, Boolean upgradeCancelOnFailureDefault, boolean rebootRequired, boolean valid, String models, String patchId,
            String sha512Check, String md5Check) {
        this.filename = filename;
        this.updateType = updateType;
        this.updateVersion = updateVersion;
        this.upgradeFrom = upgradeFrom;
        this.size = size;
        this.diskSpaceNeeded = diskSpaceNeeded;
        this.upgradeCancelOnFailureDefault = upgradeCancelOnFailureDefault;
        this.rebootRequired = rebootRequired;
        this.valid = valid;
        this.models = models;
        this.patchId = patchId;
        this.sha512Check = sha512Check;
        this.md5Check = md5Check;
    }

    @SuppressWarnings("unchecked")
    public UpgradeFileData(Map<String, Object> map) {
        filename = map.get("filename") != null ? map.get("filename").toString() : "";
        updateType = map.get("update_type") != null ? map.get("update_type").toString() : "";
        updateVersion = map.get("update_version") != null ? map.get("update_version").toString() : "";
        upgradeFrom = map.get("upgrade_from") != null ? map.get("upgrade_from").toString() : "";
        size = map.get("size") != null ? map.get("size").toString() : "";
        // The field takes the value of "root_disk_needed"; no other disk key is read.
        diskSpaceNeeded = map.get("root_disk_needed") != null ? map.get("root_disk_needed").toString() : "";
        if (map.get("upgrade_cancel_on_failure_default") != null) {
            // Trimmed and case-insensitive: " TRUE " gives true, and "yes" or "1" give false.
            upgradeCancelOnFailureDefault =  map.get("upgrade_cancel_on_failure_default").toString().trim().equalsIgnoreCase("true");
        }
        // The value must be an Integer object or the cast fails; only 1 sets true, so 0 or 2 give
        // false.
        rebootRequired = map.get("reboot") != null ? Integer.valueOf((int) map.get("reboot")) == 1 : false;
        valid = map.get("is_valid") != null ? Integer.valueOf((int) map.get("is_valid")) == 1 : false;
        models = map.get("model_numbers") != null ? map.get("model_numbers").toString() : "";
        patchId = map.get("id") != null ? map.get("id").toString() : "";

        Object verification = map.get("verification");
        // sha512Check and md5Check stay null when "verification" is absent or not a map; when it
        // is a map, both "sha512" and "md5" must be present.
        if (verification != null && verification instanceof Map) {
            Map<String, Object> tmpMap = (Map<String, Object>) verification;
            sha512Check = tmpMap.get("sha512").toString();
            md5Check = tmpMap.get("md5").toString();
        }
    }
}
