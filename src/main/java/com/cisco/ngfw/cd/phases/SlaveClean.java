/*
 * Reuses StandbyClean unchanged under its own class, adding no members.
 */
package com.cisco.ngfw.cd.phases;

public class SlaveClean extends StandbyClean {

};
