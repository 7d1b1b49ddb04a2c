package com.cisco.ngfw.onbox.backend.pjb.models;

/**
 * This class defines the AMPCloudConfiguration data format needed
 * to be converted to Json for Amp connection scripts.
 */
public class AMPCloudConnectionData implements PerlObjectData
{

}
