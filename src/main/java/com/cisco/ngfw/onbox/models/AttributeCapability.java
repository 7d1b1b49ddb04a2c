package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What a platform allows for one attribute of a feature, written with the feature capabilities;
 * the "type" property names the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public abstract class AttributeCapability {
}
