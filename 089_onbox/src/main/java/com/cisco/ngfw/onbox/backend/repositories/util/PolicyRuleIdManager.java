package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.PolicyRuleIdInfo;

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

/**
 * Class PolicyRuleIdManager will provide for unique access, tunnel and SSL policy rule-id assignment.
 * This is done by retrieving the List of assigned rule-ids from the database
 * and assigning as the next rule-id one that is neither assigned nor recycled.
 * Recycled rule-ids are kept until they are purged after historicRuleIdRetentionDays,
 * so they are not re-assigned while that retention period lasts.
 */
@Component
public class PolicyRuleIdManager {

    private static final Logger logger = LoggerFactory.getLogger(PolicyRuleIdManager.class);

    /**
     *  Number of days from the recycle time to retain old recycledRuleIds before they can be purged
     */
    @Value("#{ new Integer(${historicRuleIdRetentionDays}) }")
    private Integer historicRuleIdRetentionDays = 10;

    /**
     * Retention period of recycled rule-ids in milliseconds, computed lazily from historicRuleIdRetentionDays.
     */
    Long recycledRuleIdRetentionMilliSeconds = null;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    public long getRecycledRuleIdRetentionMilliSeconds() {
        if (recycledRuleIdRetentionMilliSeconds == null) {
            // Days to milliseconds, for example 10 days * 86,400,000 = 864,000,000 ms. The result
            // is cached on first call, so later changes to the day count are ignored.
            recycledRuleIdRetentionMilliSeconds =
                    (historicRuleIdRetentionDays.longValue() * 60 * 1000 * 60 * 24); // all these many days of milliseconds
        }
        return recycledRuleIdRetentionMilliSeconds;
    }

    private PolicyRuleIdInfo getPolicyRuleIdInfoFromDb(RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo =
                (PolicyRuleIdInfo) managementEntityRepository.getObjectByUuid(PolicyRuleIdInfo.class,
                                                             "a90d1410-c9dd-11e5-9eea-b1b15ae3d187", repositoryParam);
        if (policyRuleIdInfo == null) {
            return null;
        }
        // Null lists are replaced so assignNextRuleId and recycleRuleId can add to them.
        if (policyRuleIdInfo.getAccessRuleIds() == null) {
            policyRuleIdInfo.setAccessRuleIds(new ArrayList<Long>(1));
        }
        if (policyRuleIdInfo.getRecycledAccessRuleIds() == null) {
            policyRuleIdInfo.setRecycledAccessRuleIds(new ArrayList<String>(1));
        }

        if (policyRuleIdInfo.getTunnelRuleIds() == null) {
            policyRuleIdInfo.setTunnelRuleIds(new ArrayList<Long>(1));
        }
        if (policyRuleIdInfo.getRecycledTunnelRuleIds() == null) {
            policyRuleIdInfo.setRecycledTunnelRuleIds(new ArrayList<String>(1));
        }

        if (policyRuleIdInfo.getSslRuleIds() == null) {
            policyRuleIdInfo.setSslRuleIds(new ArrayList<Long>(1));
        }
        if (policyRuleIdInfo.getRecycledSSLRuleIds() == null) {
            policyRuleIdInfo.setRecycledSSLRuleIds(new ArrayList<String>(1));
        }
        return policyRuleIdInfo;
    }

    private PolicyRuleIdInfo savePolicyRuleIdInfoToDb(PolicyRuleIdInfo policyRuleIdInfo, RepositoryParam repositoryParam) {
        if (policyRuleIdInfo != null) {
            return (PolicyRuleIdInfo) managementEntityRepository.update(PolicyRuleIdInfo.class, policyRuleIdInfo,
                    repositoryParam);
        }
        return null;
    }

    /**
     * Assign a new access rule-id and add it to the list in Db
     * @param repositoryParam
     * @return the assigned rule-id
     */
    public long assignNextAccessRuleId(RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return -1;
        }
        // Range is [268435457, 4294967286): the upper bound is never assigned. Ids found in either
        // the assigned or the recycled list are skipped.
        long nextRuleId = assignNextRuleId(  // this will update policyRuleIdInfo.accessRuleIds
                policyRuleIdInfo.getAccessRuleIds(),
                policyRuleIdInfo.getRecycledAccessRuleIds(),
                268435457L,
                4294967286L);
        // Read, pick and save are separate repository calls with no locking here, so two
        // concurrent callers can read the same state and pick the same id.
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    public long assignNextTunnelRuleId(RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return -1;
        }

