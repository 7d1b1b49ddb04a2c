/*
 * Plugs CSD into the NGFW application lifecycle. start runs the CSDExecutor launcher on a daemon
 * thread. If that thread is still alive, stop clears the retry flag, shuts down the websocket
 * connection and interrupts the thread, in that order. getHbmFiles supplies no files.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.ngfw.NgfwApplication;

import java.util.List;

public class CSDLauncher implements NgfwApplication {

    CSDExecutor.CSDAppLauncher csdMain = null;
    Thread csdMainThread = null;

    @Override
    public void start() {
        try {

            LogUtil.info(CSDLauncher.class,"Starting the CSD...");
            csdMain = CSDExecutor.initializeConnectionHandlerThread();
            csdMainThread = new Thread(csdMain);
            // As a daemon thread, the launcher does not keep the JVM running by itself.
            csdMainThread.setDaemon(true);
            csdMainThread.start();

        } catch (Throwable e) {
        	// Throwable is caught, so a failed start is logged and never reaches the caller.
        	LogUtil.error(CSDLauncher.class, "Error in CSD process thread.", e);
        }
    }

    @Override
    public void stop() {
    	LogUtil.info(CSDLauncher.class,"Stopping the CSD...");
        if (csdMainThread != null && csdMainThread.isAlive()) {
            try {
                // The flag is cleared before shutdown so that enableWebSocketConnectionOnFTD skips
                // reconnecting once stop has begun.
                CSDExecutor.setRetryWebSocketConnection(false);
                CSDExecutor.cleanUpExecutorAndDB();
                // The interrupt ends blocking sleeps or the watcher's take() on the launcher
                // thread, which then reaches its cleanup.
                csdMainThread.interrupt();
            } catch (Exception e) {
            	LogUtil.error(CSDLauncher.class, "Error in CSD process thread.", e);
            }

        }
    }

    @Override
    public List<String> getHbmFiles() {
        return null;
    }

}
