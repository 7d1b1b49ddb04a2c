/*
 * Configuration entity that groups a set of file ID strings under an optional type. It also
 * carries a count limited to 0 through 10000.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.NotDeployable;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class FileList extends ConfigEntity implements NotDeployable, ExportToSqlite {

    @Valid
    private Set<String> fileIds;
    /**
     * This count is stored on its own and is not derived from fileIds. Setting the set leaves the
     * count unchanged, and validation checks only the 0 to 10000 range.
     */
    @Range(min = 0, max = 10000, message = "VAL.invalidRange")
    private int fileListCount;

    /**
     * Rejects semicolons but allows null.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String type;

    /**
     * Starts with an empty HashSet, so getFileIds is not null until setFileIds replaces it.
     */
    public FileList() {
        fileIds = new HashSet<String>();
    }

    public Set<String> getFileIds() {
        return fileIds;
    }

    public void setFileIds(Set<String> fileIds) {
        this.fileIds = fileIds;
    }

    public int getFileListCount() {
        return fileListCount;
    }

    public void setFileListCount(int fileListCount) {
        this.fileListCount = fileListCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
