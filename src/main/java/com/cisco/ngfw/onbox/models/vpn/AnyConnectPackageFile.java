/*
 * An AnyConnect client package file on disk with the client platform it targets, ordered in sorted
 * sets by disk file name and then UUID.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.google.common.collect.ComparisonChain;

import javax.validation.constraints.NotNull;

public class AnyConnectPackageFile extends DiskFileObject {
    @NotNull
    private PackagePlatformType platformType = PackagePlatformType.LINUX;

    public PackagePlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(PackagePlatformType platformType) {
        this.platformType = platformType;
    }

    public enum PackagePlatformType {
        LINUX, MACOS, WINDOWS
    }

    public static final String FILE_EXT = ".pkg";

    /**
     * The argument must be an AnyConnectPackageFile or the cast throws. Null names and UUIDs count
     * as empty strings and so sort first; platformType plays no part, so two files with equal name
     * and UUID compare as 0 and a TreeSet keeps just one.
     */
    @Override
    public int compareTo(Object o) {
        AnyConnectPackageFile otherPackage = (AnyConnectPackageFile) o;
        String thisDiskFileName = null == getDiskFileName() ? "" : getDiskFileName();
        String thatDiskFileName = null == otherPackage.getDiskFileName() ? "" : otherPackage.getDiskFileName();
        String thisUuid = null == getUuid() ? "" : getUuid();
        String thatUuid = null == otherPackage.getUuid() ? "" : otherPackage.getUuid();
        return ComparisonChain.start().compare(thisDiskFileName, thatDiskFileName).compare(thisUuid, thatUuid).result();
    }
}
