/*
 * Abstract base for the device log filters, holding whether logging is on and the minimum severity
 * to log. The severity starts at EMERGENCY.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

public abstract class DeviceLogFilterBase extends NestedEntity {

    private static final long serialVersionUID = 1L;
    private static final SeverityLogLevelType DEFAULT_SEVERITY_LOG_LEVEL = SeverityLogLevelType.EMERGENCY;

    /**
     * A boxed Boolean, so it stays null after the no-argument constructor until a setter runs.
     */
    private Boolean loggingEnabled;

    private SeverityLogLevelType severityLogLevel = DEFAULT_SEVERITY_LOG_LEVEL;

    public DeviceLogFilterBase(){

	}

	/**
	 * Creates a new object with the specified value of {@link #loggingEnabled}
	 */
	public DeviceLogFilterBase(boolean loggingEnabled){
		// Going through the setter means a subclass override of setLoggingEnabled also runs for
		// this constructor.
		setLoggingEnabled(loggingEnabled);
	}


	public SeverityLogLevelType getSeverityLogLevel() {
		return this.severityLogLevel;
	}

	public void setSeverityLogLevel(SeverityLogLevelType severityLogLevel) {
		this.severityLogLevel = severityLogLevel;
	}

	public Boolean getLoggingEnabled() {
		return this.loggingEnabled;
	}

	public void setLoggingEnabled(Boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
}
