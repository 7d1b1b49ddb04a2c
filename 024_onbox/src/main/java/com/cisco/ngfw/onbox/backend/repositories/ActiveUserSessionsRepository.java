/*
 * Presents active user sessions as a read-only list built from the active password tokens that the
 * OAuth token repository holds. getAll walks that token map and turns each entry into an
 * ActiveUserSessions through getActiveSessionInfoFromEntry, keeping only entries whose user uuid
 * resolves to a user. delete passes the given id straight to the token repository's
 * deleteActiveSession. Fetching one session or creating one always throws an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ActiveUserSessions;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.auth.OAuthTokenInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Repository to get the list of all active user sessions, and to invalidate a session by deleting its OAuth token
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ActiveUserSessionsRepository extends OperationalEntityRepository<ActiveUserSessions> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveUserSessionsRepository.class);

    @Autowired
    OAuthTokenRepository oAuthTokenRepository;

    @Autowired
    UserRepository userRepository;


    /**
     * Always throws, because sessions can only be listed through getAll.
     */
    @Override
    public ActiveUserSessions getEntity(String uuid, RepositoryParam<?> param) {
        String className = ActiveUserSessions.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", new String[] {"getEntity() in " + className});
    }

    @Override
    public ActiveUserSessions createEntity(@NotNull Class<ActiveUserSessions> entityClass, @NotNull ActiveUserSessions newObject, @NotNull RepositoryParam param) {
        String className = ActiveUserSessions.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", new String[] {"createEntity() in " + className});
    }

    public EntityList<ActiveUserSessions> getAll(Class<ActiveUserSessions> entityClass, Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {
        EntityList<ActiveUserSessions> returnList = new EntityList<>();
        Collection<ActiveUserSessions> activeSessionsList = new ArrayList<>();

        // The map is keyed by token id, and each value carries the user uuid, the expiry times and
        // the original issue time.
        Map<String, OAuthTokenInfo.TokenInfoEntry> tokenEntryMap = oAuthTokenRepository.getIdToActivePasswordTokenInfoMap();

        for (String tokenId : tokenEntryMap.keySet()) {
            // An entry whose user no longer exists comes back null and is dropped here.
            ActiveUserSessions activeSessions = getActiveSessionInfoFromEntry(tokenEntryMap.get(tokenId), param);
            if (null != activeSessions) {
                activeSessionsList.add(activeSessions);
            }
        }

        returnList.setEntities(activeSessionsList);
        // The count is the size after filtering, not the size of the token map. For example, three
        // tokens where one has an unknown user give a count of 2.
        returnList.setCount(activeSessionsList.size());

        return returnList;
    }

    public void delete(@NotNull Class<ActiveUserSessions> entityClass, @NotNull String uuidToDelete, @NotNull RepositoryParam param) {
        oAuthTokenRepository.deleteActiveSession(uuidToDelete);
        LOGGER.info("Active session with id " + uuidToDelete + "has been deleted");
    }

    public ActiveUserSessions getActiveSessionInfoFromEntry(OAuthTokenInfo.TokenInfoEntry tokenInfoEntry, RepositoryParam param) {
        // tokenInfoEntry must not be null, since it is dereferenced at once.
        User user = userRepository.getObjectByUuid(tokenInfoEntry.getUserUuid(), param);

        ActiveUserSessions activeSession = null;
        long expiresAt = tokenInfoEntry.getExpireAt();

        // The session lasts until the later of the access and refresh expiries. For example,
        // expireAt 1000 with refreshExpireAt 5000 gives expiresAt 5000.
        if (tokenInfoEntry.getRefreshExpireAt() > tokenInfoEntry.getExpireAt()) {
            expiresAt = tokenInfoEntry.getRefreshExpireAt();
        }

        String tokenId = tokenInfoEntry.getTokenId();
        long issuedAt = tokenInfoEntry.getOriginalIssuedAt();
        // Age is measured from the original issue time, so a refreshed token still reports the
        // whole session's age. The result is an elapsed time in milliseconds only if issuedAt is
        // in epoch milliseconds.
        long duration = System.currentTimeMillis() - issuedAt;
        String sessionDuration = DateUtils.deltaTimeToString(duration);
        // When the user lookup returns null, the method returns null, and getAll skips that entry.
        if (user != null) {
            activeSession =  new ActiveUserSessions(tokenId, tokenInfoEntry.getSubject(), user.getIdentitySourceId(), issuedAt, expiresAt, sessionDuration);
        }
        return  activeSession;
    }

}
