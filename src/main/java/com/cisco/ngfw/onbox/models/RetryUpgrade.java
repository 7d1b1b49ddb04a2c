/*
 * Model type extending OperationalEntity that adds no fields of its own.
 */
package com.cisco.ngfw.onbox.models;

public class RetryUpgrade extends OperationalEntity {

    public RetryUpgrade() {}
}
