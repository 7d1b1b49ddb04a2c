/*
 * Orders package files by disk file name, treating a null name as empty so that it sorts first,
 * and breaks ties by uuid.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.google.common.collect.ComparisonChain;

public class HostScanPackageFile extends DiskFileObject {

    @Override
    public int compareTo(Object o) {
        // The unchecked cast throws ClassCastException when the argument is any other type.
        final HostScanPackageFile that = ((HostScanPackageFile)o);
        return ComparisonChain.start()
            .compare(getString(this.getDiskFileName()), getString(that.getDiskFileName()))
            .compare(this.getUuid(), that.getUuid())
            .result();
    }

    /**
     * Maps null to the empty string so the name comparison never receives null.
     */
    private String getString(final String str) {
        return str == null ? "" : str;
    }
}
