/*
 * A single thread object whose run deletes unfinished queue rows and then shuts down the websocket
 * connection handler.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;

public class JvmShutDownHook extends Thread {

	/**
	 * Created eagerly, with a private constructor, so getJvmShutDownHook always returns this same
	 * thread.
	 */
	private static JvmShutDownHook instance = new JvmShutDownHook();

	private JvmShutDownHook() {
	}

	public static JvmShutDownHook getJvmShutDownHook() {
		return instance;
	}

	public void run() {
		LogUtil.info(JvmShutDownHook.class, "Cleaning the incompleted execution as JVM is shutting down");
		cleanUnstableData();
	}

	public static void cleanUnstableData() {
		CleanUpUtility.cleanUnstableData();
		CSDExecutor.cleanUpExecutorAndDB();
		LogUtil.info(JvmShutDownHook.class, "JVM Shutdown hook's operation completed");
	}

}
