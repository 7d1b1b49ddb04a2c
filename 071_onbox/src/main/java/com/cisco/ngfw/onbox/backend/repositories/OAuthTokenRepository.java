/*
 * Keeps an in-memory cache of issued OAuth tokens and checks incoming tokens against it.
 * Custom-granted tokens live in two maps, one keyed by token ID and one by subject, which are kept
 * in step and written back to one stored OAuthTokenInfo object after each change. Password tokens
 * live only in an insertion-ordered map capped at a configured count, so the oldest are dropped
 * first. loadInfoFromDb rebuilds the custom maps from the store, and most mutators call
 * purgeExpiredEntries, which drops entries whose access and refresh expiry have both passed.
 * Mutating methods lock this instance, and each store read or write runs in its own programmatic
 * transaction.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.auth.OAuthTokenInfo;
import com.cisco.ngfw.onbox.models.auth.OAuthTokenInfo.TokenInfoEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

/**
 * Spring's default singleton scope applies, so these maps form the one shared cache for every
 * caller of the bean.
 */
@Component
public class OAuthTokenRepository {
    private static final Logger logger = LoggerFactory
            .getLogger(OAuthTokenRepository.class);
    /**
     * Minimum gap between timed purges in purgeEntriesIfTimeUp. The initializer gives one hour
     * (3,600,000 ms), but the injected property value replaces it once the bean is built.
     */
    @Value("${oauth.purge.token.interval.millis}")
    protected long purgeIntervalMillis = 1000*60*60; // every hour
    
    /**
     * Cap on entries in idToActivePasswordTokenInfoMap. newPasswordToken evicts the oldest entries
     * so that, after it adds one, the count is at most this value.
     */
    @Value("${oauth.number.active.password.tokens}")
    protected int numActivePasswordTokens = 5;
    
    // Map of tokenId -> token-entry
    private Map<String, TokenInfoEntry> idToCustomTokenInfoMap;
    
    // Map of subject-string -> token-entry
    private Map<String, TokenInfoEntry> subjectToCustomTokenInfoMap;
    
    // linked hash map of tokenId -> token-entry
    private Map<String, TokenInfoEntry> idToActivePasswordTokenInfoMap;
    
    /**
     * Returns the live map rather than a copy, so reads through it see every later cache change.
     */
    @SuppressWarnings("ucd")
    Map<String, TokenInfoEntry> getIdToCustomTokenInfoMap(){
        return idToCustomTokenInfoMap;
    }
    
    @SuppressWarnings("ucd")
    Map<String, TokenInfoEntry> getSubjectToCustomTokenInfoMap(){
        return subjectToCustomTokenInfoMap;
    }
    
    /**
     * Returns the live synchronized map. Each single call on it locks the map's own mutex, not
     * this instance.
     */
    public Map<String, TokenInfoEntry> getIdToActivePasswordTokenInfoMap(){
        return idToActivePasswordTokenInfoMap;
    }
    
    // time of the last purge of expired entries
    long lastFlushTime=System.currentTimeMillis();
    
    @Autowired
    EntityRepository entityRepository;
    
    //transaction manager
    @Autowired
    protected PlatformTransactionManager txManager;
    
    // repository param
    private RepositoryParam repositoryParam = new RepositoryParam<>().fromClientRequest(false).userName("").asDraft(false).numRefLevels(0);
    
    public OAuthTokenRepository() {
        idToCustomTokenInfoMap = new HashMap<>();
        subjectToCustomTokenInfoMap = new HashMap<>();
        // The custom maps are plain HashMaps guarded by this instance's lock. The password map is
        // a synchronized LinkedHashMap, so lock-free callers such as deleteActiveSession and
        // isActivePasswordToken still get atomic single operations, and its insertion order
        // decides which entries are evicted first.
        idToActivePasswordTokenInfoMap = Collections.synchronizedMap(new LinkedHashMap<>());
    }
    
    @SuppressWarnings("ucd")
    void setPurgeIntervalMillis(long purgeIntervalMillis) {
        this.purgeIntervalMillis = purgeIntervalMillis;
    }
    
