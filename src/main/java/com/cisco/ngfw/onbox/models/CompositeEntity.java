package com.cisco.ngfw.onbox.models;

/**
 * This typically represents a base entity for a composite object.
 */
public abstract class CompositeEntity extends IdEntity {

}
