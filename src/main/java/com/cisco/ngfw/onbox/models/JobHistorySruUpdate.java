/*
 * Adds no fields or methods; only its type sets it apart from JobHistoryEntity.
 */
package com.cisco.ngfw.onbox.models;

public class JobHistorySruUpdate extends JobHistoryEntity {
}
