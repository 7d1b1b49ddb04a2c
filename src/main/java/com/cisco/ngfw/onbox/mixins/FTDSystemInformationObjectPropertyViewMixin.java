package com.cisco.ngfw.onbox.mixins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Mixin annotation to add to suppresses the 'id' attribute and 'type' attribute only during json view.
 */
@JsonIgnoreProperties({"id", "type"})
public interface FTDSystemInformationObjectPropertyViewMixin extends SystemInformationObjectPropertyViewMixin {
}
