/*
 * Empty abstract parent that the configuration's authentication field is typed as, shown with the
 * EMPTY API viewer format.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class AuthenticationBase extends NestedEntity {
	
}
