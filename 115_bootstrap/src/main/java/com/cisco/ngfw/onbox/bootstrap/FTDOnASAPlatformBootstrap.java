package com.cisco.ngfw.onbox.bootstrap;

/**
 * Platform bootstrap of the default platform: only the NTP objects of {@link PlatformBootstrap}.
 */
public class FTDOnASAPlatformBootstrap extends PlatformBootstrap {
}
