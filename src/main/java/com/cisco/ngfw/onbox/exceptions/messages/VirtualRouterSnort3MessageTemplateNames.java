/*
 * Template keys wrapped in MessageData to report the two conflicts between Snort 3 and virtual
 * routers.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface VirtualRouterSnort3MessageTemplateNames {

    String VAL_VRF_NOT_SUPPORTEDWITH_SNORT3 = "VAL.VrfNotSupportedWithSnort3";
    String VAL_TOGGLE_SNORT3_WITH_VRF_NOT_ALLOWED = "VAL.ToggleToSnort3WithVRFNotAllowed";
}
