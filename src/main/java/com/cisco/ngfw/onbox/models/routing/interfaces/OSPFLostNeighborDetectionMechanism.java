/*
 * Empty abstract parent that lets one field hold either detection variant, shown with the EMPTY
 * API viewer format.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class OSPFLostNeighborDetectionMechanism extends NestedEntity {
	
}
