/*
 * A single custom-logging criterion pairing a severity level with a log class. It is Comparable so
 * CustomLoggingList can keep these criteria in a TreeSet.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.LogLevel;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import javax.validation.constraints.NotNull;

public class CustomLoggingListLogLevel extends NestedEntity implements Comparable<CustomLoggingListLogLevel> {


    /**
     * Both fields are required by validation, but the constructors can leave either one null until
     * validation runs.
     */
    @NotNull
    private LogLevel severityLogLevel;

    @NotNull
    private LogClass className;

    public CustomLoggingListLogLevel() { }

    public CustomLoggingListLogLevel(LogLevel level) {
        this.severityLogLevel = level;
    }

    public CustomLoggingListLogLevel(LogLevel level, LogClass loggingclass) {
        this(level);
        this.className = loggingclass;
    }

    public LogLevel getSeverityLogLevel() {
        return severityLogLevel;
    }

    public void setSeverityLogLevel(LogLevel severityLogLevel) {
        this.severityLogLevel = severityLogLevel;
    }

    public LogClass getClassName() {
        return className;
    }

    public void setClassName(LogClass className) {
        this.className = className;
    }

    /**
     * Compares severity first with natural ordering, and uses class name only to break ties. A
     * null class name sorts first. Severity has no null-safe comparator, so a null severity fails
     * here. When both fields are equal the result is 0, and a TreeSet treats the pair as a
     * duplicate.
     */
    @Override
    public int  compareTo(CustomLoggingListLogLevel otherMessage){
        return ComparisonChain.start()
                .compare(getSeverityLogLevel(), otherMessage.getSeverityLogLevel())
                .compare(getClassName(), otherMessage.getClassName(), Ordering.natural().nullsFirst())
                .result();
    }

}
