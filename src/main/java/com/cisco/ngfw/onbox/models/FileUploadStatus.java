/*
 * Stores the name of an uploaded file and derives the entity's identity from it. getUuid keeps
 * only the last path element, while getName returns the full stored value unchanged.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.nio.file.Paths;

import javax.validation.constraints.Pattern;

public class FileUploadStatus extends ConfigEntity {

    private static final long serialVersionUID = -344721267677432702L;

    /**
     * The pattern rejects any semicolon, and also any line break, because dot does not match line
     * terminators; the HTML check allows no markup.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getUuid() {
        if (fileName == null){
            return null;
        }
        // For "/tmp/uploads/geo.tar" this yields "geo.tar", and a bare "geo.tar" comes back as it
        // is.
        return Paths.get(fileName).getFileName().toString();
    }

    /**
     * Returns the file name as the name of this object.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return this.fileName;
    }
}
