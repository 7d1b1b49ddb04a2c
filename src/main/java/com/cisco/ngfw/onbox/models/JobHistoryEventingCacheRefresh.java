package com.cisco.ngfw.onbox.models;

/**
 * The JobHistory for each eventing cache refresh operation.
 *
 */
public class JobHistoryEventingCacheRefresh extends JobHistoryEntity {
}
