/*
 * Holds AnyConnect package files in a sorted set and stores no name of its own; getName recomputes
 * one on every call, so the name changes whenever the set of files changes.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.Pattern;

/**
 * Collection of AnyConnect package files; its name is derived from the md5 checksums of the contained files.
 */
@Deprecated
public class AnyConnectPackages extends ConfigEntity {

    public SortedSet<AnyConnectPackageFile> getPackageFiles() {
        return packageFiles;
    }

    public void setPackageFiles(SortedSet<AnyConnectPackageFile> packageFiles) {
        this.packageFiles = packageFiles;
    }

    private SortedSet<AnyConnectPackageFile> packageFiles = new TreeSet<>();

    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        StringBuilder sb = new StringBuilder();
        // A null set is read as empty, giving "[]" and the name "2914". Checksums are joined in
        // the set's order, by disk file name then UUID, so files a.pkg and b.pkg give "[sumA,
        // sumB]"; the result is that string's int hashCode, which may be negative.
        SortedSet<AnyConnectPackageFile> packageFiles = null == this.packageFiles ? new TreeSet<>() : this.packageFiles;
        // Join the md5Checksums of the contained data objects
        sb.append('[').append(
                String.join(", ", packageFiles.stream().map(DiskFileObject::getMd5Checksum).collect(Collectors.toList())))
                .append(']');
        int hash = sb.toString().hashCode();
        return String.valueOf(hash);
    }
}
