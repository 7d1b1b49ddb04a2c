package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.models.DbEntityReference;

/**
 * This is not an actual model or model group. But it is useful to declare
 * a common type to indicate which user and user group are allowed as an authentication source in SNMP
 * configuration.
 */
public interface SNMPAuthentication extends DbEntityReference {
}
