/*
 * Message key for rejecting more than one syslog server.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public class IntrusionSettingsMessageTemplateNames {
    public static String VAL_INTRUSSION_SETTINGS_TOO_MANY_SYSLOG_SERVERS = "VAL.intrusionSettingsTooManySyslogServers";
}
