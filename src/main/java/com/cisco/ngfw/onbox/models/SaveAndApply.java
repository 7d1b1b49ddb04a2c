package com.cisco.ngfw.onbox.models;

/**
 * Marker for entities that require save and apply to be deployed.
 *
 */
public interface SaveAndApply {

}
