package com.cisco.csd.websocket.common.utils;

import com.cisco.csd.websocket.client.CSDExecutor;
import com.cisco.csd.websocket.client.JvmShutDownHook;
import com.cisco.csd.websocket.client.TextMessageHandler;

/**
 * Command-line entry that runs one JSON request through TextMessageHandler without a websocket.
 */
public class TestExecutor {

	public static void main(String args[]) throws InterruptedException {
		if (args.length == 0) {
			System.out.print("To execute automation, please provide proper JSON input\n");
			return;
		}
		int runnungProcessCount = CSDConstants
				.getRunnungProcessCount("com.cisco.csd.websocket.client.CSDExecutor");
		LogUtil.info(TestExecutor.class,
				"CSD APP running process count = " + runnungProcessCount);
		// Refuses to run while any CSDExecutor process is alive, so the two never act at once.
		if (runnungProcessCount >= 1) {
			System.out
					.println("CSD App is already running. TestExecutor is not allowed to run. Either De-activate the Smart License or run pmtool disableById CSDApp before running TestExecutor");
			return;
		}

		LogUtil.info(TestExecutor.class, "Setting NGFW Environment Now");
		// Must run before the handler is made: on FMC the handler registers the shutdown hook that
		// a status check or resend removes below.
		CSDConstants.setNGFWEnvironment();
		TextMessageHandler textMessageHandler = new TextMessageHandler(null);
		LogUtil.info(TestExecutor.class, "# of arguments =" + args.length);
		// A second argument marks a status check or resend; the shutdown hook, registered on FMC
		// only, must be removed first, retrying until it succeeds.
		if (args.length > 1 && CSDConstants.NGFWEnvironment.FMC.equals(CSDExecutor.ngfwEnvironment)) {
			LogUtil.info(TestExecutor.class,
					"Identified as a status check/resend  Automation execution request . Trying to Removing shutdown hook now");
			boolean isSuccessfullyDeregistered = false;
			LOOP: do {
				LogUtil.info(TestExecutor.class,
						"Trying to Removing shutdown hook now");
				isSuccessfullyDeregistered = Runtime.getRuntime()
						.removeShutdownHook(JvmShutDownHook.getJvmShutDownHook());
				if (!isSuccessfullyDeregistered) {
					LogUtil.info(TestExecutor.class,
							"The shutdown hook could not be removed successfully. Probably Another thread has not yet registered. Sleep current thread for 30 msec");
				
					// Sleeps 30000 ms, i.e. 30 seconds, between attempts; the loop never ends if
					// removal keeps failing.
					Thread.currentThread().sleep(30000);
					continue LOOP;

				} else {
					LogUtil.info(TestExecutor.class,
							"Successfully Removed the jvm shutdown hook");
				}
			} while (isSuccessfullyDeregistered == false);

		}

		textMessageHandler.handleMessage(args[0]);

	}

}
