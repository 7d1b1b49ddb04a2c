/*
 * Abstract base for SLA operations; during JSON reading Jackson passes the "type" property to
 * EntityTypeResolver to pick the concrete subclass.
 */
package com.cisco.ngfw.onbox.models.slamonitor;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

/**
 * EXISTING_PROPERTY means "type" is an ordinary property of the object, so Jackson does not write
 * the type id a second time.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class)
@ApiViewerModel
public abstract class SLAOperation extends NestedEntity { }
