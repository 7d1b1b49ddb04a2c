/*
 * A collector returns a FileContainer that pairs directory purge entries with file deployment
 * entries. The single-list constructor and EMPTY_FILE_CONTAINER leave the purge list empty.
 * LINA_ROOT_DIR is a path constant visible to every implementor.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;

import java.util.Collections;
import java.util.List;

public interface LinaFileCollector {
    String LINA_ROOT_DIR = "/mnt/disk0";

    FileContainer collect();

    class FileContainer {
        private final List<LinaDirPurgeTableEntry> dirPurgeTableEntries;
        private final List<LinaFileDeploymentTableEntry> files;

        /**
         * The instance is shared and its lists are immutable empty lists, so callers must not add
         * to them.
         */
        public final static FileContainer EMPTY_FILE_CONTAINER = new FileContainer(Collections.emptyList());

        public FileContainer(List<LinaDirPurgeTableEntry> dirPurgeTableEntries,
                             List<LinaFileDeploymentTableEntry> files) {
            this.dirPurgeTableEntries = dirPurgeTableEntries;
            this.files = files;
        }

        public FileContainer(List<LinaFileDeploymentTableEntry> files) {
            this.dirPurgeTableEntries = Collections.emptyList();
            this.files = files;
        }

        public List<LinaDirPurgeTableEntry> getDirPurgeTableEntries() {
            return dirPurgeTableEntries;
        }

        public List<LinaFileDeploymentTableEntry> getFiles() {
            return files;
        }
    }
}
