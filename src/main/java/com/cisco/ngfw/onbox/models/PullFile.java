/*
 * Holds the request fields for an immediate job that fetches a file from a URL. It carries an
 * optional name, the URL, an optional checksum and its algorithm, a timeout and a file type, each
 * guarded by Bean Validation constraints. The class extends JobExecutionImmediate typed on
 * PullFileJob, and getJobHistoryEntityClass returns that same class, so the history record type
 * matches the generic parameter. getJobName builds a display label from the optional name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;
import org.hibernate.validator.constraints.URL;

public class PullFile extends JobExecutionImmediate<PullFileJob>
{
    private static final long serialVersionUID = 1L;

    /**
     * Optional, since Bean Validation treats null as valid for Length and Pattern; when set it
     * must start with a letter or digit, e.g. "pkg_1+x" passes while "_pkg" fails.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @NotEmpty
    @URL
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String downloadUrl;

    /**
     * Defaults to NONE, but NotNull still fails a request that sends null explicitly.
     */
    @NotNull
    private ChecksumAlgorithm checksumAlgorithm = ChecksumAlgorithm.NONE;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String checksum;

    /**
     * Inclusive range 1 to 3600 with a default of 60; null is rejected by NotNull rather than by
     * Range.
     */
    @NotNull
    @Range(min = 1, max = 3600)
    private Integer timeout = 60;

    @NotNull
    private FileType fileType = FileType.ANYCONNECTPACKAGEFILE;

    public enum FileType
    {
        ANYCONNECTPACKAGEFILE,
        ANYCONNECTCLIENTPROFILE,
        HOSTSCANPACKAGEFILE,
        CONFIGIMPORTFILE
    }

    public enum ChecksumAlgorithm
    {
        NONE,
        MD5,
        SHA512
    }

    public FileType getFileType()
    {
        return fileType;
    }

    public void setFileType(FileType fileType)
    {
        this.fileType = fileType;
    }

    public ChecksumAlgorithm getChecksumAlgorithm()
    {
        return checksumAlgorithm;
    }

    public void setChecksumAlgorithm(ChecksumAlgorithm checksumAlgorithm)
    {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    public Integer getTimeout()
    {
        return timeout;
    }

    public void setTimeout(Integer timeout)
    {
        this.timeout = timeout;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    /**
     * isBlank covers null, empty and whitespace-only names, which all give "Pull-File"; a name of
     * "pkg1" gives "Pull-File : pkg1".
     */
    public String getJobName()
    {
        return StringUtils.isBlank(name) ? "Pull-File" : "Pull-File : " + name;
    }

    public Class<PullFileJob> getJobHistoryEntityClass()
    {
        return PullFileJob.class;
    }
}
