/*
 * Five plain constants naming the action kind; they carry no data or behavior.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access;

public enum ActionType {
    CREATE, EDIT, DELETE, GET, GETALL
}
