/*
 * Abstract parent of the v1, v2c and v3 security settings that an SNMPHost holds.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

@ApiViewerModel
public abstract class SNMPSecurityConfiguration extends NestedEntity {
}
