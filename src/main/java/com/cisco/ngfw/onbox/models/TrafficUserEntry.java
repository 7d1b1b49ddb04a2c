/*
 * Traffic entry for users; it keeps the name and identity source unchanged.
 */
package com.cisco.ngfw.onbox.models;

public class TrafficUserEntry extends TrafficEntry {

}
