package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.FTDRuleBase;

/**
 * A rule of a file policy.
 */
public class FileRule extends FTDRuleBase {
}
