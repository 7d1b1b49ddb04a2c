/*
 * Adds no members; it only names a distinct ZoneBase subtype.
 */
package com.cisco.ngfw.onbox.models;

public class TunnelZone extends ZoneBase {
}
