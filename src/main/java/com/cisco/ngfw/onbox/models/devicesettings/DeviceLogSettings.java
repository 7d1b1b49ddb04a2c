/*
 * Groups the device's console, syslog-server and buffered logging filters into one configuration
 * entity. A convenience overload builds the console filter from a level and flag.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployToSSP;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import javax.validation.Valid;

public class DeviceLogSettings extends ConfigEntity implements DeployToSSP {

	private static final long serialVersionUID = 1L;

	/**
	 * Filter used for console logging
	 */
	private ConsoleLogFilter consoleLogFilter;

	/**
	 * Filter used for Syslog server
	 */
	@Valid
	private SyslogServerLogFilter syslogServerLogFilter;

    /**
     * Represents the filter needed for buffered logging.
     */
    @Valid
	private BufferedLogging bufferedLogging;

	public DeviceLogSettings() {
	}

	public SyslogServerLogFilter getSyslogServerLogFilter(){
		return this.syslogServerLogFilter;
	}

	public void setSyslogServerLogFilter(SyslogServerLogFilter serverLogFilter){
		this.syslogServerLogFilter = serverLogFilter;
	}

	public ConsoleLogFilter getConsoleLogFilter() {
		return this.consoleLogFilter;
	}

	public void setConsoleLogFilter(ConsoleLogFilter consoleLogFilter) {
		this.consoleLogFilter = consoleLogFilter;
	}

	/** Builds the console log filter from a level and an enabled flag. */
	public void setConsoleLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled) {
		// Replaces any existing console filter with a new instance rather than modifying it in
		// place.
		ConsoleLogFilter consoleLogFilter = new ConsoleLogFilter(logLevel, loggingEnabled);
		setConsoleLogFilter(consoleLogFilter);
	}


	/**
	 * Returns true whatever the filters hold, so device logging is always reported as enabled.
	 */
	public Boolean getDeviceLoggingEnabled() {
		return true;
	}

    public BufferedLogging getBufferedLogging() {
        return bufferedLogging;
    }

    public void setBufferedLogging(BufferedLogging bufferedLogging) {
        this.bufferedLogging = bufferedLogging;
    }

}
