/*
 * Common supertype for identity sources; it adds nothing to the configuration entity it extends.
 */
package com.cisco.ngfw.onbox.models;

public class IdentitySourceBase extends ConfigEntity {

}
