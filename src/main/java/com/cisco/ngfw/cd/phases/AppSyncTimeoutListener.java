/*
 * Listens for the cluster app-sync timeout message or an HA abort and records that either arrived.
 * If asked at construction, it also interrupts the thread that created it when that thread is in a
 * timed wait.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.EventListener;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

public class AppSyncTimeoutListener implements EventListener {

    boolean _appSyncTimeOutReceived = false;
    Thread interruptableThread = null;
    private static Logger logger = Logger.getLogger(AppSyncTimeoutListener.class);

    /**
     * The constructing thread is kept only when the flag is set, so the listener must be built on
     * the thread that will wait.
     */
    public AppSyncTimeoutListener(boolean interruptOnAppSyncTimeout) {
	if (interruptOnAppSyncTimeout) {
	    interruptableThread = Thread.currentThread();
	}
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
	_appSyncTimeOutReceived = true;
	logger.info("handling message" + msg.getName());
	abortAnyRequests();
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
	return ("Cluster-App-Sync-Timeout".equalsIgnoreCase(msg.getName()));
    }

    @Override
    public void handleAbortHaDeployment(MessageType msg) {
	logger.error("AbortHaDeployment received in AppSyncTimeoutListener");
	_appSyncTimeOutReceived = true;
	abortAnyRequests();
    }

    public boolean getAppSyncTimeOutStatus() {
	return _appSyncTimeOutReceived;
    }

    public void abortAnyRequests() {
	if (interruptableThread != null) {
	    // A thread that is running, or waiting without a timeout, is left alone; only one in
	    // TIMED_WAITING is interrupted.
	    if (interruptableThread.getState() == Thread.State.TIMED_WAITING) {
		interruptableThread.interrupt();
	    }
	}
    }

}
