/*
 * Describes a required package: its local file, update type, table row name and path, and a
 * destination path that is empty unless overridden.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import java.io.File;

public interface RequiredPackageInfo {

    public File retrievePackageFile();

    public String getUpdateTypeString();

    public String getTableRowName();

    public String getTableRowPath();

    public default String getDestinationPath() {
        return "";
    };
}
