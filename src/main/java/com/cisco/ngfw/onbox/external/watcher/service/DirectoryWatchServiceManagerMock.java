package com.cisco.ngfw.onbox.external.watcher.service;

import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The Class is used to override the default startup of DirectoryWatchService
 * and should be used only in test scenarios.
 */
public class DirectoryWatchServiceManagerMock extends DirectoryWatchServiceManager {

	/**
	 * Skipping startup means no handlers are registered and no watcher thread is started;
	 * stopService() then does nothing.
	 */
	@Override
	public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
		// DO NOTHING
	}
}
