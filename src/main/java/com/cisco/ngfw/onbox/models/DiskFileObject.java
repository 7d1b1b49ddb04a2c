/*
 * Abstract base, stored as Neo4j nodes, for configuration entities backed by a file on disk,
 * holding an MD5 checksum, a description and the on-disk file name, and tightening validation of
 * the inherited name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@ApiViewerModel
public abstract class DiskFileObject extends ConfigEntity {

    /**
     * Like the other string fields here, rejects semicolons and line breaks; null passes.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String md5Checksum;

    /**
     * Limited to 200 characters on top of the shared semicolon and HTML checks.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String diskFileName;

    /**
     * Constraints on this getter apply to the inherited name: required, at most 59 characters,
     * starting with a letter, digit or underscore and then only letters, digits, underscore, dot,
     * plus or hyphen, so "my-file.txt" passes and ".hidden" fails.
     */
    @NotNull
    @Length(max = 59, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.diskFileNameInvalid")
    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiskFileName() {
        return diskFileName;
    }

    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public void setMd5Checksum(String md5Checksum) {
        this.md5Checksum = md5Checksum;
    }

}
