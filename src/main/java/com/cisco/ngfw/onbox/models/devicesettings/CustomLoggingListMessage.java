/*
 * One message-ID criterion for a custom logging list: a required start ID and an optional end ID.
 * Both IDs are limited to six-digit values, and the type is Comparable so lists can hold these
 * criteria in sorted order.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class CustomLoggingListMessage extends NestedEntity implements Comparable<CustomLoggingListMessage>{

    private static final int MESSAGE_START_ID = 100000;

    private static final int MESSAGE_END_ID = 999999;

    /**
     * Accepts 100000 through 999999 inclusive, so 99999 and 1000000 are rejected.
     */
    @Range(min = MESSAGE_START_ID, max = MESSAGE_END_ID, message = "VAL.invalidLoggingListMessageId|{min}|{max}")
    @NotNull
    private Integer messageStartId;

    @Range(min = MESSAGE_START_ID, max = MESSAGE_END_ID, message = "VAL.invalidLoggingListMessageId|{min}|{max}")
    private Integer messageEndId;

    public CustomLoggingListMessage() {}

    public CustomLoggingListMessage(Integer startId) {
        this.messageStartId = startId;
    }

    public CustomLoggingListMessage(Integer startId, Integer endId) {
        this(startId);
        this.messageEndId = endId;
    }

    public Integer getMessageStartId() {
        return messageStartId;
    }

    public void setMessageStartId(Integer messageStartId) {
        this.messageStartId = messageStartId;
    }

    public Integer getMessageEndId() {
        return messageEndId;
    }

    public void setMessageEndId(Integer messageEndId) {
        this.messageEndId = messageEndId;
    }

    /**
     * Orders by start ID, then by end ID with null first. For example, (100000, null) sorts before
     * (100000, 100005), which sorts before (100001, null). Only equal start and end IDs compare as
     * 0.
     */
    @Override
    public int  compareTo(CustomLoggingListMessage otherMessage){
        return ComparisonChain.start().compare(getMessageStartId(), otherMessage.getMessageStartId())
                .compare(getMessageEndId(), otherMessage.getMessageEndId(),  Ordering.natural().nullsFirst())
                .result();
    }
}
