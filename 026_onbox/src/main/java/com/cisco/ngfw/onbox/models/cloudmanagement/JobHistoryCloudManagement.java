package com.cisco.ngfw.onbox.models.cloudmanagement;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

/**
 * Model that represents the JobHistoryEntity for Cloud Management.
 */
public class JobHistoryCloudManagement extends JobHistoryEntity
{

}
