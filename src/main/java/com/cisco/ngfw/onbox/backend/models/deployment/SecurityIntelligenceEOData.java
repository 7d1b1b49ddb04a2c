/*
 * Turns a security intelligence policy into deployment data: network and URL whitelists and
 * blacklists, DNS logging settings and a list of pseudo rules. The policy constructor sorts each
 * sub-policy's entries into typed buckets (object, group, list) through the build methods. It
 * attaches one logging instance that both blacklists and the DNS logging share, then calls
 * updatePseudoRules. updatePseudoRules derives one pseudo rule per distinct uuid across the four
 * lists, and each list setter reruns it. The nested types hold the bucketed entries, and blacklist
 * entries also carry an action string.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.securityintelligence.BlacklistAction;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURL;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class represents the Security Intelligence Policy Child Objects.
 * Child Objects represented here are as follows:
 * - Network Whitelist
 * - Network Blacklist
 * - URL Whitelist
 * - URL BL
 * - Security Intelligence Logging
 * 
 * */

public class SecurityIntelligenceEOData implements SqliteObjectData{

	private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceEOData.class);
	/**
	 * First pseudo rule id. It is held as a long because the value is above the int range, and ids
	 * count up by one from here for each rule built in one pass.
	 */
	private static long STARTING_PSEUDO_RULE_ID=2147483648l;
	private WhitelistType networkWhitelist;
	private BlacklistType networkBlacklist;
	private WhitelistType urlWhitelist;
	private BlacklistType urlBlacklist;
	/**
	 * Null after the empty constructor. It is set by the policy constructor or by setDnsPolicy.
	 */
	private String dnsPolicy;
	private SecurityIntelligenceLogging dnsLogging;
	/**
	 * Derived by updatePseudoRules from the four lists and replaced by a new list on each run
	 * rather than edited in place.
	 */
	private List<PseudoRuleEOData> pseudoRules;
	
	/**
	 * Gives an empty state: all four lists empty, no pseudo rules, no DNS policy, and logging with
	 * dc and enabled both 0. One logging instance is shared by both blacklists and dnsLogging, so
	 * a change made to it through one getter shows through the others.
	 */
	public SecurityIntelligenceEOData() {
		SecurityIntelligenceLogging logging = new SecurityIntelligenceLogging();
		logging.setDc(0);
		logging.setEnabled(0);
		this.networkWhitelist=new WhitelistType();
		this.networkBlacklist=new BlacklistType();
		this.networkBlacklist.setLogging(logging);
		this.urlWhitelist=new WhitelistType();
		this.urlBlacklist=new BlacklistType();
		this.urlBlacklist.setLogging(logging);
		this.pseudoRules=new ArrayList<PseudoRuleEOData>(0);
		this.dnsLogging=logging;
		this.dnsPolicy=null;
	}
	
	/*
	 * Builds the deployment data from the given Security Intelligence policy
	 * */
	public SecurityIntelligenceEOData(SecurityIntelligencePolicy siPolicy) {
		//setup logging and syslog attributes
		SecurityIntelligenceLogging logging = new SecurityIntelligenceLogging();
		// The logging object is built once and shared like in the empty constructor. dc is fixed
		// at 1 here instead of 0, and enabled maps true to 1 and false to 0.
		boolean isLogEnabled=siPolicy.getLogEnabled();
		SyslogServer syslogServer=siPolicy.getSyslogServer();
		logging.setDc(1);
		logging.setEnabled((isLogEnabled)?1:0);
		// Without a syslog server the syslog field stays unset.
		if(syslogServer!=null){
			logging.setSyslog(syslogServer.getUuid());
		}
		
		// If the network or URL sub-policy is null, its whitelist and blacklist fields get empty
		// lists, since updatePseudoRules below needs all four to be non-null.
		SecurityIntelligenceNetworkPolicy netPolicy=siPolicy.getSecurityIntelligenceNetworkPolicy();
		if(netPolicy!=null) {
			this.networkWhitelist=buildNetworkWhitelistType(netPolicy.getWhitelist());
			BlacklistType blacklist = new BlacklistType();
			// Only the block-list side of the network sub-policy is read, and every entry gets the
			// "block" action.
			this.networkBlacklist=buildNetworkBlacklistType(netPolicy.getBlacklistForBlock(),BlacklistAction.BLOCK);
			this.networkBlacklist.setLogging(logging);
		} else {
			this.networkWhitelist=new WhitelistType();
			this.networkBlacklist=new BlacklistType();
			this.networkBlacklist.setLogging(logging);
		}
		SecurityIntelligenceURLPolicy urlPolicy=siPolicy.getSecurityIntelligenceURLPolicy();
		if(urlPolicy!=null) {
			this.urlWhitelist=buildURLWhitelistType(urlPolicy.getWhitelist());
			BlacklistType blacklist = new BlacklistType();
			// Same steps as the network branch, applied to the URL sub-policy.
			this.urlBlacklist=buildURLBlacklistType(urlPolicy.getBlacklistForBlock(),BlacklistAction.BLOCK);
			this.urlBlacklist.setLogging(logging);
		} else {
			this.urlWhitelist=new WhitelistType();
			this.urlBlacklist=new BlacklistType();
			this.urlBlacklist.setLogging(logging);
		}
		
		// Must run after all four list fields are assigned, since it reads every one of them and
		// their buckets.
		updatePseudoRules();
		this.dnsLogging=logging;
		// Same value as SnortDeployConsts.DEFAULT_DNS_POLICY_UUID.
		this.dnsPolicy="dc906e6e-69ed-11e4-82ce-87dc73eef419";
	}
	
	public WhitelistType getNetworkWhitelist() {
		return networkWhitelist;
	}
	/**
	 * Each of the four list setters rebuilds pseudoRules, so the rules follow the lists after
	 * every such call. The value passed must be non-null with non-null buckets for the rebuild to
	 * run.
	 */
	public void setNetworkWhitelist(WhitelistType networkWhitelist) {
		this.networkWhitelist = networkWhitelist;
		updatePseudoRules();
	}
	public BlacklistType getNetworkBlacklist() {
		return networkBlacklist;
	}
	public void setNetworkBlacklist(BlacklistType networkBlacklist) {
		this.networkBlacklist = networkBlacklist;
		updatePseudoRules();
	}
	
	public WhitelistType getUrlWhitelist() {
		return urlWhitelist;
	}
	public void setUrlWhitelist(WhitelistType urlWhitelist) {
		this.urlWhitelist = urlWhitelist;
		updatePseudoRules();
	}
	public BlacklistType getUrlBlacklist() {
		return urlBlacklist;
	}
	public void setUrlBlacklist(BlacklistType urlBlacklist) {
		this.urlBlacklist = urlBlacklist;
		updatePseudoRules();
	}
	
	public String getDnsPolicy() {
		return dnsPolicy;
	}
	/**
	 * Changing the DNS policy or DNS logging does not rebuild pseudoRules.
	 */
	public void setDnsPolicy(String dnsPolicy) {
		this.dnsPolicy = dnsPolicy;
	}
	public SecurityIntelligenceLogging getDnsLogging() {
		return dnsLogging;
	}
	public void setDnsLogging(SecurityIntelligenceLogging dnsLogging) {
		this.dnsLogging = dnsLogging;
	}

	public List<PseudoRuleEOData> getPseudoRules() {
		return pseudoRules;
	}
	/**
	 * Replaces the derived list directly. The next list setter call overwrites it with a fresh
	 * rebuild.
	 */
	public void setPseudoRules(List<PseudoRuleEOData> pseudoRules) {
		this.pseudoRules = pseudoRules;
	}
	
	/**
	 * Builds one rule per distinct uuid among network entries, then one per distinct uuid among
	 * URL entries, with ids counted up from STARTING_PSEUDO_RULE_ID across both kinds. Example:
	 * network whitelist uuids A, B and blacklist uuids B, C, D give four rules for A, B, C and D
	 * with ids 2147483648 to 2147483651, and the first URL rule gets 2147483652.
	 */
	void updatePseudoRules(){
		long ruleId = STARTING_PSEUDO_RULE_ID;
		List<PseudoRuleEOData> updatedPseudoRules = new ArrayList<PseudoRuleEOData>();
		
		List<WhitelistEntry> networkListEntries = new ArrayList<WhitelistEntry>();
		// Blacklist buckets hold BlacklistEntry, a subclass of WhitelistEntry, which lets both
		// whitelists and blacklists feed one list.
		networkListEntries.addAll(getNetworkWhitelist().getObject());
		networkListEntries.addAll(getNetworkWhitelist().getGroup());
		networkListEntries.addAll(getNetworkWhitelist().getList());
		networkListEntries.addAll(getNetworkBlacklist().getObject());
		networkListEntries.addAll(getNetworkBlacklist().getGroup());
		networkListEntries.addAll(getNetworkBlacklist().getList());
		
		// Eliminating duplicates
		Map<String, WhitelistEntry> networkEntries = new HashMap<String, SecurityIntelligenceEOData.WhitelistEntry>();
		for (WhitelistEntry entry : networkListEntries) {
			networkEntries.put(entry.getUuid(), entry);
		}		
		// HashMap values come in no set order, so which entry gets which id is not tied to list
		// order.
		for(WhitelistEntry entry : networkEntries.values()){
			PseudoRuleEOData rule = new PseudoRuleEOData(ruleId, entry.getName(), entry.getUuid().toLowerCase(), PseudoRuleEOData.NETWORK_TYPE);
			updatedPseudoRules.add(rule);
			ruleId++;
		}
		
		List<WhitelistEntry> urlListEntries = new ArrayList<SecurityIntelligenceEOData.WhitelistEntry>();
		urlListEntries.addAll(getUrlWhitelist().getObject());
		urlListEntries.addAll(getUrlWhitelist().getGroup());
		urlListEntries.addAll(getUrlWhitelist().getList());
		urlListEntries.addAll(getUrlBlacklist().getObject());
		urlListEntries.addAll(getUrlBlacklist().getGroup());
		urlListEntries.addAll(getUrlBlacklist().getList());
		
		// Eliminating duplicates
		Map<String, WhitelistEntry> urlEntries = new HashMap<String, SecurityIntelligenceEOData.WhitelistEntry>();
		for (WhitelistEntry entry : urlListEntries) {
			urlEntries.put(entry.getUuid(), entry);
		}		
		// Continues from the id the network loop left, so network and URL rules from one pass
		// never share an id.
		for(WhitelistEntry entry : urlEntries.values()){
			PseudoRuleEOData rule = new PseudoRuleEOData(ruleId, entry.getName(), entry.getUuid().toLowerCase(), PseudoRuleEOData.URL_TYPE);
			updatedPseudoRules.add(rule);
			ruleId++;
		}		
		// Assigned only after both loops finish, so an exception midway leaves the previous list
		// in place.
		this.pseudoRules = updatedPseudoRules;
	}
	
	/*
	 * Method to build Network Whitelist Type
	 * @param networkWhitelist
	 * @return whitelist
	 * */
	WhitelistType buildNetworkWhitelistType(SortedSet<SecurityIntelligenceNetwork> networkWhitelist) {
		WhitelistType whitelist = new WhitelistType();
		// A null set yields an empty whitelist rather than null, which keeps the buckets non-null
		// for updatePseudoRules.
		if (null == networkWhitelist) {
			return whitelist;
		}
		
		// Each element goes to one bucket by its runtime type. Objects go to object, groups to
		// group, and both feed categories and feeds go to list. An element of any other type is
		// dropped.
		for (SecurityIntelligenceNetwork network : networkWhitelist) {
			WhitelistEntry entry = new WhitelistEntry();
			
			if(network instanceof NetworkObject) {
				entry.setName(((NetworkObject)network).getName());
				entry.setUuid(((NetworkObject)network).getUuid());
				whitelist.getObject().add(entry);
			} 
			else if (network instanceof NetworkObjectGroup) {
				entry.setName(((NetworkObjectGroup)network).getName());
				entry.setUuid(((NetworkObjectGroup)network).getUuid().toLowerCase());
				whitelist.getGroup().add(entry);
			} 
			else if (network instanceof NetworkFeedCategory) {
				entry.setName(((NetworkFeedCategory)network).getName());
				entry.setUuid(((NetworkFeedCategory)network).getUuid().toLowerCase());
				whitelist.getList().add(entry);
			} 
			else if (network instanceof NetworkFeed) {
				entry.setName(((NetworkFeed)network).getName());
				entry.setUuid(((NetworkFeed)network).getUuid().toLowerCase());
				whitelist.getList().add(entry);
			}
		}
		return whitelist;
	}

	/*
	 * Method to build Network Blacklist Type
	 * @param networkBlacklist
	 * @param blacklistAction
	 * @return blacklist
	 * */
	BlacklistType buildNetworkBlacklistType(SortedSet<SecurityIntelligenceNetwork> networkBlacklist, BlacklistAction blacklistAction) {
		BlacklistType blacklist = new BlacklistType();
		if (null == networkBlacklist) {
			return blacklist;
		}
		// Logs only the count, after a null set has already returned an empty blacklist.
		logger.info("network blacklist size - "+networkBlacklist.size());
		for (SecurityIntelligenceNetwork network : networkBlacklist) {
			BlacklistEntry entry = new BlacklistEntry();
			// Every entry built in one call gets the same action text.
			entry.setAction(getBlacklistActionString(blacklistAction));
			
			// Same bucketing as the whitelist builder, including dropping elements of unmatched
			// types.
			if(network instanceof NetworkObject) {
				entry.setName(((NetworkObject)network).getName());
				entry.setUuid(((NetworkObject)network).getUuid().toLowerCase());
				blacklist.getObject().add(entry);
			} else
			if (network instanceof NetworkObjectGroup) {
				entry.setName(((NetworkObjectGroup)network).getName());
				entry.setUuid(((NetworkObjectGroup)network).getUuid().toLowerCase());
				blacklist.getGroup().add(entry);
			} else
			if (network instanceof NetworkFeedCategory) {
				entry.setName(((NetworkFeedCategory)network).getName());
				entry.setUuid(((NetworkFeedCategory)network).getUuid().toLowerCase());
				blacklist.getList().add(entry);
			} else
			if (network instanceof NetworkFeed) {
				entry.setName(((NetworkFeed)network).getName());
				entry.setUuid(((NetworkFeed)network).getUuid().toLowerCase());
				blacklist.getList().add(entry);
			}
		}
		return blacklist;
	}
	
	/*
	 * Method to build URL Whitelist Type
	 * @param urlWhitelist
	 * @return whitelist
	 * */
	WhitelistType buildURLWhitelistType(List<SecurityIntelligenceURL> urlWhitelist) {
		WhitelistType whitelist = new WhitelistType();
		if (null == urlWhitelist) {
			return whitelist;
		}
		
		// Same null handling and bucketing as the network whitelist builder, applied to URL
		// objects, URL groups, URL feed categories and URL feeds.
		for (SecurityIntelligenceURL url : urlWhitelist) {
			WhitelistEntry entry = new WhitelistEntry();
			
			if(url instanceof URLObject) {
				entry.setName(((URLObject)url).getName());
				entry.setUuid(((URLObject)url).getUuid().toLowerCase());
				whitelist.getObject().add(entry);
			} else
			if (url instanceof URLObjectGroup) {
				entry.setName(((URLObjectGroup)url).getName());
				entry.setUuid(((URLObjectGroup)url).getUuid().toLowerCase());
				whitelist.getGroup().add(entry);
			} else
			if (url instanceof URLFeedCategory) {
				entry.setName(((URLFeedCategory)url).getName());
				entry.setUuid(((URLFeedCategory)url).getUuid().toLowerCase());
				whitelist.getList().add(entry);
			} else
			if (url instanceof URLFeed) {
				entry.setName(((URLFeed)url).getName());
				entry.setUuid(((URLFeed)url).getUuid().toLowerCase());
				whitelist.getList().add(entry);
			}
		}
		return whitelist;
	}
	
	/*
	 * Method to build URL Blacklist Type
	 * @param urlBlacklist
	 * @param blacklistAction
	 * @return blacklist
	 * */
	BlacklistType buildURLBlacklistType(List<SecurityIntelligenceURL> urlBlacklist, BlacklistAction blacklistAction) {
		BlacklistType blacklist = new BlacklistType();
		if (null == urlBlacklist) {
			return blacklist;
		}
		// Works like buildURLWhitelistType, plus one action string set on every entry.
		for (SecurityIntelligenceURL url : urlBlacklist) {
			BlacklistEntry entry = new BlacklistEntry();
			entry.setAction(getBlacklistActionString(blacklistAction));
			
			if(url instanceof URLObject) {
				entry.setName(((URLObject)url).getName());
				entry.setUuid(((URLObject)url).getUuid().toLowerCase());
				blacklist.getObject().add(entry);
			} else
			if (url instanceof URLObjectGroup) {
				entry.setName(((URLObjectGroup)url).getName());
				entry.setUuid(((URLObjectGroup)url).getUuid().toLowerCase());
				blacklist.getGroup().add(entry);
			} else
			if (url instanceof URLFeedCategory) {
				entry.setName(((URLFeedCategory)url).getName());
				entry.setUuid(((URLFeedCategory)url).getUuid().toLowerCase());
				blacklist.getList().add(entry);
			} else
			if (url instanceof URLFeed) {
				entry.setName(((URLFeed)url).getName());
				entry.setUuid(((URLFeed)url).getUuid().toLowerCase());
				blacklist.getList().add(entry);
			}
		}
		return blacklist;
	}
	
	/**
	 * MONITOR maps to "monitor". BLOCK and any other constant map to "block".
	 */
	String getBlacklistActionString(BlacklistAction action) {
		switch (action) {
		case MONITOR: return "monitor";
		case BLOCK: return "block";
		default: return "block";
		}
	}

	
	/**
	 * Three buckets: single objects, groups, and feeds together with feed categories. Each bucket
	 * starts as an empty list, and its setter replaces the whole bucket.
	 */
	public static class WhitelistType implements SqliteObjectData {
           
		private List<WhitelistEntry> object;
		private List<WhitelistEntry> group;
		private List<WhitelistEntry> list;
		
		public WhitelistType() {
			object = new ArrayList<WhitelistEntry>(0);
			group = new ArrayList<WhitelistEntry>(0);
			list = new ArrayList<WhitelistEntry>(0);
		}

		public List<WhitelistEntry> getObject() {
			return object;
		}

		public void setObject(List<WhitelistEntry> object) {
			this.object = object;
		}

		public List<WhitelistEntry> getGroup() {
			return group;
		}

		public void setGroup(List<WhitelistEntry> group) {
			this.group = group;
		}

		public List<WhitelistEntry> getList() {
			return list;
		}

		public void setList(List<WhitelistEntry> list) {
			this.list = list;
		}			
	}
	
	/**
	 * Name and uuid of one listed item. updatePseudoRules keys duplicates on the uuid and
	 * lowercases it for the rule.
	 */
	public static class WhitelistEntry implements SqliteObjectData {
        private String name;
		private String uuid;
		private String zone;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUuid() {
			return uuid;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		public String getZone() {
			return zone;
		}
		public void setZone(String zone) {
			this.zone = zone;
		}
		
	}
	
	/**
	 * Same three buckets as WhitelistType plus a logging setting. A fresh instance gets its own
	 * logging object, which both outer constructors replace with their shared one.
	 */
	public static class BlacklistType implements SqliteObjectData {
		private List<BlacklistEntry> object;
		private List<BlacklistEntry> group;
		private List<BlacklistEntry> list;
		private SecurityIntelligenceLogging logging;
		
		public BlacklistType() {
			object = new ArrayList<BlacklistEntry>(0);
			group = new ArrayList<BlacklistEntry>(0);
			list = new ArrayList<BlacklistEntry>(0);
			logging = new SecurityIntelligenceLogging();
		}
				
		public List<BlacklistEntry> getObject() {
			return object;
		}

		public void setObject(List<BlacklistEntry> object) {
			this.object = object;
		}

		public List<BlacklistEntry> getGroup() {
			return group;
		}

		public void setGroup(List<BlacklistEntry> group) {
			this.group = group;
		}

		public List<BlacklistEntry> getList() {
			return list;
		}

		public void setList(List<BlacklistEntry> list) {
			this.list = list;
		}
		
		public SecurityIntelligenceLogging getLogging() {
			return logging;
		}

		public void setLogging(SecurityIntelligenceLogging logging) {
			this.logging = logging;
		}	
	}
	
	/**
	 * Adds the action text from getBlacklistActionString. Extending WhitelistEntry lets blacklist
	 * buckets go through the same pseudo rule pass as whitelist buckets.
	 */
	public static class BlacklistEntry extends WhitelistEntry {
        private String action;
		
		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}		
	}
}
