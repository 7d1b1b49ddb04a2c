/*
 * Subclass of UpgradeFileUtils that skips signature checks, upgrade launch and real metadata
 * extraction, returning fixed results instead. Metadata comes from a static field shared by all
 * instances and falls back to a built-in sample when that field is unset.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.models.UpgradeFile;

/**
 * Util class for testing.
 */
public class UpgradeFileMockUtils extends UpgradeFileUtils {
    /**
     * Keys and values are unquoted, so this text is not strict JSON; it covers the keys
     * UpgradeFileData reads, including the nested verification map.
     */
    private static final String JSON_METADATA = "{data:{" +
                "    upgrade_from:6.1.10-200," +
                "    date:Mon May 16 02:11:38 UTC 2016," +
                "    upgrade_to:6.2.0.8123-10323 IMS 10323," +
                "    detach:1," +
                "    update_type:Cisco FTD Upgrade," +
                "    display_version:6.2.0.8123-10323.EC_INTEG," +
                "    size:1264," +
                "    feature:EC_INTEG," +
                "    requires:undef," +
                "    update_version:6.2.0.8123-10323," +
                "    root_disk_needed:50000," +
                "    id:Cisco FTD Upgrade / Mon May 16 02:11:36 UTC 2016," +
                "    is_valid:1," +
                "    reboot:1," +
                "    features:," +
                "    verification:{" +
                "         checksum:Not checked," +
                "         sha512:OK," +
                "         md5:Unable to validate," +
                "         is_valid:1" +
                "    }," +
                "    filename:/tmp/Cisco_FTD_Upgrade-6.2.0-10325.sh," +
                "    SERVICES:1," +
                "    var_disk_needed:50000," +
                "    model_numbers:75," +
                "    package_type:MAKESELF" +
                "  }" +
                "}";

    /**
     * Static, so a value set by one test applies to every instance until setMetadata(null)
     * restores the sample.
     */
    private static String metadata;

    public static void setMetadata(String metadata) {
        UpgradeFileMockUtils.metadata = metadata;
    }

    @Override
    protected boolean validateSignedUpgrade(String absolutePath, ProcessTaskHelper processTaskHelper) {
        // Every file passes signature validation regardless of path.
        return true;
    }

    @Override
    protected String extractMetadataFromUpdateFile(String pathToUpgradeFile, ProcessTaskHelper processTaskHelper) {
        // A null field selects the built-in sample, so tests that never call setMetadata still get
        // metadata.
        if (metadata == null)
            return JSON_METADATA;
        return metadata;
    }

    @Override
    public boolean initiateUpgrade(UpgradeFile upgradeFile, ProcessTaskHelper processTaskHelper,
            Boolean isCancelOnFailure) {
        // Reports success without starting anything; all arguments, including the
        // cancel-on-failure flag, are ignored.
        return true;
    }

}
