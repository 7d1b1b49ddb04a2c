/*
 * Checks how LinaFileInfo.returnInvalidLinaPath sorts file paths against a set of allowed
 * directories and a root.
 */
package com.cisco.ngfw.configdispatcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class LinaFileInfoTest {

    private static LinaFileInfo file(String linaPath) {
        LinaFileInfo info = new LinaFileInfo();
        info.setLinaPath(linaPath);
        return info;
    }

    @Test
    void onlyPathsInsideARootDirectoryAreValid() {
        // Of the three paths, only the one inside /mnt/disk0/anyconnect-pkgs passes. A sibling
        // directory whose name merely starts with the allowed name fails, and so does the same
        // path in upper case; both come back in input order.
        assertEquals(Arrays.asList("/mnt/disk0/anyconnect-pkgs2/a.pkg", "/MNT/DISK0/ANYCONNECT-PKGS/a.pkg"),
                LinaFileInfo.returnInvalidLinaPath(
                        Arrays.asList(file("/mnt/disk0/anyconnect-pkgs/a.pkg"),
                                file("/mnt/disk0/anyconnect-pkgs2/a.pkg"),
                                file("/MNT/DISK0/ANYCONNECT-PKGS/a.pkg")),
                        Collections.singleton("/mnt/disk0/anyconnect-pkgs"), "/mnt/disk0/"));
    }
}
