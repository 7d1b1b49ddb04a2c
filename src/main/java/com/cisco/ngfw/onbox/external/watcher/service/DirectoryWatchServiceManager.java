/*
 * Wires a fixed set of change-event handlers, each injected by qualifier, into the shared
 * directory watch service and starts that service when the application context is refreshed. On
 * startup, onSystemStartup calls doStartWatcherService. That method first registers every handler,
 * once, under the object lock and a guard flag. Only then does it start the watcher, so the
 * watcher builds its per-file table from the full handler list. stopService stops the watcher only
 * after registration has taken place.
 */
package com.cisco.ngfw.onbox.external.watcher.service;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.external.watcher.HandleChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;

public class DirectoryWatchServiceManager implements NgfwApplicationStartupListener {

    private static Logger logger = LoggerFactory.getLogger(DirectoryWatchServiceManager.class);

    /**
     * Collects the handlers and runs the watcher thread. Handlers must be registered before
     * startWatcher, because that call reads the handler list only when it first creates the
     * watcher.
     */
    @Autowired
    private NGFWDirectoryWatchService nGFWDirectoryWatchService;

    /**
     * Each HandleChangeEvent field is picked by its qualifier name from several beans of the same
     * type. Because these are required injections, a missing qualifier fails context startup.
     */
    @Autowired
    @Qualifier("geolocation")
    private HandleChangeEvent geoLocationHandler;

    @Autowired
    @Qualifier("vdb")
    private HandleChangeEvent vdbHandler;
    
    @Autowired
    @Qualifier("hostname")
    private HandleChangeEvent cliSyncHostnameHandler;

    @Autowired
    @Qualifier("dns")
    private HandleChangeEvent cliSyncDnsHandler;

    @Autowired
    @Qualifier("sshAccess")
    private HandleChangeEvent cliSyncSSHAccessEvent;

    @Autowired
    @Qualifier("httpAccess")
    private HandleChangeEvent cliSyncHTTPAccessEvent;

    @Autowired
    @Qualifier("mgmtIp")
    private HandleChangeEvent cliSyncIPEventHandler;

    @Autowired
    @Qualifier("userIdentity")
    private HandleChangeEvent userIdentityHandler;

    @Autowired
    @Qualifier("password")
    private HandleChangeEvent passwordChangedhandler;

    @Autowired
    @Qualifier("sru")
    private HandleChangeEvent handleCLISyncSRUEvent;

    @Autowired
    @Qualifier("import")
    private HandleChangeEvent handleCLIDbImportEvent;
    
    /*
     * To handle changing aup-config cli configuration
     */
    @Autowired
    @Qualifier("aupUrlCategories")
    private HandleChangeEvent handleAupURLCategoriesChangedEvent;

    /*
     * To handle changing threat-intelligence cli configuration group
     */

    @Autowired
    @Qualifier("threatUrlCategories")
    private HandleChangeEvent HandleThreatURLCategoriesChangedEvent;
    
    /*
     * To handle changing cli configuration db logging
     */
    @Autowired
    @Qualifier("loggingconf")
    private HandleChangeEvent reloadLoggingConfEvent;
    
    /*
     * To handle db integrity check config changed event
     */
    @Autowired
    @Qualifier("dbinteg")
    private HandleChangeEvent dbIntegChangeEvent;

    /*
     * event handler for patch history changes
     */
    @Autowired
    @Qualifier("patchHistory")
    private HandleChangeEvent patchHistoryChangedEvent;

    /*
     * event handler for HTTP proxy changes
     */
    @Autowired
    @Qualifier("httpproxy")
    private HandleChangeEvent handleHTTPProxyChangedEvent;

    /**
     * Injected like the other handlers and registered last, after the HTTP proxy handler.
     */
    @Autowired
    @Qualifier("rule-states-diff")
    private HandleChangeEvent handleCLISyncRuleStatesDiffEvent;

    /**
     * Read and written only inside synchronized methods. Repeated startups therefore register the
     * sixteen handlers once instead of appending duplicates to the service's list.
     */
    private boolean isHandlersRegistered = false;

    /**
     * Synchronized, so two concurrent callers cannot both see the flag as false. The order of
     * these calls becomes the order of the service's handler list.
     */
    private synchronized void registerHandlers() {
        if(!isHandlersRegistered) {
            logger.info("registerHandlers() - Start");
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.cliSyncHostnameHandler);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.cliSyncDnsHandler);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.cliSyncIPEventHandler);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.userIdentityHandler);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.cliSyncSSHAccessEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.passwordChangedhandler);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.cliSyncHTTPAccessEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.handleCLISyncSRUEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.handleCLIDbImportEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.handleAupURLCategoriesChangedEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.HandleThreatURLCategoriesChangedEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.reloadLoggingConfEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.dbIntegChangeEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.patchHistoryChangedEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.handleHTTPProxyChangedEvent);
            nGFWDirectoryWatchService.registerDirectoryWatchProperties(this.handleCLISyncRuleStatesDiffEvent);
            // Set only after all sixteen registration calls have returned.
            isHandlersRegistered = true;
            logger.info("registerHandlers() - End");
        }
    }

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
    	// Startup work lives in doStartWatcherService, so a subclass that overrides this method to
    	// do nothing skips both registration and the watcher start.
    	doStartWatcherService();
    }
    
	protected void doStartWatcherService() {
    	logger.info("doStartWatcherService() - Starts");
    	// Must run before startWatcher. startWatcher fills the watcher's properties from the
    	// handler list at creation and returns early on later calls, so a handler added afterwards
    	// gets no entry.
    	registerHandlers();
        nGFWDirectoryWatchService.startWatcher();
        logger.info("doStartWatcherService() - Ends");
	}
	
	/**
	 * Uses the same lock as registerHandlers, and nothing is stopped before registration. The flag
	 * is not reset, so a later start reuses the registered handlers without adding them again.
	 */
	public synchronized void stopService() {
		if(this.isHandlersRegistered) {
			nGFWDirectoryWatchService.stopWatcher();
		}
	}
}
