/*
 * Hands out and takes back numeric rule-ids for access, tunnel and SSL rules, keeping the in-use
 * and recycled ids of each kind in one PolicyRuleIdInfo record read from the management
 * repository. Each public assign, recycle, dedupe or purge call loads that record, changes its
 * lists in memory through a private helper shared by all three kinds, and writes the whole record
 * back with update, so the record is the only state shared between calls. A new id is the lowest
 * free value in its kind's range that is neither in use nor recycled. A recycled access or tunnel
 * id becomes free again only after purgeAllRecycledRuleIds has dropped its entry for being older
 * than the retention period.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;
import com.cisco.ngfw.onbox.models.TunnelRule;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PolicyRuleIdManager
{
    private static final Logger logger = LoggerFactory.getLogger(PolicyRuleIdManager.class);

    // the range of each kind of rule-id: the lowest id and the bound, which is never assigned
    private static final long MIN_ACCESS_RULE_ID = 268435457L, MAX_ACCESS_RULE_ID = 4294967286L;
    private static final long MIN_TUNNEL_RULE_ID = 2097153L, MAX_TUNNEL_RULE_ID = 268435446L;
    private static final long MIN_SSL_RULE_ID = 1001L, MAX_SSL_RULE_ID = 999998L;

    /**
     * Retention in days comes from the historicRuleIdRetentionDays property; the initializer value
     * of 10 is only what the field holds until injection replaces it.
     */
    @Value("#{ new Integer(${historicRuleIdRetentionDays}) }")
    private Integer historicRuleIdRetentionDays = 10;
    Long recycledRuleIdRetentionMilliSeconds = null;    // computed the first time it is needed, stored for future usage

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Converts the retention days to milliseconds once and caches the result: with 10 days, 10 *
     * 60000 * 60 * 24 = 864,000,000. The 60000L literal makes the whole product long arithmetic.
     */
    public long getRecycledRuleIdRetentionMilliSeconds()
    {
        if (recycledRuleIdRetentionMilliSeconds == null)
            recycledRuleIdRetentionMilliSeconds = historicRuleIdRetentionDays * 60000L * 60 * 24;
        return recycledRuleIdRetentionMilliSeconds;
    }

    /**
     * Loads the single bookkeeping record by its fixed uuid and returns null when it is absent.
     * Otherwise any of the six lists that came back null is replaced by an empty list, so callers
     * can add to and remove from them directly.
     */
    private PolicyRuleIdInfo getPolicyRuleIdInfoFromDb(RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = managementEntityRepository.getObjectByUuid(
            PolicyRuleIdInfo.class, "a90d1410-c9dd-11e5-9eea-b1b15ae3d187", repositoryParam);
        if (policyRuleIdInfo == null)
        {
            // Return null and let the caller handle it
            return null;
        }
        // guard against later null references
        if (policyRuleIdInfo.getAccessRuleIds() == null)
            policyRuleIdInfo.setAccessRuleIds( new ArrayList<Long>(1) );
        if (policyRuleIdInfo.getRecycledAccessRuleIds() == null)
            policyRuleIdInfo.setRecycledAccessRuleIds( new ArrayList<String>(1) );
        if (policyRuleIdInfo.getTunnelRuleIds() == null)
            policyRuleIdInfo.setTunnelRuleIds( new ArrayList<Long>(1) );
        if (policyRuleIdInfo.getRecycledTunnelRuleIds() == null)
            policyRuleIdInfo.setRecycledTunnelRuleIds( new ArrayList<String>(1) );
        if (policyRuleIdInfo.getSslRuleIds() == null)
            policyRuleIdInfo.setSslRuleIds( new ArrayList<Long>(1) );
        if (policyRuleIdInfo.getRecycledSSLRuleIds() == null)
            policyRuleIdInfo.setRecycledSSLRuleIds( new ArrayList<String>(1) );
        return policyRuleIdInfo;
    }

    /**
     * Returns whatever the repository update returns; a null record is not written and yields
     * null.
     */
    private PolicyRuleIdInfo savePolicyRuleIdInfoToDb(PolicyRuleIdInfo policyRuleIdInfo, RepositoryParam repositoryParam)
    {
        if (policyRuleIdInfo != null)
            return managementEntityRepository.update(PolicyRuleIdInfo.class, policyRuleIdInfo, repositoryParam);
        return null;
    }

    /**
     * Returns -1 when the record does not exist. Otherwise assignNextRuleId adds the new id to the
     * in-use list, and the record is saved before the id is returned. The IllegalStateException
     * for a full range propagates to the caller. The tunnel and SSL variants below follow the same
     * steps with their own lists and range.
     */
    public long assignNextAccessRuleId(RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return -1;
        long nextRuleId = assignNextRuleId(policyRuleIdInfo.getAccessRuleIds(),
                policyRuleIdInfo.getRecycledAccessRuleIds(),
                MIN_ACCESS_RULE_ID, MAX_ACCESS_RULE_ID);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    public long assignNextTunnelRuleId(RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return -1;
        long nextRuleId = assignNextRuleId(policyRuleIdInfo.getTunnelRuleIds(),
                policyRuleIdInfo.getRecycledTunnelRuleIds(),
                MIN_TUNNEL_RULE_ID, MAX_TUNNEL_RULE_ID);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    public long assignNextSSLRuleId(RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return -1;
        long nextRuleId = assignNextRuleId(policyRuleIdInfo.getSslRuleIds(),
                policyRuleIdInfo.getRecycledSSLRuleIds(),
                MIN_SSL_RULE_ID, MAX_SSL_RULE_ID);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    /**
     * Picks the lowest id from minRuleId up to, but not including, maxRuleId that is neither in
     * ruleIds nor named by any recycled entry, appends it to ruleIds and returns it. Example:
     * minRuleId 1001, ruleIds [1001, 1003] and a recycled entry for 1002 give 1004, because 1002
     * is still held back as recycled.
     */
    private long assignNextRuleId(List<Long> ruleIds, List<String> recycledRuleIds,
                                  long minRuleId, long maxRuleId)
    {
        long nextId = -1;
        // A set copy makes each candidate check constant-time; the list itself is what receives
        // the new id.
        Set<Long> idSet = new HashSet<>(ruleIds);
        Map<Long,RecycledRuleIdEntry> recycledIdMap = new HashMap<>(recycledRuleIds.size());
        // Each entry is parsed only to get its id. A malformed entry makes the parse throw, and
        // then no id is assigned.
        for(String entry: recycledRuleIds ) {
            RecycledRuleIdEntry ruleIdEntry = new RecycledRuleIdEntry(entry);
            recycledIdMap.put(ruleIdEntry.getRuleId(),ruleIdEntry);
        }
        for(long id=minRuleId; id<maxRuleId; id++) {
            Long idLong = id;
            if ( ! idSet.contains(idLong) && ! recycledIdMap.containsKey(idLong)) {
                nextId = id;
                break;
            }
        }
        // Reached only when every value in the range is either in use or recycled.
        if (nextId == -1)
            throw new IllegalStateException("All rule-IDs have been assigned between " + minRuleId
                    + " and " + maxRuleId);

        ruleIds.add(new Long(nextId));
        return nextId;
    }

    /**
     * Moves the id from the in-use list to the recycled list and saves. Returns false when the
     * record is missing or the id was not in use; in that case the lists are unchanged.
     */
    public boolean recycleAccessRuleId(long accessRuleId, RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return false;
        boolean found = recycleRuleId( policyRuleIdInfo.getAccessRuleIds(),
                policyRuleIdInfo.getRecycledAccessRuleIds(),
                accessRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    public boolean recycleTunnelRuleId(long tunnelRuleId, RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return false;
        boolean found = recycleRuleId( policyRuleIdInfo.getTunnelRuleIds(),
                policyRuleIdInfo.getRecycledTunnelRuleIds(),
                tunnelRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    public boolean recycleSSLRuleId(long sslRuleId, RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return false;
        boolean found = recycleRuleId( policyRuleIdInfo.getSslRuleIds(),
                policyRuleIdInfo.getRecycledSSLRuleIds(),
                sslRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    private boolean recycleRuleId(List<Long> ruleIds, List<String> recycledRuleIds, Long ruleId)
    {
        if (ruleIds == null) return false;

        // Because ruleId is a Long, remove matches by value rather than by index and takes out one
        // equal element.
        boolean found = ruleIds.remove(ruleId);
        if (found)
            recycledRuleIds.add(ruleId+"");
        return found;
    }

    /**
     * Gives every access, tunnel and SSL rule whose rule-id an earlier rule of its kind already holds
     * a new one, and records all rule-ids in use in the lists that new ids are assigned from.
     */
    public void dedupeAllRuleIds(RepositoryParam repositoryParam)
    {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        // Nothing is done when the record is missing. All three kinds are deduplicated against the
        // in-memory lists before the single save at the end.
        if (policyRuleIdInfo == null) return;
        dedupeRuleIds(AccessRule.class, policyRuleIdInfo.getAccessRuleIds(),
                policyRuleIdInfo.getRecycledAccessRuleIds(), MIN_ACCESS_RULE_ID, MAX_ACCESS_RULE_ID, repositoryParam);
        dedupeRuleIds(TunnelRule.class, policyRuleIdInfo.getTunnelRuleIds(),
                policyRuleIdInfo.getRecycledTunnelRuleIds(), MIN_TUNNEL_RULE_ID, MAX_TUNNEL_RULE_ID, repositoryParam);
        dedupeRuleIds(SSLRule.class, policyRuleIdInfo.getSslRuleIds(),
                policyRuleIdInfo.getRecycledSSLRuleIds(), MIN_SSL_RULE_ID, MAX_SSL_RULE_ID, repositoryParam);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
    }

    /**
     * The first rule of a given id returned by the repository keeps that id, and every later rule
     * with the same id is collected as a duplicate; rules with a null id are ignored. Ids in use
     * but missing from ruleIds are appended first, so new ids avoid them. Then each duplicate gets
     * a fresh id and is updated. Example: rules with ids 5, 5 and 7 and ruleIds [5] leave ruleIds
     * [5, 7] before the second rule with id 5 is renumbered.
     */
    private <T extends FTDRuleBase> void dedupeRuleIds(Class<T> ruleClass, List<Long> ruleIds, List<String> recycledRuleIds,
                                                       long minRuleId, long maxRuleId, RepositoryParam repositoryParam)
    {
        Set<Long> usedIds = new HashSet<>();
        List<T> duplicates = new ArrayList<>();
        for (T rule : configurationEntityRepository.getAllObjectsOfType(ruleClass, repositoryParam)) {
            if (rule.getRuleId() != null && ! usedIds.add(rule.getRuleId()))
                duplicates.add(rule);
        }
        // Removing the already-listed ids first keeps addAll from putting any id in the list
        // twice.
        usedIds.removeAll(ruleIds);
        ruleIds.addAll(usedIds);
        for (T rule : duplicates) {
            // assignNextRuleId appends each new id to ruleIds, so two duplicates never receive the
            // same new id.
            rule.setRuleId(assignNextRuleId(ruleIds, recycledRuleIds, minRuleId, maxRuleId));
            configurationEntityRepository.update(ruleClass, rule, repositoryParam);
        }
    }

    /**
     * Removes old recycled access and tunnel rule ids, to guard against perpetually growing recycled-ruleId lists
     */
    public void purgeAllRecycledRuleIds(RepositoryParam repositoryParam)
    {
        // fall back to a default, non-draft parameter
        if (repositoryParam == null)
            repositoryParam = new RepositoryParam<>().asDraft(false).userName("").fromClientRequest(false);

        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) return;

        // The same retention applies to both lists, and the changed record is saved once after
        // both are purged.
        long maxNumMiliSecsSinceRecycleTime = getRecycledRuleIdRetentionMilliSeconds();
        purgeOldRuleIdEntries(policyRuleIdInfo.getRecycledAccessRuleIds(), maxNumMiliSecsSinceRecycleTime);
        purgeOldRuleIdEntries(policyRuleIdInfo.getRecycledTunnelRuleIds(), maxNumMiliSecsSinceRecycleTime);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
    }

    /**
     * Rebuilds the list in place. An entry without a time is kept and stamped with the current
     * time, a stamped entry is kept while its age is at most the retention, and any older entry is
     * dropped. Example with 10 days: an id recycled without a time is stamped by the first purge,
     * is still kept by a purge exactly 864,000,000 ms later, and is dropped by any purge after
     * that.
     */
    private void purgeOldRuleIdEntries(List<String> recycledRuleIds, long maxNumMiliSecsSinceRecycleTime)
    {
        // The copy is needed because the list is cleared and refilled while the old entries are
        // still being read.
        List<String> origEntries = new ArrayList<>(recycledRuleIds);
        recycledRuleIds.clear();
        Date now = new Date();
        for( String entry: origEntries ) {
            RecycledRuleIdEntry ruleIdEntry = new RecycledRuleIdEntry(entry);
            if (ruleIdEntry.getRecycleTime() == null) {
                // The outer class may set the nested class's private field directly; the stamped
                // entry is then re-serialised with its time.
                ruleIdEntry.recycleTime = now;  // grandfather the first time through, then erase if it once again becomes old enough
                recycledRuleIds.add(ruleIdEntry.asEntryString());
            }
            else if (now.getTime() - ruleIdEntry.getRecycleTime().getTime() <= maxNumMiliSecsSinceRecycleTime)
                recycledRuleIds.add(entry);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    // parsed form of the entries contained in recycledRuleId lists

    public static class RecycledRuleIdEntry
    {
        /**
         * An entry string is either the id alone or the id, a tab, and the recycle time as
         * Date.getTime() milliseconds.
         */
        private long ruleId = -1;
        private Date recycleTime = null;

        /**
         * Parses either form of entry. A non-numeric part throws NumberFormatException from
         * Long.parseLong, and more than two tab-separated parts throw IllegalArgumentException.
         */
        public RecycledRuleIdEntry(String recycledRuleIdEntry)
        {
            String[] toks = recycledRuleIdEntry.split("\t");
            ruleId = Long.parseLong(toks[0]);
            if (toks.length == 1)
                recycleTime = null; // aka grandfather-clause, delayed creation
            else if (toks.length == 2)
                recycleTime = new Date( Long.parseLong(toks[1]) );
            else
                throw new IllegalArgumentException("Invalid recycledRuleId entry: " + recycledRuleIdEntry);
        }

        /**
         * Builds an entry with no time yet, which asEntryString writes as the bare id.
         */
        public RecycledRuleIdEntry(long ruleId)
        {
            this.ruleId = ruleId;
            this.recycleTime = null;    // aka create the next time through
        }

        public long getRuleId()
        {
            return ruleId;
        }

        public Date getRecycleTime()
        {
            return recycleTime;
        }

        /**
         * Inverse of the string constructor: parsing its output gives back the same id and time.
         */
        public String asEntryString()
        {
            if (recycleTime == null)
                return ruleId + "";
            return ruleId + "\t" + recycleTime.getTime();
        }
    }   // RecycledRuleIdEntry - PolicyRuleIdManager
}
