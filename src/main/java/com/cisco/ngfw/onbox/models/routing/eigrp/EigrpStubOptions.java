package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;

/**
 * Base type for EIGRP Stub settings
 */
@ApiViewerModel
public abstract class EigrpStubOptions extends NestedEntity {

}
