/*
 * Diffs two HostScanPackageFile entities on the disk file name alone. The returned entity carries
 * that name only when it changed; otherwise it stays a bare new instance.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;

import java.util.Objects;

public class HostScanPackageFileDiffGenerator extends EntityDiffGenerator<HostScanPackageFile> {

    @Override
    protected HostScanPackageFile prepareEntity() {
        return new HostScanPackageFile();
    }

    @Override
    protected void getDiff(HostScanPackageFile diff, HostScanPackageFile compared, HostScanPackageFile comparedTo) {

        // Objects.equals treats two null names as equal, so no change is recorded then.
        if (!Objects.equals(comparedTo.getDiskFileName(), compared.getDiskFileName())) {
            diff.setDiskFileName(compared.getDiskFileName());
        }
    }
}
