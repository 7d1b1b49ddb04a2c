/*
 * Adds no fields or methods of its own to ManagementEntity.
 */
package com.cisco.ngfw.onbox.models;

public class RevertUpgrade extends ManagementEntity
{

}
