package com.cisco.ngfw.onbox.backend.repositories.adapters;

/**
 * Implementers override only what they need, since the single callback has an empty default body.
 */
public interface EasySetupLifecycleListener {

  /**
   * Listener fired upon completion of easy setup configuration.
   */
  default void onEasySetupDone() {};

}
