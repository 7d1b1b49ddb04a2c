package com.cisco.ngfw.onbox.discard.handlers;

/** Implemented by handlers that restore a Snort deployment table when the uncommitted config is discarded.
 */
public interface SnortDeploymentTableDiscardHandler {

    /** Method running when we need to do Discard.
     */
    void onDiscard();

}
