/*
 * Stands in for upgrade file handling in tests. Signature checks and upgrade start report success
 * without doing any work, and metadata extraction returns a preset text instead of reading the
 * file. That text comes from a static field shared by all instances, which falls back to a
 * built-in sample when the field is null.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import com.cisco.ngfw.onbox.ProcessTaskHelper;

public class UpgradeFileMockUtils extends UpgradeFileUtils {

    // @formatter:off
    private final static String JSON_METADATA =
            "{data:{    upgrade_from:6.1.10-200,"
                    + "    date:Mon May 16 02:11:38 UTC 2016,"
                    + "    upgrade_to:6.2.0.8123-10323 IMS 10323,"
                    + "    detach:1,"
                    + "    update_type:Cisco FTD Upgrade,"
                    + "    display_version:6.2.0.8123-10323.EC_INTEG,"
                    + "    size:1264,"
                    + "    feature:EC_INTEG,"
                    + "    requires:undef,"
                    + "    update_version:6.2.0.8123-10323,"
                    + "    root_disk_needed:50000,"
                    + "    id:Cisco FTD Upgrade / Mon May 16 02:11:36 UTC 2016,"
                    + "    is_valid:1,"
                    + "    reboot:1,"
                    + "    features:,"
                    + "    verification:{ "
                    + "        checksum:Not checked, "
                    + "        sha512:OK, "
                    + "        md5:Unable to validate, "
                    + "        is_valid:1"
                    + "    },"
                    + "    filename:/tmp/Cisco_FTD_Upgrade-6.2.0-10325.sh,"
                    + "    SERVICES:1,"
                    + "    var_disk_needed:50000,"
                    + "    model_numbers:75,"
                    + "    package_type:MAKESELF"
                    + "  }}";
    // @formatter:on

    private static String metadata = null;

    /**
     * Affects every instance and all later calls until it is set again; passing null restores the
     * built-in sample.
     */
    public static void setMetadata(String metadata) {
        UpgradeFileMockUtils.metadata = metadata;
    }

    @Override
    protected boolean validateSignedUpgrade(String absolutePath, ProcessTaskHelper processTaskHelper) {
        // Signature check always passes in the mock
        return true;
    }

    /**
     * Ignores the file path, so every file yields the same metadata.
     */
    @Override
    protected String extractMetadataFromUpdateFile(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {
        // The field is checked on every call, so a value given to setMetadata takes effect for the
        // next extraction.
        if (metadata == null) {
            return JSON_METADATA;
        }
        return metadata;
    }

    /**
     * Returns true for any path; nothing is installed or started.
     */
    @Override
    public boolean initiateUpgrade(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {
        // Its trivial mock
        return true;
    }
}
