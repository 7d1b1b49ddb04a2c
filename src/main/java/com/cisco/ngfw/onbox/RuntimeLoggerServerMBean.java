/*
 * Management interface through which a JMX client such as RuntimeLoggerUtil reaches
 * RuntimeLoggerServer's level setters.
 */
package com.cisco.ngfw.onbox;

import java.io.IOException;

import javax.management.ObjectName;

public interface RuntimeLoggerServerMBean{

    public ObjectName getObjectName();

    public void setLoggerLevel(String name, String level) throws ClassNotFoundException;

    public void setLoggerLevel(String name, String level, String dir) throws ClassNotFoundException, IOException;
}
