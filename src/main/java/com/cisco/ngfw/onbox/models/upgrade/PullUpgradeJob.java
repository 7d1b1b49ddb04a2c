/*
 * Empty JobHistoryEntity subtype that PullUpgradeImmediate returns as its history entity class.
 */
package com.cisco.ngfw.onbox.models.upgrade;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

public class PullUpgradeJob extends JobHistoryEntity {

}
