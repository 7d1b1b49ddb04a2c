/*
 * Adds no fields or methods to ManagementEntity; only its own type sets it apart.
 */
package com.cisco.ngfw.onbox.models;

public class InstallUpgrade extends ManagementEntity {

}
