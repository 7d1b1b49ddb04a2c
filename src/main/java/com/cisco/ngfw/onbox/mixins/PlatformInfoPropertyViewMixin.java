package com.cisco.ngfw.onbox.mixins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * System information view of the platform info: its id and type are left out.
 */
@JsonIgnoreProperties({ "id", "type" })
public interface PlatformInfoPropertyViewMixin extends SystemInformationObjectPropertyViewMixin {
}
