/*
 * Console log filter built on DeviceLogFilterBase, with constructors for the default state, the
 * enabled flag alone, or severity plus the enabled flag.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

public class ConsoleLogFilter extends DeviceLogFilterBase{

	private static final long serialVersionUID = 4876883546093488101L;

		public ConsoleLogFilter()
		{
			super();
		}

		public ConsoleLogFilter(boolean loggingEnabled) {
			super(loggingEnabled);
		
		}
		
		/**
		 * Implicitly runs the no-argument super constructor first, then overwrites severity and
		 * the enabled flag through the inherited setters.
		 */
		public ConsoleLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled) {
			
			setSeverityLogLevel(logLevel);
			setLoggingEnabled(loggingEnabled);
		}
		
	}
