/*
 * Abstract, field-less base type for neighbor hop settings; NeighborTTLSecurityHop is one
 * subclass.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class NeighborHops extends NestedEntity {
}
