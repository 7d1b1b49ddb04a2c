/*
 * Deprecated job history record for CloudManagement jobs, filterable over the API by status only.
 */
package com.cisco.ngfw.onbox.models.cloudmanagement;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

@Deprecated
@ApiHttpFilterKeys({"status"})
public class JobHistoryCloudManagement extends JobHistoryEntity {
}
