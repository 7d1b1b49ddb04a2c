package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * {@link ManagementEntity} for the audit event instances.
 *
 * @param <T> Data object type for different audit events
 */


@JsonIgnoreProperties("version")
@ApiHttpFilterKeys({"type", "entitytype", "sourceip", "user", "entityid", "name", "timestamp"})
public class AuditEvent<T extends AuditBaseEventData> extends ManagementEntity {
    /**
     * Default user name when none is given.
     */
    public static final String USER_NAME_SYSTEM = "SYSTEM";

    /**
     * Default source IP when none is given.
     */
    public static final String SOURCE_IP_SYSTEM = "SYSTEM";

    /**
     * Source of the incoming request.
     */
    private String sourceIp;

    /**
     * Name of the requesting user.
     */
    private String userName;

    /**
     * Timestamp of the action. Milliseconds within UTC time zone.
     */
    private long timeStamp;

    /**
     * Event data of the audit event.
     */
    private T eventData;


    public AuditEvent(String sourceIp, String userName, T eventData) {
        // Stamps the event with the current time in UTC epoch milliseconds.
        this(sourceIp, userName, DateTime.now(DateTimeZone.UTC).getMillis(), eventData);
    }

    public AuditEvent(String sourceIp, String userName, long timeStamp, T eventData) {
        // A null or empty source IP becomes SYSTEM, marking the event as internal rather than from
        // a request.
        this.sourceIp = valueOrDefault(sourceIp, SOURCE_IP_SYSTEM);
        // A null or empty user name becomes SYSTEM.
        this.userName = valueOrDefault(userName, USER_NAME_SYSTEM);
        this.timeStamp = timeStamp;
        this.eventData = eventData;
    }

    // No-argument constructor for deserialization; the SYSTEM defaults are not applied, so fields
    // stay null and the timestamp is 0.
    public AuditEvent() {}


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

    private static String valueOrDefault(String value, String defaultValue) {
        // Treats the empty string like null, so passing "" for the user name gives SYSTEM.
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }

        return value;
    }
}
