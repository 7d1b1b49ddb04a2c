package com.cisco.ngfw.onbox.backend.services;

import java.io.File;

/**
 * Computes rule differences between two IPS package versions using the given work directory.
 */
public interface LSPDiffGenerator {
    /**
     * Find the differences between the rules of two IPS package versions.
     * @param ntdDbOperations ntd db operations
     * @param workDir work directory
     * @param sruVersion version of the ips package
     * @param lastRatifiedVersion last ratified version of the ips package
     * @param policyInstanceUpdate policy instance update setting
     */
    void findRulesDiff(NtdDbOperations ntdDbOperations, File workDir, String sruVersion, String lastRatifiedVersion, String policyInstanceUpdate);
}
