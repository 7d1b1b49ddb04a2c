/*
 * Checks that addCliToRunningConfigBackup throws IOException when the backup file it is given does
 * not exist.
 */
package com.cisco.ngfw.cd.phases;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinaApplyManualRollbackTest {

    @Test
    void anUnreadableBackupFailsInsteadOfBeingReplaced(@TempDir Path pkg) {
        // Neither file is created, so the temporary directory stays empty.
        String backup = pkg.resolve("running-config-backup.txt").toString();
        String modified = pkg.resolve("running-config-backup-modified.txt").toString();
        assertThrows(IOException.class,
                () -> new LinaApplyManualRollback().addCliToRunningConfigBackup(backup, modified, "fips enable"));
    }
}
