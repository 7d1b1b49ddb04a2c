package com.cisco.ngfw.onbox.backend.pjb.models;

/**
 * Top level marker interface.
 * Perl objects which sync member variable details can implement this
 * interface if there are no specific fields to be marked.
 */
public interface PerlObjectData {
}
