package com.cisco.ngfw.onbox.mixins;

/**
 * Indicates the class is a Mixin used for the view representation of the backed classes.
 **/
@SuppressWarnings("java:S125")
public interface SystemInformationObjectPropertyViewMixin {
}
