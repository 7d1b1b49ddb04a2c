/*
 * Job-history entity for configuration exports; adds no fields to JobHistoryEntity.
 */
package com.cisco.ngfw.onbox.models;

public class ExportConfigJobHistory extends JobHistoryEntity {
    
}
