/*
 * Holds a Snort version string and a package name as a configuration entity, with accessors, a
 * diagnostic toString, and a getName that reuses the version string as the entity's name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/*
* This class shows the snort version of the system
* */
public class SnortVersion extends ConfigEntity implements ExternalData {

    private  String snortVersion;
    private  String snortPackage;

    public String getSnortVersion() {
        return snortVersion;
    }
    public void setSnortVersion(String snortVersion) {
        this.snortVersion = snortVersion;
    }

    public String getSnortPackage() {
        return snortPackage;
    }
    public void setSnortPackage(String snortPackage) {
        this.snortPackage = snortPackage;
    }

    public String toString() {
        final StringBuilder buf = new StringBuilder(384);
        buf.append("SnortVersion {snortVersion='").append(snortVersion).append("',snortPackage='").append(snortPackage)
                .append("'}");
        return buf.toString();
    }
    
    /**
     * The name is the version string itself, so these checks apply to it. The pattern accepts only
     * text with no semicolon, and since '.' does not match line terminators it also rejects line
     * breaks. The HTML check forbids markup.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName () {
    	return snortVersion;
    }

}
