/*
 * Callback that receives the reason text when enabling fails.
 */
package com.cisco.ngfw.onbox.backend.util;

@FunctionalInterface
public interface SmartAgentEnableFailedCallback {

    void execute(String s);
}
