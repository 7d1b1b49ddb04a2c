/*
 * Listens on the event bus for ChangeEvents whose source is a completion string and refreshes the
 * field caches listed for that string through EventAdminRequestDispatcher. The static map from
 * source string to cache names is filled once when the class loads and is only read after that.
 */
package com.cisco.sensor.eventing.cacheupdate;

import com.cisco.sensor.reporting.query.EventAdminRequestDispatcher;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateCachesHandler  
{  
	private static final String clazz = UpdateCachesHandler.class.getName(); 

	private static Logger logger = LoggerFactory.getLogger(UpdateCachesHandler.class);

	private static final String DEPLOYMENT_COMPLETE = "ngfw.deploy.complete";
	private static final String SRU_INSTALL_COMPLETE = "ngfw.sru.install.complete";
	private static final String GEODB_INSTALL_COMPLETE = "ngfw.geodb.install.complete";
	public static final String USERS_IMPORT_COMPLETE = "ngfw.users.import.complete";
	public static final String VDB_INSTALL_COMPLETE = "ngfw.vdb.install.complete";
    private static Map<String, String[]>eventToCachesMap = new HashMap<String, String[]>();

    static {
		eventToCachesMap.put(DEPLOYMENT_COMPLETE, new String[]{ "FirewallPolicyRule", "InterfaceUUID", "ZoneUUID", "PolicyUUID",
			"FirewallPolicyUUID", "ContextUUID", "FileAnalysisStatus", "FileType", "FileTypeCategory", "IDSEventMessageMap",
			"IDSEventClassMap", "SSLPolicyRule", "IntrusionPolicyUUID", "InterfaceUUID"});
		eventToCachesMap.put(SRU_INSTALL_COMPLETE, new String[]{ "IDSEventMessageMap", "IDSEventClassMap"});
		eventToCachesMap.put(GEODB_INSTALL_COMPLETE, new String[]{ "CountryCodeMap"});
		eventToCachesMap.put(USERS_IMPORT_COMPLETE, new String[]{ "UserIdentities"});
		// A VDB install is a known source with no caches, so it triggers updateAllFieldCaches with
		// an empty array instead of the unknown-source log.
		eventToCachesMap.put(VDB_INSTALL_COMPLETE, new String[]{});
    }

    /**
     * Guava calls this for each ChangeEvent posted on a bus this handler is registered with,
     * including subclasses.
     */
    @Subscribe
    public void recordChange(ChangeEvent e) 
    {  
    	// The source must be a String; any other source type throws ClassCastException here.
    	String eventSource = (String) e.getSource();
    	if (eventToCachesMap.containsKey(eventSource)) {
	    	logger.info(clazz, "Received change event, refreshing caches");
			EventAdminRequestDispatcher.updateAllFieldCaches(eventToCachesMap.get(eventSource));
    	} else {
	    	// Unknown sources are logged and dropped, and no cache is refreshed.
	    	logger.error(clazz, String.format("Unknown source %s, ignoring event", eventSource));
    	}  
    }
}
