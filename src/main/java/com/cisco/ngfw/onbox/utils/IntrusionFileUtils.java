package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.SRUVersion;

/**
 * File names for rule update downloads; the tarball and its checksum share the same stem so they
 * can be matched up.
 */
public class IntrusionFileUtils {

    public static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";
    public static final String TGZ_POSTFIX = ".tgz";
    public static final String MD5_POSTFIX = ".md5";

    public static final String LSP_PREFIX = "lsp";

    /**
     * Method builds naming convention standard for tgz file downloads
     */
    public static String getSruTarballFilename(SRUVersion sruVersion) {
        // For an SRU version "X" this yields "sru_working-X.tgz".
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() + TGZ_POSTFIX;
    }

    /**
     * Method builds naming convention standard for md5 file downloads
     */
    public static String getSruMd5Filename(SRUVersion sruVersion) {
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() + MD5_POSTFIX;
    }
}
