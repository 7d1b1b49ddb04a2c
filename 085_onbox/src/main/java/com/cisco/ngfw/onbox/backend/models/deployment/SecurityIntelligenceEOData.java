/*
 * Builds a security-intelligence record, stored as sqlite data, from a policy object. The record
 * holds network and URL allow and deny lists, each split into object, group and list buckets, plus
 * a logging setting and a DNS policy uuid. The policy constructor converts each part with the
 * build methods. Then updatePseudoRules derives one numbered pseudo rule per distinct uuid across
 * the four lists. The four list setters re-run that step, so pseudoRules follows whichever lists
 * were last set, but editing a returned list in place does not. Both constructors share one
 * logging instance among the two deny lists and dnsLogging.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.securityintelligence.BlacklistAction;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetwork;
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

public class SecurityIntelligenceEOData
    implements SqliteObjectData, SnortDeployConsts
{
    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceEOData.class);
    /**
     * First pseudo rule id, equal to 2^31, which is one above Integer.MAX_VALUE, so ids are held
     * as long. Each derived rule takes the next value: three rules get 2147483648, 2147483649 and
     * 2147483650.
     */
    private static long STARTING_PSEUDO_RULE_ID = 2147483648L;

    /**
     * Groups one allow list into three buckets, as the build methods fill them: object for single
     * objects, group for object groups, and list for feeds and feed categories. Each bucket starts
     * empty so updatePseudoRules can read it, but the setters accept null, and a null bucket makes
     * the next addAll there throw.
     */
    public static class WhitelistType implements SqliteObjectData
    {
        private List<WhitelistEntry> object=new ArrayList<>(0);
        private List<WhitelistEntry> group=new ArrayList<>(0);
        private List<WhitelistEntry> list=new ArrayList<>(0);

        public List<WhitelistEntry> getObject()
        {
            return this.object;
        }

        public void setObject(List<WhitelistEntry> object)
        {
            this.object=object;
        }

        public List<WhitelistEntry> getGroup()
        {
            return this.group;
        }

        public void setGroup(List<WhitelistEntry> group)
        {
            this.group=group;
        }

        public List<WhitelistEntry> getList()
        {
            return this.list;
        }

        public void setList(List<WhitelistEntry> list)
        {
            this.list=list;
        }
    }

    /**
     * Holds the same three buckets as WhitelistType plus a logging setting. Both constructors of
     * the enclosing class replace the default logging with their shared instance.
     */
    public static class BlacklistType implements SqliteObjectData
    {
        private List<BlacklistEntry> object=new ArrayList<>(0);
        private List<BlacklistEntry> group=new ArrayList<>(0);
        private List<BlacklistEntry> list=new ArrayList<>(0);
        private SecurityIntelligenceLogging logging=new SecurityIntelligenceLogging();

        public List<BlacklistEntry> getObject()
        {
            return this.object;
        }

        public void setObject(List<BlacklistEntry> object)
        {
            this.object=object;
        }

        public List<BlacklistEntry> getGroup()
        {
            return this.group;
        }

        public void setGroup(List<BlacklistEntry> group)
        {
            this.group=group;
        }

        public List<BlacklistEntry> getList()
        {
            return this.list;
        }

        public void setList(List<BlacklistEntry> list)
        {
            this.list=list;
        }

        public SecurityIntelligenceLogging getLogging()
        {
            return this.logging;
        }

        public void setLogging(SecurityIntelligenceLogging logging)
        {
            this.logging=logging;
        }
    }

    /**
     * Holds one list member: a display name and a uuid, which the build methods lowercase. Zone is
     * never set in this file and stays null.
     */
    public static class WhitelistEntry implements SqliteObjectData
    {
        private String name;
        private String uuid;
        private String zone;

        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name=name;
        }

        public String getUuid()
        {
            return this.uuid;
        }

        public void setUuid(String uuid)
        {
            this.uuid=uuid;
        }

        public String getZone()
        {
            return this.zone;
        }

        public void setZone(String zone)
        {
            this.zone=zone;
        }
    }

    /**
     * Adds the action string, which getBlacklistActionString fills in.
     */
    public static class BlacklistEntry extends WhitelistEntry
    {
        private String action;// monitor, block

        public String getAction()
        {
            return this.action;
        }

        public void setAction(String action)
        {
            this.action=action;
        }
    }

    private WhitelistType networkWhitelist;
    private BlacklistType networkBlacklist;
    private WhitelistType urlWhitelist;
    private BlacklistType urlBlacklist;
    private String dnsPolicy;
    private SecurityIntelligenceLogging dnsLogging;
    /**
     * Derived from the four list fields by updatePseudoRules. setPseudoRules replaces it directly,
     * with no check against the lists.
     */
    private List<PseudoRule> pseudoRules;

    public SecurityIntelligenceEOData()
    {
        // Default settings: logging is off with dc set to 0, and this one instance is shared by
        // both deny lists and dnsLogging.
        SecurityIntelligenceLogging siLogging=new SecurityIntelligenceLogging();
        siLogging.setDc(0);
        siLogging.setEnabled(0);

        this.networkWhitelist=new WhitelistType();
        this.networkBlacklist=new BlacklistType();
        this.networkBlacklist.setLogging(siLogging);

        this.urlWhitelist=new WhitelistType();
        this.urlBlacklist=new BlacklistType();
        this.urlBlacklist.setLogging(siLogging);

        // Empty, which matches what updatePseudoRules yields for four empty lists.
        this.pseudoRules=new ArrayList<>(0);

        this.dnsLogging=siLogging;
        this.dnsPolicy=DEFAULT_DNS_POLICY_UUID;
    }

    public SecurityIntelligenceEOData(SecurityIntelligencePolicy siPolicy)
    {
        SecurityIntelligenceLogging siLogging=new SecurityIntelligenceLogging();
        // The boolean maps to 1 or 0. dc is 1 here, against 0 in the no-arg constructor.
        boolean isLogEnabled=siPolicy.getLogEnabled();
        SyslogServer syslogServer=siPolicy.getSyslogServer();

        siLogging.setDc(1);
        siLogging.setEnabled(isLogEnabled?1:0);
        // The syslog uuid is set only when the policy names a server. snmp stays null either way.
        if (syslogServer!=null)
        {
            siLogging.setSyslog(syslogServer.getUuid());
        }

        SecurityIntelligenceNetworkPolicy network=siPolicy.getSecurityIntelligenceNetworkPolicy();
        // If the network or URL part of the policy is null, those fields get empty lists, since
        // updatePseudoRules reads all four.
        if (network!=null)
        {
            this.networkWhitelist=buildNetworkWhitelistType(network.getWhitelist());
            this.networkBlacklist=new BlacklistType();
            // Every entry built here gets the action "block", since BLOCK is the only action this
            // constructor passes.
            this.networkBlacklist=buildNetworkBlacklistType(network.getBlacklistForBlock(),BlacklistAction.BLOCK);
            // Replaces the builder's own logging with the shared siLogging. A later change through
            // either deny list's logging or through dnsLogging therefore shows in all three.
            this.networkBlacklist.setLogging(siLogging);
        }
        else
        {
            this.networkWhitelist=new WhitelistType();
            this.networkBlacklist=new BlacklistType();
            this.networkBlacklist.setLogging(siLogging);
        }

        SecurityIntelligenceURLPolicy url=siPolicy.getSecurityIntelligenceURLPolicy();
        if (url!=null)
        {
            this.urlWhitelist=buildURLWhitelistType(url.getWhitelist());
            this.urlBlacklist=new BlacklistType();
            this.urlBlacklist=buildURLBlacklistType(url.getBlacklistForBlock(),BlacklistAction.BLOCK);
            this.urlBlacklist.setLogging(siLogging);
        }
        else
        {
            this.urlWhitelist=new WhitelistType();
            this.urlBlacklist=new BlacklistType();
            this.urlBlacklist.setLogging(siLogging);
        }

        // Must run after all four list fields are assigned, because it reads each of them.
        updatePseudoRules();

        this.dnsLogging=siLogging;
        this.dnsPolicy=DEFAULT_DNS_POLICY_UUID;
    }

    public WhitelistType getNetworkWhitelist()
    {
        return this.networkWhitelist;
    }

    public void setNetworkWhitelist(WhitelistType networkWhitelist)
    {
        this.networkWhitelist=networkWhitelist;
        // Regenerates pseudoRules from the new value. The argument and its three buckets must be
        // non-null, since updatePseudoRules calls getObject and addAll on them.
        updatePseudoRules();
    }

    public BlacklistType getNetworkBlacklist()
    {
        return this.networkBlacklist;
    }

    public void setNetworkBlacklist(BlacklistType networkBlacklist)
    {
        this.networkBlacklist=networkBlacklist;
        updatePseudoRules();
    }

    public WhitelistType getUrlWhitelist()
    {
        return this.urlWhitelist;
    }

    public void setUrlWhitelist(WhitelistType urlWhitelist)
    {
        this.urlWhitelist=urlWhitelist;
        updatePseudoRules();
    }

    public BlacklistType getUrlBlacklist()
    {
        return this.urlBlacklist;
    }

    public void setUrlBlacklist(BlacklistType urlBlacklist)
    {
        this.urlBlacklist=urlBlacklist;
        updatePseudoRules();
    }

    public String getDnsPolicy()
    {
        return this.dnsPolicy;
    }

    public void setDnsPolicy(String dnsPolicy)
    {
        this.dnsPolicy=dnsPolicy;
    }

    public SecurityIntelligenceLogging getDnsLogging()
    {
        return this.dnsLogging;
    }

    public void setDnsLogging(SecurityIntelligenceLogging dnsLogging)
    {
        this.dnsLogging=dnsLogging;
    }

    public List<PseudoRule> getPseudoRules()
    {
        return this.pseudoRules;
    }

    public void setPseudoRules(List<PseudoRule> pseudoRules)
    {
        this.pseudoRules=pseudoRules;
    }

    /**
     * Puts every network entry, allow list first and then deny list, into a map keyed by uuid.
     * Duplicates collapse, and the later entry, from the deny list, keeps its name. Each map value
     * becomes a rule with consecutive ids from STARTING_PSEUDO_RULE_ID. URL entries are then
     * handled the same way, with ids continuing after the network ids. Example: network uuid a in
     * allow, a and b in deny, and URL uuid c give three rules: two network ids, then 2147483650
     * for c.
     */
    void updatePseudoRules()
    {
        long ruleId=STARTING_PSEUDO_RULE_ID;

        List<PseudoRule> updatedPseudoRules=new ArrayList<>();

        List<WhitelistEntry> networkListEntries=new ArrayList<>();
        networkListEntries.addAll(getNetworkWhitelist().getObject());
        networkListEntries.addAll(getNetworkWhitelist().getGroup());
        networkListEntries.addAll(getNetworkWhitelist().getList());
        networkListEntries.addAll(getNetworkBlacklist().getObject());
        networkListEntries.addAll(getNetworkBlacklist().getGroup());
        networkListEntries.addAll(getNetworkBlacklist().getList());
        // HashMap keeps the last entry put for each uuid. Its iteration order is not insertion
        // order, so within one type the ids do not follow list order.
        Map<String, WhitelistEntry> networkEntries=new HashMap<>();
        for (WhitelistEntry entry : networkListEntries)
        {
            networkEntries.put(entry.getUuid(),entry);
        }

        for (WhitelistEntry entry : networkEntries.values())
        {
            // Each entry's uuid must be non-null here, since toLowerCase is called on it.
            PseudoRule rule=new PseudoRule(ruleId,entry.getName(),entry.getUuid().toLowerCase(),PseudoRule.NETWORK_TYPE);
            updatedPseudoRules.add(rule);
            ruleId++;
        }

        List<WhitelistEntry> urlListEntries=new ArrayList<>();
        urlListEntries.addAll(getUrlWhitelist().getObject());
        urlListEntries.addAll(getUrlWhitelist().getGroup());
        urlListEntries.addAll(getUrlWhitelist().getList());
        urlListEntries.addAll(getUrlBlacklist().getObject());
        urlListEntries.addAll(getUrlBlacklist().getGroup());
        urlListEntries.addAll(getUrlBlacklist().getList());
        // Kept apart from the network map, so a uuid present in both types yields two rules.
        Map<String, WhitelistEntry> urlEntries=new HashMap<>();
        for (WhitelistEntry entry : urlListEntries)
        {
            urlEntries.put(entry.getUuid(),entry);
        }

        for (WhitelistEntry entry : urlEntries.values())
        {
            PseudoRule rule=new PseudoRule(ruleId,entry.getName(),entry.getUuid().toLowerCase(),PseudoRule.URL_TYPE);
            updatedPseudoRules.add(rule);
            ruleId++;
        }

        // Assigned only after both loops finish, so an exception partway through leaves the
        // previous rules in place.
        this.pseudoRules=updatedPseudoRules;
    }

    /**
     * Sorts each element into a bucket by its runtime type; feed categories and feeds both go into
     * list. An element of any other type is dropped. Order within a bucket follows the sorted
     * set's order, and a null set yields an empty WhitelistType.
     */
    WhitelistType buildNetworkWhitelistType(SortedSet<SecurityIntelligenceNetwork> networkWhitelist)
    {
        WhitelistType whitelist=new WhitelistType();

        if (null==networkWhitelist)
        {
            return whitelist;
        }

        for (SecurityIntelligenceNetwork network : networkWhitelist)
        {
            WhitelistEntry entry=new WhitelistEntry();

            if (network instanceof NetworkObject)
            {
                entry.setName(((NetworkObject)network).getName());
                entry.setUuid(((NetworkObject)network).getUuid().toLowerCase());
                whitelist.getObject().add(entry);
            }
            else if (network instanceof NetworkObjectGroup)
            {
                entry.setName(((NetworkObjectGroup)network).getName());
                entry.setUuid(((NetworkObjectGroup)network).getUuid().toLowerCase());
                whitelist.getGroup().add(entry);
            }
            else if (network instanceof NetworkFeedCategory)
            {
                entry.setName(((NetworkFeedCategory)network).getName());
                entry.setUuid(((NetworkFeedCategory)network).getUuid().toLowerCase());
                whitelist.getList().add(entry);
            }
            else if (network instanceof NetworkFeed)
            {
                entry.setName(((NetworkFeed)network).getName());
                entry.setUuid(((NetworkFeed)network).getUuid().toLowerCase());
                whitelist.getList().add(entry);
            }
        }

        return whitelist;
    }

    /**
     * Classifies elements the same way as buildNetworkWhitelistType, but each entry also carries
     * an action string, and the set size is logged at info level.
     */
    BlacklistType buildNetworkBlacklistType(SortedSet<SecurityIntelligenceNetwork> networkBlacklist, BlacklistAction blacklistAction)
    {
        BlacklistType blacklist=new BlacklistType();

        if (null==networkBlacklist)
        {
            return blacklist;
        }

        logger.info("network blacklist size - "+networkBlacklist.size());

        for (SecurityIntelligenceNetwork network : networkBlacklist)
        {
            BlacklistEntry entry=new BlacklistEntry();

            // Every entry from one call gets the same action string.
            entry.setAction(getBlacklistActionString(blacklistAction));

            if (network instanceof NetworkObject)
            {
                entry.setName(((NetworkObject)network).getName());
                entry.setUuid(((NetworkObject)network).getUuid().toLowerCase());
                blacklist.getObject().add(entry);
            }
            else if (network instanceof NetworkObjectGroup)
            {
                entry.setName(((NetworkObjectGroup)network).getName());
                entry.setUuid(((NetworkObjectGroup)network).getUuid().toLowerCase());
                blacklist.getGroup().add(entry);
            }
            else if (network instanceof NetworkFeedCategory)
            {
                entry.setName(((NetworkFeedCategory)network).getName());
                entry.setUuid(((NetworkFeedCategory)network).getUuid().toLowerCase());
                blacklist.getList().add(entry);
            }
            else if (network instanceof NetworkFeed)
            {
                entry.setName(((NetworkFeed)network).getName());
                entry.setUuid(((NetworkFeed)network).getUuid().toLowerCase());
                blacklist.getList().add(entry);
            }
        }

        return blacklist;
    }

    /**
     * URL counterpart of buildNetworkWhitelistType. The input is a List, so bucket order follows
     * list order, and duplicates stay in the buckets until updatePseudoRules collapses them by
     * uuid.
     */
    WhitelistType buildURLWhitelistType(List<SecurityIntelligenceURL> urlWhitelist)
    {
        WhitelistType whitelist=new WhitelistType();

        if (null==urlWhitelist)
        {
            return whitelist;
        }

        for (SecurityIntelligenceURL url : urlWhitelist)
        {
            WhitelistEntry entry=new WhitelistEntry();

            if (url instanceof URLObject)
            {
                entry.setName(((URLObject)url).getName());
                entry.setUuid(((URLObject)url).getUuid().toLowerCase());
                whitelist.getObject().add(entry);
            }
            else if (url instanceof URLObjectGroup)
            {
                entry.setName(((URLObjectGroup)url).getName());
                entry.setUuid(((URLObjectGroup)url).getUuid().toLowerCase());
                whitelist.getGroup().add(entry);
            }
            else if (url instanceof URLFeedCategory)
            {
                entry.setName(((URLFeedCategory)url).getName());
                entry.setUuid(((URLFeedCategory)url).getUuid().toLowerCase());
                whitelist.getList().add(entry);
            }
            else if (url instanceof URLFeed)
            {
                entry.setName(((URLFeed)url).getName());
                entry.setUuid(((URLFeed)url).getUuid().toLowerCase());
                whitelist.getList().add(entry);
            }
        }

        return whitelist;
    }

    /**
     * Works like buildURLWhitelistType with an action string added to each entry. Unlike the
     * network deny-list builder, it logs nothing.
     */
    BlacklistType buildURLBlacklistType(List<SecurityIntelligenceURL> urlBlacklist, BlacklistAction blacklistAction)
    {
        BlacklistType blacklist=new BlacklistType();

        if (null==urlBlacklist)
        {
            return blacklist;
        }

        for (SecurityIntelligenceURL url : urlBlacklist)
        {
            BlacklistEntry entry=new BlacklistEntry();

            entry.setAction(getBlacklistActionString(blacklistAction));

            if (url instanceof URLObject)
            {
                entry.setName(((URLObject)url).getName());
                entry.setUuid(((URLObject)url).getUuid().toLowerCase());
                blacklist.getObject().add(entry);
            }
            else if (url instanceof URLObjectGroup)
            {
                entry.setName(((URLObjectGroup)url).getName());
                entry.setUuid(((URLObjectGroup)url).getUuid().toLowerCase());
                blacklist.getGroup().add(entry);
            }
            else if (url instanceof URLFeedCategory)
            {
                entry.setName(((URLFeedCategory)url).getName());
                entry.setUuid(((URLFeedCategory)url).getUuid().toLowerCase());
                blacklist.getList().add(entry);
            }
            else if (url instanceof URLFeed)
            {
                entry.setName(((URLFeed)url).getName());
                entry.setUuid(((URLFeed)url).getUuid().toLowerCase());
                blacklist.getList().add(entry);
            }
        }

        return blacklist;
    }

    /**
     * MONITOR gives "monitor", while BLOCK and any other constant give "block". A null action
     * makes the switch throw NullPointerException.
     */
    String getBlacklistActionString(BlacklistAction action)
    {
        switch (action)
        {
            case MONITOR:
            {
                return "monitor";
            }

            case BLOCK:
            {
                return "block";
            }

            default:
            {
                return "block";
            }
        }
    }
}