    /**
     * Rate-limits purging to at most once per purgeIntervalMillis. Example: with lastFlushTime at
     * 10,000 and an interval of 3,600,000, a call at 3,000,000 does nothing, while a call at
     * 3,610,000 purges and moves lastFlushTime to 3,610,000.
     */
    protected synchronized void purgeEntriesIfTimeUp() {
        int numDbEntriesPurged = 0;
        long nowTime = System.currentTimeMillis();
        if (nowTime >= lastFlushTime + purgeIntervalMillis) {
            logger.debug("Purging expired tokens from cache maps...");
            lastFlushTime = nowTime;
            numDbEntriesPurged = purgeExpiredEntries();
        }
        
        // Only custom-token removals are counted, so removing expired password tokens alone never
        // triggers a store write.
        if (numDbEntriesPurged > 0) {
            logger.debug("Number of purged tokens is {}, updating token-info object in DB...", numDbEntriesPurged);
            saveTokenInfoToDb();
        }
    }
    
    /**
     * Not synchronized. It calls the synchronized purge first, and the map read that follows
     * holds the same lock.
     */
    public boolean isValidCustomToken(String customTokenId, long issuedAt, long allowedClockSkewMillis) {
        purgeEntriesIfTimeUp();
        
        TokenInfoEntry entry;
        // The custom HashMap is read under the instance lock because other threads may be changing
        // it inside synchronized mutators.
        synchronized (this) {
            entry = idToCustomTokenInfoMap.get(customTokenId);
        }
        // An unknown or already purged ID fails. Example: with a skew of 2,000 ms and a stored
        // issuedAt of 50,000, any issuedAt from 48,000 to 52,000 inclusive is accepted.
        if (entry == null)
            return false;
        
        // Without allowed clock skew the issued-at time must match exactly
        return (allowedClockSkewMillis == 0) ? issuedAt == entry.getIssuedAt() :
                                 (Math.abs(issuedAt - entry.getIssuedAt()) <= allowedClockSkewMillis);
    }
    
    /**
     * Same issued-at check as isValidCustomToken, but against the password map. The lookup relies
     * on the synchronized wrapper rather than the instance lock.
     */
    public boolean isActivePasswordToken(String passwordTokenId, long issuedAt, long allowedClockSkewMillis) {
        purgeEntriesIfTimeUp();
        
        TokenInfoEntry entry = idToActivePasswordTokenInfoMap.get(passwordTokenId);
        if (entry == null)
            return false;
        
        // Without allowed clock skew the issued-at time must match exactly
        return (allowedClockSkewMillis == 0) ? issuedAt == entry.getIssuedAt() :
                                 (Math.abs(issuedAt - entry.getIssuedAt()) <= allowedClockSkewMillis);
    }
    
    /**
     * Rebuilds the cache from the stored object and resets lastFlushTime, so the next timed purge
     * waits a full interval.
     */
    public synchronized void loadInfoFromDb() {
        logger.debug("loadInfoFromDb() - Starts");
        
        OAuthTokenInfo tokenInfo = getOAuthTokenInfoFromDb();
        long nowTime = System.currentTimeMillis();
        
        // Clean the maps
        idToCustomTokenInfoMap.clear();
        subjectToCustomTokenInfoMap.clear();
        // Password tokens are never restored from the store, so after a reload every earlier
        // password token fails isActivePasswordToken.
        idToActivePasswordTokenInfoMap.clear();
        
        if (tokenInfo != null) {
            // Populate the maps with non-expired items
            List<TokenInfoEntry> customEntries = tokenInfo.getCustomTokenInfoEntries();
            for(TokenInfoEntry entry : customEntries) {
                // An entry is kept if either its access or its refresh expiry is still in the
                // future, which is the inverse of the purge condition.
                if (entry.getExpireAt() > nowTime || entry.getRefreshExpireAt() > nowTime) {
                    idToCustomTokenInfoMap.put(entry.getTokenId(), entry);
                    subjectToCustomTokenInfoMap.put(entry.getSubject(), entry);
                }
            }
        }
        
        lastFlushTime = nowTime;
        
        logger.debug("loadInfoFromDb() - Ends, number of custom-token is {}, number of active-password-token is {}",
                idToCustomTokenInfoMap.size(),
                idToActivePasswordTokenInfoMap.size());
    }
    
