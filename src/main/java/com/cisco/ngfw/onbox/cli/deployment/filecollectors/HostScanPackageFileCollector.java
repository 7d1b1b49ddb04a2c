/*
 * Maps a HostScanPackageFile entity to file operations on disk0. createFile copies the stored file
 * from the local disk-file store to /mnt/disk0/<name>, using the entity's MD5 checksum. deleteFile
 * purges that same destination path. Both derive their paths through getDeployParams.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;

import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HostScanPackageFileCollector extends SingletonFileCollector<HostScanPackageFile> {
    private static final String DEST_DIR = "/mnt/disk0/";

    /**
     * Root of the local disk-file store, injected from configuration; used as the source directory
     * for the copy.
     */
    @Value("${DiskFileObject.location}")
    public String diskFileRootDir;

    public HostScanPackageFileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public LinaFileCollector.FileContainer collect() {
        return collect(HostScanPackageFile.class);
    }

    @Override
    Optional<LinaFileDeploymentTableEntry> createFile(VPNFileDeploymentContext<HostScanPackageFile> context) {
        VPNFileDeployParams params = getDeployParams(context.getDeployingEntity());
        // Content is left null in the params because the file is copied from disk rather than
        // written from text.
        return Optional.of(new LinaFileDeploymentTableEntry(params.getFileName(), params.getSrcPath(),
                params.getDestPath(), context.getDeployingEntity().getMd5Checksum()));
    }

    @Override
    Optional<LinaDirPurgeTableEntry> deleteFile(HostScanPackageFile entity) {
        // Without an entity there is no destination to purge, so no purge entry is produced.
        if (entity == null) {
            return Optional.empty();
        }
        VPNFileDeployParams params = getDeployParams(entity);
        return Optional.of(new LinaDirPurgeTableEntry(params.getDestPath(), 0));
    }

    @Override
    VPNFileDeployParams getDeployParams(HostScanPackageFile entity) {
        if (entity != null) {
            // Paths.get joins the parts: with root "/data" and diskFileName "abc" the source is
            // "/data/abc", and a name of "hs.pkg" gives "/mnt/disk0/hs.pkg" despite the trailing
            // slash in DEST_DIR.
            String srcPath = Paths.get(diskFileRootDir, entity.getDiskFileName()).toString();
            String destPath = Paths.get(DEST_DIR, entity.getName()).toString();
            return new VPNFileDeployParams(entity.getName(), srcPath, destPath, null);
        }
        // A null entity yields null params.
        return null;
    }
}
