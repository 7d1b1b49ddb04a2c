/*
 * Carries whether the peer is running; NGFWMessagingClient subscribes to it to allow or refuse
 * requests.
 */
package com.cisco.ngfw.onbox.messaging.events;

public class PeerStatusEvent {

    private boolean peerRunning;

    public boolean isPeerRunning() {
        return peerRunning;
    }
    public void setPeerRunning(boolean peerRunning) {
        this.peerRunning = peerRunning;
    }
}