    /**
     * Purging first stops an expired entry with the same ID or subject from blocking the new
     * token. Both the ID and the subject must then be unused; otherwise IllegalStateException is
     * thrown and nothing changes. The entry's original issued-at equals its issued-at.
     */
    public synchronized void newCustomToken(String tokenId, String tokenSubject, long issuedAt, long expireAt, long refreshExpireAt,
            String userUuid, String userRole, String username) {
        logger.debug("Adding new custom-granted token");
        
        // First clean lingering (and stored in the DB) expired entries!
        purgeExpiredEntries();
        
        TokenInfoEntry entry = idToCustomTokenInfoMap.get(tokenId);
        if (entry != null)
            throw new IllegalStateException("A custom token with the same ID has been generated before and is not expired yet");
        
        entry = subjectToCustomTokenInfoMap.get(tokenSubject);
        if (entry != null)
            throw new IllegalStateException(
                    "A custom token with the same subject has been generated before and is not expired yet");
        
        entry = new TokenInfoEntry(tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt, userUuid, userRole, username, issuedAt); // no chain in custom-token
        idToCustomTokenInfoMap.put(tokenId, entry);
        subjectToCustomTokenInfoMap.put(tokenSubject, entry);
        
        saveTokenInfoToDb();
        
        logger.debug("Custom-granted token added");
    }
    
