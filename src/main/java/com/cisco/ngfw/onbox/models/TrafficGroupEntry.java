/*
 * Adds no fields or methods; it only names a distinct TrafficEntry subtype.
 */
package com.cisco.ngfw.onbox.models;

public class TrafficGroupEntry extends TrafficEntry {
}
