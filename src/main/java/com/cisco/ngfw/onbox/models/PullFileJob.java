/*
 * History record for the pull-file job, adding one file name to JobHistoryEntity.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class PullFileJob extends JobHistoryEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Null passes both constraints, so the name is optional; a non-null value may contain neither
     * a semicolon nor HTML.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String fileName;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