    /**
     * Always ends with a fresh entry under both keys and a store write. When the ID and subject
     * lookups find the same pair, the puts below simply overwrite it; stale or mismatched entries
     * are removed first.
     */
    public synchronized void refreshCustomToken(String tokenId, String tokenSubject, long issuedAt, long expireAt, long refreshExpireAt,
            String userUuid, String userRole, String username) {
        logger.debug("Updating refreshed custom-granted token");
        
        purgeExpiredEntries();
        
        TokenInfoEntry idEntry = idToCustomTokenInfoMap.get(tokenId);
        TokenInfoEntry subjectEntry = subjectToCustomTokenInfoMap.get(tokenSubject);
        
        if (idEntry == null && subjectEntry == null) {
            // Apparently it was purged before calling the refresh operation
            logger.warn("Custom token to be refreshed is not saved in the cache maps");
        }
        else if (idEntry != null && subjectEntry != null) {
            // This is what is expected 
            if (!subjectEntry.getSubject().equals(idEntry.getSubject())
                    || !idEntry.getTokenId().equals(subjectEntry.getTokenId())) {
                logger.warn("Invalid tokenId and subject combination in the refreshed custom token");
                // Still continue and use current client's input
                idToCustomTokenInfoMap.remove(idEntry.getTokenId());
                idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
                subjectToCustomTokenInfoMap.remove(idEntry.getSubject());
                subjectToCustomTokenInfoMap.remove(subjectEntry.getSubject());
            }
        }
        else if (idEntry != null) {
            logger.warn("Custom token is found in ID-map but not in subject-map");
            idToCustomTokenInfoMap.remove(idEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(idEntry.getSubject());            
        }
        else if (subjectEntry != null) {
            logger.warn("Custom token is found in subject-map but not in ID-map");
            idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(subjectEntry.getSubject());            
        }
        
        // Add the new entry no matter existed an entry before or not
        TokenInfoEntry entry = new TokenInfoEntry(tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt, userUuid, userRole, username, issuedAt);
        idToCustomTokenInfoMap.put(tokenId, entry);
        subjectToCustomTokenInfoMap.put(tokenSubject, entry);
        
        saveTokenInfoToDb();
        
        logger.debug("Updated custom-granted token after refresh");
    }
    
    /**
     * Removes the entry from both maps when the ID is known, and only logs when it is not. In
     * either case it purges and then always rewrites the stored object.
     */
    public synchronized void revokeCustomTokenId(String tokenId) {
        TokenInfoEntry idEntry = idToCustomTokenInfoMap.get(tokenId);
        if (idEntry != null) {
            idToCustomTokenInfoMap.remove(tokenId);
            subjectToCustomTokenInfoMap.remove(idEntry.getSubject());
        }
        else {
            logger.debug("Custom token with given tokenId is not found");
            // continue, there may be expired ones
        }
        
        purgeExpiredEntries();
        saveTokenInfoToDb();
    }
    
    /**
     * Mirror of revokeCustomTokenId, keyed by subject. Both maps lose the entry, and the store is
     * rewritten either way.
     */
    @Transactional
    public synchronized void revokeCustomTokenSubject(String tokenSubject) {
        TokenInfoEntry subjectEntry = subjectToCustomTokenInfoMap.get(tokenSubject);
        if (subjectEntry != null) {
            idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(tokenSubject);
        }
        else {
            logger.debug("Custom token with the specified subject is not found");
            // continue, there may be expired ones
        }
        
        purgeExpiredEntries();
        saveTokenInfoToDb();
    }
    
    /**
     * The duplicate check runs before the purge, so a same-ID entry is rejected even if it has
     * already expired.
     */
    public synchronized void newPasswordToken(String tokenId, String tokenSubject, long issuedAt, long expireAt,
            long refreshExpireAt, String userUuid, String userRole, String username) {
        if (idToActivePasswordTokenInfoMap.containsKey(tokenId)) {
            String msg = "New password token has a duplicate token ID";
            logger.error(msg);
            throw new IllegalStateException(msg);
        }
        
        // First purge the expired entries
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
        
        TokenInfoEntry entry = new TokenInfoEntry(tokenId, tokenSubject, issuedAt, expireAt,
                refreshExpireAt, userUuid, userRole, username, issuedAt);
        
        // When number of active password tokens are greater
        //  than the limit - 1, remove oldest items 
        if (idToActivePasswordTokenInfoMap.size() >= numActivePasswordTokens) {
            int count = idToActivePasswordTokenInfoMap.size() - numActivePasswordTokens + 1; //account for new item added
            List<String> idsDelete = new ArrayList<String>(count); // entry keys (token id's) to remove
            int i = 0;
            // Keys are collected first and deleted afterwards, because removing entries while
            // iterating keySet would break the iteration.
            for (String id : idToActivePasswordTokenInfoMap.keySet()) {
                idsDelete.add(id);
                
                if (++i == count)
                    break;
            }
            
            logger.debug(
                    "Current number of active password tokens is {}, removing oldest {} tokens from the linked-hash-map",
                    idToActivePasswordTokenInfoMap.size(), count);
            for (String id : idsDelete)
                deleteActiveSession(id);
        }
        
        // A new key goes to the end of the insertion order, so this token is the last candidate
        // for eviction.
        idToActivePasswordTokenInfoMap.put(tokenId, entry);    
        // Active password tokens are kept in memory only, not saved to the DB
    }
    
    /**
     * Keeps the original issued-at of the existing entry for tokenId and takes all other fields
     * from the arguments.
     */
    public synchronized void refreshPasswordToken(String tokenId, String tokenSubject, long issuedAt, long expireAt, long refreshExpireAt,
            String userUuid, String userRole, String username) {
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
        
        // Get existing active entry for preserving the original issued-at time
        long originalIssuedAt = idToActivePasswordTokenInfoMap.get(tokenId).getOriginalIssuedAt();
        // Update the map value with refreshed entry
        TokenInfoEntry entry = new TokenInfoEntry(tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt, userUuid, userRole, username, originalIssuedAt);
        // Removing and then re-putting moves the entry to the end of the insertion order. A plain
        // put on an existing LinkedHashMap key would keep its old, older-looking position.
        idToActivePasswordTokenInfoMap.remove(tokenId);
        idToActivePasswordTokenInfoMap.put(tokenId, entry);
    }
    
    /**
     * Removes the password token, then purges; the store is written only if custom entries
     * expired.
     */
    public synchronized void revokePasswordToken(String tokenId) {
        deleteActiveSession(tokenId);
        
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
    }
    
    /**
     * Revokes every password token except tokenId that belongs to tokenSubject. If tokenSubject is
     * null or empty, it revokes every other password token, whatever its subject.
     */
    public synchronized void postPasswordChange(String tokenId, String tokenSubject) {
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
        
        // Collect tokenIds of password tokens issued to the input subject
        // except for the tokenId currently in use, and revoke them all
        List<String> idsRemove = new ArrayList<String>(numActivePasswordTokens);
        // IDs are collected during iteration and removed only after the loop, which keeps the
        // keySet walk valid.
        for (String id : idToActivePasswordTokenInfoMap.keySet()) {
            if (id.equals(tokenId))
                continue;
            
            if (!StringUtils.isEmpty(tokenSubject)) {
                if (tokenSubject.equals(idToActivePasswordTokenInfoMap.get(id).getSubject()))
                    idsRemove.add(id);
            }
            else idsRemove.add(id);
        }
        
        for (String id : idsRemove)
            deleteActiveSession(id);
        
        logger.info("postPasswordChange - number of active password-tokens revoked: {}", idsRemove.size());
    }
    
    // Reads the token-info object within its own transaction
    protected OAuthTokenInfo getOAuthTokenInfoFromDb() {
        // The read runs in its own transaction: it commits on success, and on any exception it
        // rolls back and rethrows.
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        Collection<OAuthTokenInfo> el = null;
        try {
            el = entityRepository.getAllObjects(OAuthTokenInfo.class, EntityRepository.NO_SORT,
                    -1L, -1L, repositoryParam);
            txManager.commit(txStatus);
        }
        catch (Exception ex) {
            txManager.rollback(txStatus);
            logger.error("Unable to get all objects from the db:" + ex.getMessage());
            throw ex;
        }
        // Returns the first object found, or null when the store holds none. loadInfoFromDb treats
        // null as an empty cache, and saveTokenInfoToDb treats it as a cue to create a new object.
        if (el != null && el.size() > 0)
            return el.iterator().next();
        else
            return null;
    }
    
    /**
     * Copies the map values into lists so the write works on a stable snapshot rather than live
     * map views.
     */
    private void saveTokenInfoToDb() {
        Collection<TokenInfoEntry> customTokenEntries = new ArrayList<>(idToCustomTokenInfoMap.values());
        Collection<TokenInfoEntry> revokedPasswordTokenEntries = new ArrayList<>(idToActivePasswordTokenInfoMap.values());
        saveTokenInfoToDb(customTokenEntries, revokedPasswordTokenEntries);
    }
    
    /**
     * Reads the current stored object in one transaction and replaces its custom entries with a
     * copied list. In a second transaction it then creates the object if it has no UUID yet, or
     * updates it otherwise.
     */
    private void saveTokenInfoToDb(Collection<TokenInfoEntry> customTokenEntries,
            Collection<TokenInfoEntry> revokedPasswordTokenEntries) {
        OAuthTokenInfo infoFromDb = getOAuthTokenInfoFromDb();
        if(infoFromDb == null)
            infoFromDb = new OAuthTokenInfo();
        infoFromDb.setCustomTokenInfoEntries(customTokenEntries == null ? null : new ArrayList<>(customTokenEntries));
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            if(infoFromDb.getUuid() == null)
                entityRepository.create(OAuthTokenInfo.class, infoFromDb, repositoryParam);
            else
                entityRepository.update(OAuthTokenInfo.class, infoFromDb, repositoryParam);
            txManager.commit(txStatus);
        }
        catch (Exception ex) {
            // On failure the write is rolled back and the exception rethrown, so the caller's
            // in-memory changes stay applied while the store keeps its earlier state.
            txManager.rollback(txStatus);
            logger.error("Unable to save token-info in the db:" + ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Removes entries whose access and refresh expiry are both at or before now. Example: at now
     * 1,000, an entry with expireAt 900 and refreshExpireAt 1,200 stays, while one with
     * refreshExpireAt 1,000 is removed. Only custom removals are counted.
     */
    private synchronized int purgeExpiredEntries() {
        int numDbEntriesPurged = 0;// will be greater than zero only when we purge custom-tokens
        
        long nowTime = System.currentTimeMillis();
        
        // Values are copied into a set first, so the maps can be changed while the loop runs.
        Set<TokenInfoEntry> allCustomEntries = new HashSet<TokenInfoEntry>(idToCustomTokenInfoMap.size());
        allCustomEntries.addAll(idToCustomTokenInfoMap.values());
        
        // 1. Remove expired ones from custom token maps
        for (TokenInfoEntry entry : allCustomEntries) {
            if (entry.getExpireAt() <= nowTime && entry.getRefreshExpireAt() <= nowTime) {
                idToCustomTokenInfoMap.remove(entry.getTokenId());
                subjectToCustomTokenInfoMap.remove(entry.getSubject());
                ++numDbEntriesPurged;
            }
        }
        
        // 2. Remove expired ones from active password token map
        Set<TokenInfoEntry> allPasswordEntries = new HashSet<TokenInfoEntry>(idToActivePasswordTokenInfoMap.size());
        allPasswordEntries.addAll(idToActivePasswordTokenInfoMap.values());
        for (TokenInfoEntry entry : allPasswordEntries) {
            if (entry.getExpireAt() <= nowTime && entry.getRefreshExpireAt() <= nowTime) {
                deleteActiveSession(entry.getTokenId());
            }
        }
        return numDbEntriesPurged;
    }
    
    /**
     * Empties both kinds of cache, logs each revoked token, and returns the combined count of
     * custom and password entries removed.
     */
    public synchronized int purgeAllEntries() {
        int numEntriesPurged = 0;
        
        // 1. Remove all entries from custom token maps
        Set<TokenInfoEntry> allCustomEntries = new HashSet<TokenInfoEntry>(idToCustomTokenInfoMap.size());
        allCustomEntries.addAll(idToCustomTokenInfoMap.values());
        for (TokenInfoEntry entry : allCustomEntries) {
            String tokenId = entry.getTokenId();
            String tokenSubject = entry.getSubject();
            idToCustomTokenInfoMap.remove(tokenId);
            subjectToCustomTokenInfoMap.remove(tokenSubject);
            ++numEntriesPurged;
            String message = String.format(
                    "Custom access token with subject \"%s\" and token id \"%s\" was revoked. Active user"
                            + "sessions using this token are also terminated.",
                    tokenSubject, tokenId);
            logger.info(message);
        }
        
        // 2. Remove all entries from active password token map
        Set<TokenInfoEntry> allPasswordEntries = new HashSet<TokenInfoEntry>(idToActivePasswordTokenInfoMap.size());
        allPasswordEntries.addAll(idToActivePasswordTokenInfoMap.values());
        for (TokenInfoEntry entry : allPasswordEntries) {
            String tokenId = entry.getTokenId();
            String tokenSubject = entry.getSubject();
            deleteActiveSession(tokenId);
            ++numEntriesPurged;
            String message = String.format(
                    "Password access token with subject \"%s\" and token id \"%s\" was revoked. Active user"
                            + "sessions using this token are also terminated.",
                    tokenSubject, tokenId);
            logger.info(message);
        }
        return numEntriesPurged;
    }
    
    /**
     * A missing ID is a no-op. Eviction, purging and the revoke paths all remove password tokens
     * through this method.
     */
    public void deleteActiveSession(String tokenId) {
        idToActivePasswordTokenInfoMap.remove(tokenId);
    }
    /*
    * The purpose of this method is to prevent user form revoking a token from another authenticated user.
    */
    public boolean compareTokenUserInformation(String accessTokenUserId, String revokeTokenSubjectOrId, boolean isSubject){
        // isSubject chooses a subject or an ID lookup in the custom maps. The result is true only
        // when the entry exists and its user UUID equals accessTokenUserId.
        TokenInfoEntry entry = null;
        if(isSubject) {
            entry = subjectToCustomTokenInfoMap.get(revokeTokenSubjectOrId);
        } else {
            entry = idToCustomTokenInfoMap.get(revokeTokenSubjectOrId);
        }
        if (entry != null && accessTokenUserId.equals(entry.getUserUuid()))
            return true;
        else
            logger.debug("Custom token with the specified subject is not found");
        return false;
    }
}