        // Range is [2097153, 268435446), just below the start of the access range, so tunnel and
        // access ids never overlap.
        long nextRuleId = assignNextRuleId( // this will update policyRuleIdInfo.tunnelRuleIds
                policyRuleIdInfo.getTunnelRuleIds(),
                policyRuleIdInfo.getRecycledTunnelRuleIds(),
                2097153L,
                268435446L);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    public long assignNextSSLRuleId(RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return -1;
        }
        // Range is [1001, 999998); these lists are not purged by purgeAllRecycledRuleIds, so
        // recycled SSL ids stay blocked.
        long nextRuleId = assignNextRuleId( // this will update policyRuleIdInfo.sslRuleIds
                policyRuleIdInfo.getSslRuleIds(),
                policyRuleIdInfo.getRecycledSSLRuleIds(),
                1001L,
                999998L);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return nextRuleId;
    }

    /**
     * Returns the next-assignable ruleId that isn't contained in the list of ruleIds, or the recycledRuleIds.
     * The next-assignable ruleId is added to ruleIds list, and it is returned.
     * @param ruleIds
     * @param recycledRuleIds
     * @param minRuleId is the minimum ruleId to be assignable from
     * @param maxRuleId is the first ruleId that cannot be assigned
     * @return the next rule-id that is neither assigned nor recycled in this configuration
     */
    private long assignNextRuleId(List<Long> ruleIds, List<String> recycledRuleIds, long minRuleId, long maxRuleId) {
        long nextId = -1;

        // The lists are copied into sets so each candidate is checked in constant time; the scan
        // still walks upward from minRuleId, so its cost grows with the number of ids taken.
        Set<Long> idSet = new HashSet(ruleIds);
        Map<Long, RecycledRuleIdEntry> recycledIdMap = new HashMap<Long, RecycledRuleIdEntry>(recycledRuleIds.size());
        for (String entry : recycledRuleIds) {
            RecycledRuleIdEntry ruleIdEntry = new RecycledRuleIdEntry(entry);
            // Parsing discards the recycle time; a recycled id blocks reuse regardless of age
            // until the purge removes it from the list.
            recycledIdMap.put(ruleIdEntry.getRuleId(), ruleIdEntry);
        }

        for (long id = minRuleId; id < maxRuleId; id++) {
            Long idLong = id;
            if ((idSet.contains(idLong)) || (recycledIdMap.containsKey(idLong))) {
                continue;
            }
            nextId = id;
            break;
        }
        if (nextId == -1) {
            throw new IllegalStateException("All rule-IDs have been assigned between " + minRuleId +
                    " and " + maxRuleId);
        }

        // Mutates the caller's list, which is how the new id reaches the record saved afterwards.
        ruleIds.add(new Long(nextId));
        return nextId;
    }

    /**
     * Recycle a ruleId when a rule gets deleted, making it available for re-use once it is purged
     * @param accessRuleId to be retired (been deleted)
     * @param repositoryParam context for the repository persistence ops
     * @return true if the accessRuleId was found and removed
     */
    public boolean recycleAccessRuleId(long accessRuleId, RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return false;
        }
        boolean found =
                recycleRuleId(
                        policyRuleIdInfo.getAccessRuleIds(),
                        policyRuleIdInfo.getRecycledAccessRuleIds(), accessRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    /**
     * Recycle a tunnel ruleId when a tunnel rule gets deleted, making it available for re-use once it is purged
     * @param tunnelRuleId to be recycled (its rule has been deleted)
     * @param repositoryParam context for the repository persistence ops
     * @return true if the tunnelRuleId was found and removed
     */
    public boolean recycleTunnelRuleId(long tunnelRuleId, RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return false;
        }

        boolean found =
                recycleRuleId(
                        policyRuleIdInfo.getTunnelRuleIds(),
                        policyRuleIdInfo.getRecycledTunnelRuleIds(), tunnelRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    /**
     * Recycle an sslRuleId when a SSL rule gets deleted, making it available for re-use once it is purged
     * @param sslRuleId to be recycled (its rule has been deleted)
     * @param repositoryParam context for the repository persistence ops
     * @return true if the sslRuleId was found and removed
     */
    public boolean recycleSSLRuleId(long sslRuleId, RepositoryParam repositoryParam) {
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return false;
        }
        boolean found =
                recycleRuleId(
                        policyRuleIdInfo.getSslRuleIds(),
                        policyRuleIdInfo.getRecycledSSLRuleIds(), sslRuleId);
        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
        return found;
    }

    /**
     * @param ruleIds
     * @param recycledRuleIds
     * @param ruleId to be retired (been deleted)
     * @return true if the ruleId was found and removed from the passed ruleIds
     */
    private boolean recycleRuleId(List<Long> ruleIds, List<String> recycledRuleIds, Long ruleId) {
        if (ruleIds == null) {
            return false; // nothing to recycle
        }
        // remove(Object) is used because ruleId is boxed; with a primitive long this would call
        // remove(int index).
        boolean found = ruleIds.remove(ruleId);
        if (found) {
            // Stored without a time; the first purge run stamps it, so the retention period counts
            // from that purge, not from deletion.
            recycledRuleIds.add(ruleId + "");
        }
        return found;
    }

    /**
     * Removes recycled access and tunnel ruleIds that are older than historicRuleIdRetentionDays,
     * so we can make those available for reassignment in new access or tunnel rule.
     * @param repositoryParam
     */
    public void purgeAllRecycledRuleIds(RepositoryParam repositoryParam) {
        // without a caller-supplied param, use an internal request source
        if (repositoryParam == null) {
            repositoryParam = new RepositoryParam().asDraft(false).userName("")
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        }
        PolicyRuleIdInfo policyRuleIdInfo = getPolicyRuleIdInfoFromDb(repositoryParam);
        if (policyRuleIdInfo == null) {
            return;
        }

        // purge both lists of any old enough recycledRuleIds
        long maxNumMiliSecsSinceRecycleTime = getRecycledRuleIdRetentionMilliSeconds();
        // Only access and tunnel lists are purged; recycled SSL ids are never released here.
        purgeOldRuleIdEntries(policyRuleIdInfo.getRecycledAccessRuleIds(), maxNumMiliSecsSinceRecycleTime);
        purgeOldRuleIdEntries(policyRuleIdInfo.getRecycledTunnelRuleIds(), maxNumMiliSecsSinceRecycleTime);

        savePolicyRuleIdInfoToDb(policyRuleIdInfo, repositoryParam);
    }

    /**
     * Subroutine of purgeAllRecycledRuleIds called on each of the access and tunnel rules' recycledRuleIds
     * Checks each of the recycledRuleIds to see if they are old enough to remove from the list.
     * If recycleTime is null, it sets recycleTime to now, making it eligible for purge in a later call.
     * @param recycledRuleIds to be purged of the old enough recycledRuleIds.
     * @param maxNumMiliSecsSinceRecycleTime when something is older than this many milis ago, it should be purged
     */
    private void purgeOldRuleIdEntries(List<String> recycledRuleIds, long maxNumMiliSecsSinceRecycleTime) {
        List<String> origEntries = new ArrayList<String>(recycledRuleIds);
        // The list is cleared and rebuilt in place so the caller's record sees the surviving
        // entries.
        recycledRuleIds.clear(); // so we can add list the new ones after purge
        Date now = new Date();
        for (String entry : origEntries) {
            RecycledRuleIdEntry ruleIdEntry = new RecycledRuleIdEntry(entry);
            if (ruleIdEntry.getRecycleTime() == null) {
                // Stamping now starts the retention clock; the entry survives at least one more
                // full retention period.
                ruleIdEntry.recycleTime = now;
                recycledRuleIds.add(ruleIdEntry.asEntryString());
            } else {
                // it has a recycleTime valid, so we may be able to purge if enough time elapsed
                if (now.getTime() - ruleIdEntry.getRecycleTime().getTime() <= maxNumMiliSecsSinceRecycleTime) {
                    recycledRuleIds.add(entry);
                }
            }
        }
    }

    public static class RecycledRuleIdEntry {
        /**
         * Access, tunnel or SSL rule-id that existed and was then deleted.
         */
        private long ruleId = -1;

        /**
         * Time when the rule-id was recycled, which is used to allow reuse of the ruleId after certain number
         * of days have elapsed. That elapsed time is determined by the configured
         * 'historicRuleIdRetentionDays' parm.
         */
        private Date recycleTime = null;

        /**
         * RecycledRuleId entries in policyRuleIdInfo are in the ruleIdEntry format
         * of either "ruleId" or "ruleId\trecycleTime", the latter
         * of which is just the result of asEntryString()
         * @param recycledRuleIdEntry to be parsed into its sub-fields
         */
        public RecycledRuleIdEntry(String recycledRuleIdEntry) {
            // A tab separates the rule-id from the epoch-millisecond recycle time, for example
            // "5\t1000".
            String[] toks = recycledRuleIdEntry.split("\t");
            // A non-numeric id throws NumberFormatException, which aborts the whole assign or
            // purge call.
            ruleId = Long.parseLong(toks[0]);
            if (toks.length == 1) {
                recycleTime = null;
            } else if (toks.length == 2) {
                recycleTime = new Date(Long.parseLong(toks[1]));
            } else {
                throw new IllegalArgumentException("Invalid recycledRuleId entry: " + recycledRuleIdEntry);
            }
        }

        public RecycledRuleIdEntry(long ruleId) {
            this.ruleId = ruleId;
            this.recycleTime = null;  // will get set only when purging recycledRuleIds
        }

        public long getRuleId() { return ruleId; }
        public Date getRecycleTime() { return recycleTime; }
        public String asEntryString() {
            if (recycleTime == null) {
                return ruleId + "";
            } else {
                return ruleId + "\t" + recycleTime.getTime();
            }
        }
    }
}
