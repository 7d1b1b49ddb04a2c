/*
 * Contract mapping a command to the request body template that goes with it.
 */
package com.cisco.smx.reporting.monitor.communication.template;

/**
 * Gives the request body template of a device command.
 */
public interface TemplateManager {

    String getTemplateFor(String command);
}
