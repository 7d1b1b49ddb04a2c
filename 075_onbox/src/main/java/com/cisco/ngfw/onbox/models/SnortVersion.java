/*
 * Holds a Snort version string and a package name as a config entity. The version doubles as the
 * entity name, and toString prints both values.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.Pattern;

public class SnortVersion extends ConfigEntity
                        implements ExternalData {

    private String snortVersion;
    private String snortPackage;

    /**
     * Default constructor
     */
    public SnortVersion () {
    }

    public String getSnortVersion () {
        return snortVersion;
    }

    public void setSnortVersion (String snortVersion) {
        this.snortVersion = snortVersion;
    }

    public String getSnortPackage () {
        return snortPackage;
    }

    public void setSnortPackage (String snortPackage) {
        this.snortPackage = snortPackage;
    }

    /**
     * The snortVersion field carries no constraints, so these getter constraints are what validate
     * it. A semicolon or a line break fails the pattern, because the dot cannot match a line
     * terminator, while null passes.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    public String getName() {
        return snortVersion;
    }

    @Override
    public String toString() {
        // 384 is only the starting capacity, and a null field prints as null. For example, version
        // 3.1 with no package gives SnortVersion {snortVersion='3.1',snortPackage='null'}.
        StringBuilder description = new StringBuilder(384);

        description.append("SnortVersion ");
        description.append("{snortVersion=\'").append(snortVersion);
        description.append("\',snortPackage=\'").append(snortPackage);
        description.append("\'}");

        return description.toString();
    }
}
