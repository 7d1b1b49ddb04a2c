/*
 * Declares local identity sources, which can be exported to SQLite, act as traffic identities and
 * are never user-editable.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

@EOTypeInfo(eoType = "LocalIdentitySource")
public class LocalIdentitySource extends IdentitySourceBase implements
		ExportToSqlite, TrafficIdentity {
		public boolean userEditable() {
			return false;
		}
}
