package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.OAuthTokenInfo;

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
 * Handles CRUD for oauth-token-info objects
 */
@Component
public class OAuthTokenRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthTokenRepository.class);

    /**
     * Purge is lazy: it runs only when a validation call finds this many milliseconds have passed
     * since lastFlushTime, 3600000 by default, which is one hour.
     */
    @Value("${oauth.purge.token.interval.millis:3600000}")
    protected long purgeIntervalMillis = 3600000L; // once every hour

    /**
     * Upper bound on entries kept in the active password-token map; newPasswordToken evicts the
     * oldest entries to stay within it.
     */
    @Value("${oauth.number.active.password.tokens:5}")
    protected int numActivePasswordTokens = 5;

    /**
     * Custom tokens are indexed twice, by ID and by subject, and both maps must hold the same
     * entry objects; every removal here drops the entry from both maps.
     */
    private Map<String, OAuthTokenInfo.TokenInfoEntry> idToCustomTokenInfoMap = new HashMap<>();
    private Map<String, OAuthTokenInfo.TokenInfoEntry> subjectToCustomTokenInfoMap = new HashMap<>();
    /**
     * Insertion order is what makes eviction pick the oldest tokens first. This map is never
     * written to the DB, so active password sessions do not survive a restart.
     */
    private Map<String, OAuthTokenInfo.TokenInfoEntry> idToActivePasswordTokenInfoMap =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Starts at construction time, so the first timed purge cannot happen earlier than one
     * interval after startup; loadInfoFromDb resets it.
     */
    long lastFlushTime = System.currentTimeMillis();

    // listeners notified when tokens are revoked, expired or purged
    @Autowired(required=false)
    List<TokenActionListener> actionListeners = Collections.emptyList();

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * Shared parameters for all DB calls here: an internal request, not a draft, with no reference
     * levels resolved.
     */
    private RepositoryParam repositoryParam = new RepositoryParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
            .userName("")
            .asDraft(false)
            .numRefLevels(0);

    Map<String, OAuthTokenInfo.TokenInfoEntry> getIdToCustomTokenInfoMap() {
        return idToCustomTokenInfoMap;
    }

    Map<String, OAuthTokenInfo.TokenInfoEntry> getSubjectToCustomTokenInfoMap() {
        return subjectToCustomTokenInfoMap;
    }

    public Map<String, OAuthTokenInfo.TokenInfoEntry> getIdToActivePasswordTokenInfoMap() {
        return idToActivePasswordTokenInfoMap;
    }

    void setPurgeIntervalMillis(long purgeIntervalMillis) {
        this.purgeIntervalMillis = purgeIntervalMillis;
    }

    /**
     * Checks the elapsed time since last purge, and removes expired tokens if the elapsed
     * time exceeds the interval parameter. If no custom tokens get deleted, then there is no update of the db object
     */
    protected synchronized void purgeEntriesIfTimeUp() {
        int numDbEntriesPurged = 0;
        long nowTime = System.currentTimeMillis();
        // lastFlushTime is set before purging, so a purge that throws is not retried until the
        // next interval.
        if (nowTime >= lastFlushTime + purgeIntervalMillis) {
            LOGGER.debug("Purging expired tokens from cache maps...");
            lastFlushTime = nowTime;
            numDbEntriesPurged = purgeExpiredEntries();
        }
        if (numDbEntriesPurged > 0) {
            LOGGER.debug("Number of purged tokens is {}, updating token-info object in DB...",
                    numDbEntriesPurged);
            saveTokenInfoToDb();
        }
    }

    /**
     * Checks if a custom access token is valid, by looking up the corresponding token entry.
     * Only custom made tokens are checked. For session tokens, use isActivePasswordToken.
     * @param customTokenId     ID of the token to be validated
     * @return   true, if the token is known and its issuedAt matches
     */
    public boolean isValidCustomToken(String customTokenId, long issuedAt, long allowedClockSkewMillis) {
        // Runs outside any lock of this method, but purgeEntriesIfTimeUp itself is synchronized.
        purgeEntriesIfTimeUp(); // check and purge expired tokens before validation
        OAuthTokenInfo.TokenInfoEntry entry;
        synchronized (this) {
            entry = idToCustomTokenInfoMap.get(customTokenId);
        }
        if (entry == null) 
            return false;
        // A skew of 0 means an exact match; otherwise a difference of up to the skew passes, e.g.
        // issuedAt 1000 with a stored 1500 and a skew of 500 is valid.
        return allowedClockSkewMillis==0 ?
                issuedAt == entry.getIssuedAt() : 
                Math.abs(issuedAt - entry.getIssuedAt()) <= allowedClockSkewMillis;
    }

    /**
     * Checks if access token for user session is valid
     * @param passwordTokenId       ID of the token
     * @param issuedAt       JWT issuedAt
     * @param allowedClockSkewMillis        Maximum number of milliseconds for allowed clock-skew. When it is
     *                                      0, it is used in strict comparison mode, thus there cannot be a mismatch.
     * @return   true, if session is not revoked or expired
     */
    public boolean isActivePasswordToken(String passwordTokenId, long issuedAt, long allowedClockSkewMillis) {
        purgeEntriesIfTimeUp(); // check and purge expired tokens before validation
        OAuthTokenInfo.TokenInfoEntry entry = idToActivePasswordTokenInfoMap.get(passwordTokenId);
        if (entry == null) 
            return false;
        // Same comparison as for custom tokens: with a skew of 2000, a difference of 2001 fails.
        return allowedClockSkewMillis==0 ?
                issuedAt == entry.getIssuedAt() : 
                Math.abs(issuedAt - entry.getIssuedAt()) <= allowedClockSkewMillis;
    }

    /**
     * This should be run only once at system starting, as it replaces the in-memory maps from the database.
     * Expired custom tokens are skipped; active password tokens are not loaded.
     */
    public synchronized void loadInfoFromDb() {
        LOGGER.debug("loadInfoFromDb() - Starts");
        OAuthTokenInfo tokenInfo = getOAuthTokenInfoFromDb();
        long nowTime = System.currentTimeMillis();
        idToCustomTokenInfoMap.clear();
        subjectToCustomTokenInfoMap.clear();
        idToActivePasswordTokenInfoMap.clear();
        if (tokenInfo != null) {
            // keep custom tokens as long as either the access or the refresh deadline has not been reached
            List<OAuthTokenInfo.TokenInfoEntry> customEntries = tokenInfo.getCustomTokenInfoEntries();
            for (OAuthTokenInfo.TokenInfoEntry entry : customEntries) {
                // A token stays loaded while either deadline is still in the future, matching the
                // rule in purgeExpiredEntries.
                if (entry.getExpireAt() > nowTime || entry.getRefreshExpireAt() > nowTime) {
                    idToCustomTokenInfoMap.put(entry.getTokenId(), entry);
                    // If two stored entries share a subject, the later one wins in the subject map
                    // while both stay in the ID map.
                    subjectToCustomTokenInfoMap.put(entry.getSubject(), entry);
                }
            }
        }
        lastFlushTime = nowTime;
        LOGGER.debug("loadInfoFromDb() - Ends, number of custom-token is {}, number of active-password-token is {}",
                idToCustomTokenInfoMap.size(), idToActivePasswordTokenInfoMap.size());
    }

    /**
     * Adds new newly generated custom-access-token.
     * Throws an exception if a token with the same ID or subject exists.
     * @param tokenId               Token ID
     * @param tokenSubject          Token subject (JWTClaim)
     * @param issuedAt              Created time
     * @param expireAt              Access deadline
     * @param refreshExpireAt       Refresh deadline
     */
    public synchronized void newCustomToken(String tokenId, String tokenSubject,
                                            long issuedAt, long expireAt, long refreshExpireAt,
                                            String userUuid, String userRole, String username) {
        LOGGER.debug("Adding new custom-granted token");
        // Purges first, so an expired token with the same ID or subject does not block a new one.
        purgeExpiredEntries();
        OAuthTokenInfo.TokenInfoEntry entry = idToCustomTokenInfoMap.get(tokenId);
        if (entry != null)
            throw new IllegalStateException("A custom token with the same ID has been generated before and is not expired yet");
        entry = subjectToCustomTokenInfoMap.get(tokenSubject);
        if (entry != null)
            throw new IllegalStateException("A custom token with the same subject has been generated before and is not expired yet");
        entry = new OAuthTokenInfo.TokenInfoEntry(
                tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt, 
                userUuid, userRole, username, issuedAt);
        idToCustomTokenInfoMap.put(tokenId, entry);
        subjectToCustomTokenInfoMap.put(tokenSubject, entry);
        saveTokenInfoToDb();
        LOGGER.debug("Custom-granted token added");
    }

    /**
     * Updates the in-memory objects and DB objects after a custom token gets refreshed.
     * Inconsistent entries found for the given ID or subject are removed before the new entry is stored.
     * @param tokenId
     * @param tokenSubject
     * @param issuedAt
     * @param expireAt
     * @param refreshExpireAt
     * @param userUuid
     * @param userRole
     * @param username
     */
    public synchronized void refreshCustomToken(String tokenId, String tokenSubject,
                                                long issuedAt, long expireAt, long refreshExpireAt,
                                                String userUuid, String userRole, String username) {
        LOGGER.debug("Updating refreshed custom-granted token");
        purgeExpiredEntries();
        OAuthTokenInfo.TokenInfoEntry idEntry = idToCustomTokenInfoMap.get(tokenId);
        OAuthTokenInfo.TokenInfoEntry subjectEntry = subjectToCustomTokenInfoMap.get(tokenSubject);
        // The stored entry is always replaced with a fresh one; the branches below only remove
        // stale cross-links so that both maps end up pointing to the new entry.
        if (idEntry == null && subjectEntry == null) {
            LOGGER.warn("Custom token to be refreshed is not saved in the cache maps");
        } else if (idEntry != null && subjectEntry != null) {
            // The entries conflict when the ID lookup and the subject lookup found different
            // tokens; all four keys are removed in that case.
            if (!subjectEntry.getSubject().equals(idEntry.getSubject()) ||
                    !idEntry.getTokenId().equals(subjectEntry.getTokenId())) {
                LOGGER.warn("Invalid tokenId and subject combination in the refreshed custom token");
                idToCustomTokenInfoMap.remove(idEntry.getTokenId());
                idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
                subjectToCustomTokenInfoMap.remove(idEntry.getSubject());
                subjectToCustomTokenInfoMap.remove(subjectEntry.getSubject());
            }
        } else if (idEntry != null) {
            LOGGER.warn("Custom token is found in ID-map but not in subject-map");
            idToCustomTokenInfoMap.remove(idEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(idEntry.getSubject());
        } else {
            LOGGER.warn("Custom token is found in subject-map but not in ID-map");
            idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(subjectEntry.getSubject());
        }

        OAuthTokenInfo.TokenInfoEntry entry = new OAuthTokenInfo.TokenInfoEntry(
                tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt, 
                userUuid, userRole, username, issuedAt);
        idToCustomTokenInfoMap.put(tokenId, entry);
        subjectToCustomTokenInfoMap.put(tokenSubject, entry);
        saveTokenInfoToDb();
        LOGGER.debug("Updated custom-granted token after refresh");
    }


    /**
     * Revokes token with a given tokenId (JWTClaim of the token).
     * @param tokenId       Token ID
     */
    public synchronized void revokeCustomTokenId(String tokenId) {
        OAuthTokenInfo.TokenInfoEntry idEntry = idToCustomTokenInfoMap.get(tokenId);
        if (idEntry != null) {
            idToCustomTokenInfoMap.remove(tokenId);
            subjectToCustomTokenInfoMap.remove(idEntry.getSubject());
        } else {
            LOGGER.debug("Custom token with given tokenId is not found");
        }
        // Saves even if nothing was found, so the DB is rewritten from the in-memory maps on every
        // revoke.
        purgeExpiredEntries();
        saveTokenInfoToDb();
    }


    /**
     * Revokes token with a given tokenSubject (JWTClaim of the token).
     * @param tokenSubject  Token subject
     * @param sourceIp      User's IP address.
     */
    @Transactional
    public synchronized void revokeCustomTokenSubject(String tokenSubject, String sourceIp) {
        OAuthTokenInfo.TokenInfoEntry subjectEntry = subjectToCustomTokenInfoMap.get(tokenSubject);
        if (subjectEntry != null) {
            idToCustomTokenInfoMap.remove(subjectEntry.getTokenId());
            subjectToCustomTokenInfoMap.remove(tokenSubject);
            // Listeners are notified only when a matching entry was found, and they get the
            // removed entry.
            actionListeners.forEach(
                    tokenActionListener -> tokenActionListener.onTokenExpire(subjectEntry, sourceIp));
        } else {
            LOGGER.debug("Custom token with the specified subject is not found");
        }
        purgeExpiredEntries();
        saveTokenInfoToDb();
    }

    /**
     * Stores the newly-emitted password-token into the collection.
     * A newly generated and activated token will be put at the end; if the number of active tokens
     * has reached the limit, the oldest ones are removed.
     * @param tokenId           Token ID
     * @param tokenSubject      Token subject
     * @param issuedAt          JWT issuedAt
     * @param expireAt          JWT validty period's end
     * @param refreshExpireAt
     * @param userUuid
     * @param userRole
     * @param username
     */
    public synchronized void newPasswordToken(String tokenId, String tokenSubject, long issuedAt, long expireAt,
                                              long refreshExpireAt,
                                              String userUuid, String userRole, String username) {
        // The duplicate check runs before the purge, so even an expired entry with the same ID is
        // rejected.
        if (idToActivePasswordTokenInfoMap.containsKey(tokenId)) {
            String msg = "New password token has a duplicate token ID";
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();

        OAuthTokenInfo.TokenInfoEntry entry = new OAuthTokenInfo.TokenInfoEntry(
                tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt,
                userUuid, userRole, username, issuedAt);
        if (idToActivePasswordTokenInfoMap.size() >= numActivePasswordTokens) {
            // if the map is full, remove a number of oldest entries so there will be
            // space for the new one after this operation.
            int count = idToActivePasswordTokenInfoMap.size() - numActivePasswordTokens + 1;
            List<String> idsDelete = new ArrayList<>(count);
            int i = 0;
            // Iterates in insertion order, so the first keys are the oldest. IDs are collected
            // before deleting so the key set is not changed while it is being iterated.
            for (String id : idToActivePasswordTokenInfoMap.keySet()) {
                idsDelete.add(id);
                if (++i == count)
                    break;
            }
            LOGGER.debug("Current number of active password tokens is {}, removing oldest {} tokens from the linked-hash-map",
                    idToActivePasswordTokenInfoMap.size(), count);
            for (String id : idsDelete) {
                deleteActiveSession(id);
            }
        }
        idToActivePasswordTokenInfoMap.put(tokenId, entry);
    }

    /**
     * Moves a specific entry containing the password-token in the collection to the last, and update
     * expiration time. This is to be called when a user refreshes his token.
     * Refreshed tokens are moved to the end of the linked map, so that only the oldest tokens
     * will be swept off when the limit is reached.
     * @param tokenId           Token ID
     * @param tokenSubject      Token subject
     * @param issuedAt          JWT issuedAt
     * @param expireAt          JWT validty period's end
     * @param refreshExpireAt
     * @param userUuid
     * @param userRole
     * @param username
     */
    public synchronized void refreshPasswordToken(String tokenId, String tokenSubject, long issuedAt, long expireAt,
                                              long refreshExpireAt,
                                              String userUuid, String userRole, String username) {
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
        // Throws NullPointerException if tokenId is not active, for example when it was evicted or
        // purged; no entry is added then.
        long originalIssuedAt = idToActivePasswordTokenInfoMap.get(tokenId).getOriginalIssuedAt();

        OAuthTokenInfo.TokenInfoEntry entry = new OAuthTokenInfo.TokenInfoEntry(
                tokenId, tokenSubject, issuedAt, expireAt, refreshExpireAt,
                userUuid, userRole, username, originalIssuedAt);
        // The entry is removed before it is put back, because a plain put on an existing key keeps
        // its old position in a LinkedHashMap; this moves the refreshed token to the end so it is
        // evicted last.
        idToActivePasswordTokenInfoMap.remove(tokenId);
        idToActivePasswordTokenInfoMap.put(tokenId, entry);

    }

    /**
     * Revokes the password token with a given tokenId.
     * @param tokenId       Token ID
     * @param userName      User name
     * @param sourceIp      User's IP address.
     */
    public synchronized void revokePasswordToken(String tokenId, String userName, String sourceIp) {
        // Listeners are notified before the deletion, and even if the token is not present.
        actionListeners.forEach(
                tokenActionListener -> tokenActionListener.onTokenRevoke(userName, sourceIp));
        deleteActiveSession(tokenId);
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
    }

    /**
     * A local version of password-revocation that get invoked when password change action takes place.
     * Removes all active password tokens except the given one; if a subject is given, only tokens with
     * that subject are removed.
     * @param tokenId       ID of the token to keep
     * @param tokenSubject  Token subject
     */
    public synchronized void postPasswordChange(String tokenId, String tokenSubject) {
        int numPurgedDbEntries = purgeExpiredEntries();
        if (numPurgedDbEntries > 0)
            saveTokenInfoToDb();
        List<String> idsRemove = new ArrayList<>(numActivePasswordTokens);
        for (String id : idToActivePasswordTokenInfoMap.keySet()) {
            // An empty subject matches every token, so all sessions except tokenId are removed.
            if (!id.equals(tokenId) &&
                    (StringUtils.isEmpty(tokenSubject) || tokenSubject.equals(idToActivePasswordTokenInfoMap.get(id).getSubject())))
                idsRemove.add(id);
        }
        for (String id : idsRemove) {
            deleteActiveSession(id);
        }
        LOGGER.info("postPasswordChange - number of active password-tokens revoked: {}", idsRemove.size());
    }

    /**
     * Reads in its own transaction. Only the first OAuthTokenInfo returned is used; null means
     * none is stored yet.
     */
    protected OAuthTokenInfo getOAuthTokenInfoFromDb() {
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        Collection<OAuthTokenInfo> el = null;
        try {
            el = entityRepository.getAllObjects(OAuthTokenInfo.class,
                    EntityRepository.NO_SORT, -1L, -1L, repositoryParam);
            txManager.commit(txStatus);
        } catch (Exception ex) {
            txManager.rollback(txStatus);
            LOGGER.error("Unable to get all objects from the db:" + ex.getMessage());
            throw ex;
        }
        if (el != null && el.size() > 0) {
            return el.iterator().next();
        }
        return null;
    }

    private void saveTokenInfoToDb() {
        Collection<OAuthTokenInfo.TokenInfoEntry> customTokenEntries =
                new ArrayList<>(idToCustomTokenInfoMap.values());
        Collection<OAuthTokenInfo.TokenInfoEntry> revokedPasswordTokenEntries =
                new ArrayList<>(idToActivePasswordTokenInfoMap.values());
        saveTokenInfoToDb(customTokenEntries, revokedPasswordTokenEntries);
    }

    /**
     * Saves the custom token entries into the token-info object in the db.
     * Password token entries are not stored.
     * @param customTokenEntries
     * @param revokedPasswordTokenEntries
     */
    private void saveTokenInfoToDb(Collection<OAuthTokenInfo.TokenInfoEntry> customTokenEntries,
                                   Collection<OAuthTokenInfo.TokenInfoEntry> revokedPasswordTokenEntries) {
        // Rereads the stored object so the update targets its existing uuid; a null uuid means a
        // create.
        OAuthTokenInfo infoFromDb = getOAuthTokenInfoFromDb();
        if (infoFromDb == null)
            infoFromDb = new OAuthTokenInfo();
        // Replaces the whole stored custom-entry list with the in-memory snapshot.
        infoFromDb.setCustomTokenInfoEntries(
                customTokenEntries == null ? null : new ArrayList<>(customTokenEntries));
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        try {
            if (infoFromDb.getUuid() == null) {
                entityRepository.create(OAuthTokenInfo.class, infoFromDb, repositoryParam);
            } else {
                entityRepository.update(OAuthTokenInfo.class, infoFromDb, repositoryParam);
            }
            txManager.commit(txStatus);
        } catch (Exception ex) {
            txManager.rollback(txStatus);
            LOGGER.error("Unable to save token-info in the db:" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Removes expired entries from the in-memory maps.
     * @return  Number of custom token entries removed, so the caller can sync the update to DB when it is above 0
     */
    private synchronized int purgeExpiredEntries() {
        int numDbEntriesPurged = 0;
        long nowTime = System.currentTimeMillis();
        // Iterates over a copy because the maps are changed inside the loop.
        Set<OAuthTokenInfo.TokenInfoEntry> allCustomEntries = new HashSet<>(idToCustomTokenInfoMap.size());
        allCustomEntries.addAll(idToCustomTokenInfoMap.values());
        for (OAuthTokenInfo.TokenInfoEntry entry : allCustomEntries) {
            // Expired only when both the access and the refresh deadline have passed.
            if (entry.getExpireAt() <= nowTime && entry.getRefreshExpireAt() <= nowTime) {
                idToCustomTokenInfoMap.remove(entry.getTokenId());
                subjectToCustomTokenInfoMap.remove(entry.getSubject());
                ++numDbEntriesPurged;
                actionListeners.forEach(tokenActionListener -> tokenActionListener.onTokenPurge(entry));
            }
        }
        Set<OAuthTokenInfo.TokenInfoEntry> allPasswordEntries =
                new HashSet<>(idToActivePasswordTokenInfoMap.size());
        allPasswordEntries.addAll(idToActivePasswordTokenInfoMap.values());
        for (OAuthTokenInfo.TokenInfoEntry entry : allPasswordEntries) {
            if (entry.getExpireAt() <= nowTime && entry.getRefreshExpireAt() <= nowTime) {
                // Password-token removals are not counted, since they are never persisted to the
                // DB.
                deleteActiveSession(entry.getTokenId());
                actionListeners.forEach(tokenActionListener -> tokenActionListener.onTokenPurge(entry));
            }
        }

        return numDbEntriesPurged;
    }

    /**
     * Removes all custom and password token entries from the in-memory maps.
     * @return  Number of entries being purged
     */
    public synchronized int purgeAllEntries() {
        int numEntriesPurged = 0;
        Set<OAuthTokenInfo.TokenInfoEntry> allCustomEntries = new HashSet<>(idToCustomTokenInfoMap.size());
        allCustomEntries.addAll(idToCustomTokenInfoMap.values());
        for (OAuthTokenInfo.TokenInfoEntry entry : allCustomEntries) {

            String tokenId = entry.getTokenId();
            String tokenSubject = entry.getSubject();
            idToCustomTokenInfoMap.remove(tokenId);
            subjectToCustomTokenInfoMap.remove(tokenSubject);
            ++numEntriesPurged;
            LOGGER.info(
                    String.format(
                            "Custom access token with subject \"%s\" and token id \"%s\" was revoked. "
                                    + "Active usersessions using this token are also terminated.", 
                            tokenSubject, tokenId));
        }

        Set<OAuthTokenInfo.TokenInfoEntry> allPasswordEntries =
                new HashSet<>(idToActivePasswordTokenInfoMap.size());
        allPasswordEntries.addAll(idToActivePasswordTokenInfoMap.values());
        for (OAuthTokenInfo.TokenInfoEntry entry : allPasswordEntries) {

            String tokenId = entry.getTokenId();
            String tokenSubject = entry.getSubject();
            deleteActiveSession(tokenId);
            ++numEntriesPurged;
            LOGGER.info(
                    String.format(
                            "Password access token with subject \"%s\" and token id \"%s\" was revoked. "
                                    + "Active usersessions using this token are also terminated.", 
                            tokenSubject, tokenId));
            
        }

        return numEntriesPurged;
    }

    public void deleteActiveSession(String tokenId) {
        idToActivePasswordTokenInfoMap.remove(tokenId);
    }

    public boolean compareTokenUserInformation(String accessTokenUserId, String revokeTokenSubjectOrId, boolean isSubject) {
        OAuthTokenInfo.TokenInfoEntry entry;
        if(isSubject) {
            entry = subjectToCustomTokenInfoMap.get(revokeTokenSubjectOrId);
        } else {
            entry = idToCustomTokenInfoMap.get(revokeTokenSubjectOrId);
        }
        // Matches only custom tokens, by subject or by ID, against the user UUID; this throws
        // NullPointerException if accessTokenUserId is null.
        if(entry != null && accessTokenUserId.equals(entry.getUserUuid())) {
            return true;
        } else {
            LOGGER.debug("Custom token with the specified subject is not found");
            return false;
        }
    }

}
