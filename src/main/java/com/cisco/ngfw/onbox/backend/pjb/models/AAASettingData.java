package com.cisco.ngfw.onbox.backend.pjb.models;

/**
 * Info on the AAA settings required for creating a ldap/radius realm.
 */
public class AAASettingData implements PerlObjectData {

}
