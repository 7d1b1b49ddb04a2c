package com.cisco.ngfw.onbox.deploy.listeners;

/**
 * Listener to be implemented to any classes that might need to listen to deployment manager events.
 */
public interface DeploymentRunnerEventListener {
  /**  
   * Called when a forceful cleanup of the running deployment is attempted.
   */
  void forcefulCleanUp();
}
