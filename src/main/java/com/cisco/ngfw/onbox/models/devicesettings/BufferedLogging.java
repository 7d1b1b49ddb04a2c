/*
 * Nested settings for buffered logging: an on/off flag, a minimum log level, an optional custom
 * logging list, and a bounded buffer size. Only validation enforces the buffer range; the setters
 * store values as given.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.LogLevel;

import org.hibernate.validator.constraints.Range;

public class BufferedLogging extends NestedEntity
{
    /**
     * New instances start at EMERGENCY until setLogLevel replaces it.
     */
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.EMERGENCY;

    /**
     * Boxed Boolean, so a caller can set it to null even though it starts as false.
     */
    private Boolean loggingEnabled = false;
    private LogLevel logLevel = DEFAULT_LOG_LEVEL;
    private CustomLoggingList customList = null;

    @Range(min = 4096L, max = 52428800L, message = "VAL.notInRange|{min}|{max}")
    private Long bufferSize;

    public BufferedLogging ()
    { }

    /**
     * Goes through the setter so only the flag changes, while the level, list and size keep their
     * field defaults.
     */
    public BufferedLogging (boolean loggingEnabled)
    {
        setLoggingEnabled(loggingEnabled);
    }

    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    public Long getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(Long bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public CustomLoggingList getCustomList() {
        return customList;
    }

    public void setCustomList(CustomLoggingList customList) {
        this.customList = customList;
    }

    public Boolean getLoggingEnabled()
    {
        return loggingEnabled;
    }

    public void setLoggingEnabled(Boolean loggingEnabled)
    {
        this.loggingEnabled = loggingEnabled;
    }
}
