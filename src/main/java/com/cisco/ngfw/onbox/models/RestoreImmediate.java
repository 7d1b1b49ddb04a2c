/*
 * Request to run an immediate restore from a named backup archive, with an optional encryption key
 * and a flag to keep the archive. The archive name must follow a fixed numeric-prefix form. As
 * with other immediate jobs, getJobName builds a label and getJobHistoryEntityClass names
 * JobHistoryRestore as the history type.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

public class RestoreImmediate extends JobExecutionImmediate<JobHistoryRestore>
{
    private static final int MAX_ARCHIVE_LENGTH = 155;

    /**
     * The value must be 14 digits with no leading zero, then ".NGFW_backup.", then a name, e.g.
     * "12345678901234.NGFW_backup.daily_1"; at most 155 characters in total.
     */
    @NotNull
    @Length(max = MAX_ARCHIVE_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String archiveName;

    /**
     * A primitive boolean, so it is false when never set.
     */
    private boolean preserveArchive;

    private EncryptedString encryptionKey;

    public EncryptedString getEncryptionKey()
    {
        return encryptionKey;
    }

    public void setEncryptionKey(EncryptedString encryptionKey)
    {
        this.encryptionKey = encryptionKey;
    }

    public String getArchiveName()
    {
        return archiveName;
    }

    public void setArchiveName(String archiveName)
    {
        this.archiveName = archiveName;
    }

    public boolean getPreserveArchive()
    {
        return preserveArchive;
    }

    public void setPreserveArchive(boolean preserveArchive)
    {
        this.preserveArchive = preserveArchive;
    }

    /**
     * A blank archive name gives "Restore"; otherwise it gives "Restore : " followed by the name.
     */
    public String getJobName()
    {
        return StringUtils.isBlank(archiveName) ? "Restore" : "Restore : " + archiveName;
    }

    public Class<JobHistoryRestore> getJobHistoryEntityClass()
    {
        return JobHistoryRestore.class;
    }
}
