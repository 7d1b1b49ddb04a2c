/*
 * Job execution variant that carries an IP address and, unlike the base class default of true,
 * asks not to be reloaded from the database before it runs.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class JobExecutionImmediate<S extends JobHistoryEntity> extends JobExecution<S> {
    /**
     * Only semicolons and HTML are rejected; the address format itself is not checked.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean reloadJobExecutionFromDbBeforeRun() {
        return false;
    }
}
