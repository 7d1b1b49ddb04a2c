/*
 * Abstract policy supertype that adds no members to ConfigEntity.
 */
package com.cisco.ngfw.onbox.models;

public abstract class PolicyBase extends ConfigEntity {

}
