package com.cisco.ngfw.onbox.models;

/**
 * Base interface for all certificate related elements.
 */
public interface Certificate extends DbEntityReference {

}
