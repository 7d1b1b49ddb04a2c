/*
 * Identity source type registered as LocalIdentitySource that always reports itself as not
 * user-editable.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

@EOTypeInfo(eoType = "LocalIdentitySource")
public class LocalIdentitySource extends IdentitySourceBase implements ExportToSqlite, TrafficIdentity {
    @Override
    public boolean userEditable() { return false; }
}
