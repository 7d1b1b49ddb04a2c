/*
 * String hash codes of three element names, so that a parser can switch on the hash of an
 * element's name instead of comparing strings.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

/**
 * Hash codes of the element names of the threat detection statistics that the firewall data
 * parser handler tracks.
 */
public interface HPMFWDataParserConstants {

    int basicThreat = "basic-threat".hashCode();

    int total = "total".hashCode();

    int current = "current".hashCode();
}
