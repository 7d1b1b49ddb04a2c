/*
 * Declares a marker interface with no methods or constants.
 */
package com.cisco.ngfw.onbox.models;

public interface CustomRelation {

}
