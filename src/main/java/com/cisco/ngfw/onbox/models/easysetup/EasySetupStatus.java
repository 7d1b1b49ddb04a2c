/*
 * Declares no members; inherits EasySetupBase's page fields and task-completion flag unchanged.
 */
package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;

@ApiViewerModel(postscripts = "NoWrapper")
public class EasySetupStatus extends EasySetupBase
{
}
