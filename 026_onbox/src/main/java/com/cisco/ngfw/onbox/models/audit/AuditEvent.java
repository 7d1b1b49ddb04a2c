/*
 * Base audit record holding who acted (source IP and user name), when, and optional typed event
 * data; subclasses add entity details. The constructors set the fields and getters only read them.
 * A missing or empty source or user is stored as SYSTEM.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonIgnoreProperties("version")
public class AuditEvent<T extends AuditBaseEventData> extends ManagementEntity {

    public static final String USER_NAME_SYSTEM = "SYSTEM";
    public static final String SOURCE_IP_SYSTEM = "SYSTEM";

    private String sourceIp;
    private String userName;
    private long timeStamp;
    private T eventData;

    public AuditEvent(String sourceIp, String userName, T eventData) {
        // The instant is taken as epoch milliseconds; choosing UTC does not change the millisecond
        // count, only how the DateTime would print.
        this(sourceIp, userName, DateTime.now(DateTimeZone.UTC).getMillis(), eventData);
    }

    public AuditEvent(String sourceIp, String userName, long timeStamp, T eventData) {
        this.sourceIp = valueOrDefault(sourceIp, SOURCE_IP_SYSTEM);
        this.userName = valueOrDefault(userName, USER_NAME_SYSTEM);
        this.timeStamp = timeStamp;
        this.eventData = eventData;
    }

    public AuditEvent() {
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public String getUserName() {
        return userName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public T getEventData() {
        return eventData;
    }

    /**
     * Null and empty both fall back, e.g. a userName of "" becomes "SYSTEM", while a value of only
     * spaces is kept as it is.
     */
    private static String valueOrDefault(String value, String defaultValue) {
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        return value;
    }
}
