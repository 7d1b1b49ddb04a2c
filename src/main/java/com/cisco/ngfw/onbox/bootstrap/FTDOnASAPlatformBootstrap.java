package com.cisco.ngfw.onbox.bootstrap;

/**
 * Platform bootstrap of the default platform: the standard platform bootstrap, with no platform
 * object to create before it (unlike the SSP and MIO platforms).
 */
public class FTDOnASAPlatformBootstrap extends PlatformBootstrap {
}
