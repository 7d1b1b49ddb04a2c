package com.cisco.ngfw.onbox.models;

/**
 * Marker for entities that are synced to PERL.
 *
 */
public interface SyncToPerl {

}
