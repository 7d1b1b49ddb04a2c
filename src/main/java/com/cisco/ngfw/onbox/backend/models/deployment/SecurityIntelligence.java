/*
 * Holds a security-intelligence record for sqlite storage: network and URL allow and deny lists,
 * each split into object, group and list buckets, plus a DNS policy uuid and DNS logging. Every
 * field is non-null once the object is built, and the DNS policy starts as DEFAULT_DNS_POLICY_UUID
 * from the constants interface. Getters and setters only read and assign; no field is derived from
 * another or kept in step with one.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

public class SecurityIntelligence
    implements SqliteObjectData, SnortDeployConsts
{
    /**
     * Non-static inner class, so each instance needs an enclosing SecurityIntelligence. Its
     * buckets start as empty lists, and the setters accept any list, including null.
     */
    class WhitelistType implements SqliteObjectData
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
     * Holds the allow-list buckets plus a Logging value that each instance creates for itself.
     */
    class BlacklistType implements SqliteObjectData
    {
        private List<BlacklistEntry> object=new ArrayList<>(0);
        private List<BlacklistEntry> group=new ArrayList<>(0);
        private List<BlacklistEntry> list=new ArrayList<>(0);
        private Logging logging=new Logging();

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

        public Logging getLogging()
        {
            return this.logging;
        }

        public void setLogging(Logging logging)
        {
            this.logging=logging;
        }
    }

    /**
     * Carries only uuid and zone. Both start null, and no code in this file sets them.
     */
    class WhitelistEntry implements SqliteObjectData
    {
        private String uuid;
        private String zone;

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
     * Adds an action string; the constructor just chains to WhitelistEntry's.
     */
    class BlacklistEntry extends WhitelistEntry
    {
        private String action;// monitor, block

        BlacklistEntry()
        {
            super();
        }

        public String getAction()
        {
            return this.action;
        }

        public void setAction(String action)
        {
            this.action=action;
        }
    }

    /**
     * Each field gets its own new instance, so no bucket or Logging value is shared between the
     * lists or with dnsLogging.
     */
    private WhitelistType networkWhitelist = new WhitelistType();
    private BlacklistType networkBlacklist = new BlacklistType();
    private WhitelistType urlWhitelist = new WhitelistType();
    private BlacklistType urlBlacklist = new BlacklistType();
    private String dnsPolicy = DEFAULT_DNS_POLICY_UUID;
    private Logging dnsLogging = new Logging();

    public WhitelistType getNetworkWhitelist()
    {
        return this.networkWhitelist;
    }

    /**
     * Plain assignment with no null check; no other field changes.
     */
    public void setNetworkWhitelist(WhitelistType networkWhitelist)
    {
        this.networkWhitelist=networkWhitelist;
    }

    public BlacklistType getNetworkBlacklist()
    {
        return this.networkBlacklist;
    }

    public void setNetworkBlacklist(BlacklistType networkBlacklist)
    {
        this.networkBlacklist=networkBlacklist;
    }

    public WhitelistType getUrlWhitelist()
    {
        return this.urlWhitelist;
    }

    public void setUrlWhitelist(WhitelistType urlWhitelist)
    {
        this.urlWhitelist=urlWhitelist;
    }

    public BlacklistType getUrlBlacklist()
    {
        return this.urlBlacklist;
    }

    public void setUrlBlacklist(BlacklistType urlBlacklist)
    {
        this.urlBlacklist=urlBlacklist;
    }

    public String getDnsPolicy()
    {
        return this.dnsPolicy;
    }

    public void setDnsPolicy(String dnsPolicy)
    {
        this.dnsPolicy=dnsPolicy;
    }

    public Logging getDnsLogging()
    {
        return this.dnsLogging;
    }

    public void setDnsLogging(Logging dnsLogging)
    {
        this.dnsLogging=dnsLogging;
    }
}
