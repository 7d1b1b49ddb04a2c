/*
 * Empty abstract parent for area type subclasses, shown with the EMPTY API viewer format.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class AreaType extends NestedEntity {
	
}
