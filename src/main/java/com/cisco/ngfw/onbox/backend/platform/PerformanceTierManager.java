package com.cisco.ngfw.onbox.backend.platform;

/**
 * Manager that listens on eval licensing initiated workflow, deregistration events and
 * licensing sync events, to determine if virtual performance tier capability needs to be enabled or
 * disabled.
 */
public interface PerformanceTierManager {
  /**
   * Capability used when a connection has no performance tier.
   */
  String LEGACY_LICENSING_CAPABILITY = "FTDv";
}
