/*
 * Presents active user sessions as a list-and-delete-only repository built entirely from OAuth
 * token state. getAll turns each active password token entry from OAuthTokenRepository into an
 * ActiveUserSessions record and adds the owning user's identity source, looked up in
 * UserRepository. delete passes the session id to the token repository. Single-entity get and
 * create always throw, so this class keeps no session state of its own beyond the two injected
 * repositories.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ActiveUserSessions;
import com.cisco.ngfw.onbox.models.OAuthTokenInfo;
import com.cisco.ngfw.onbox.models.User;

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

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ActiveUserSessionsRepository extends OperationalEntityRepository<ActiveUserSessions> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveUserSessionsRepository.class);

    private OAuthTokenRepository oAuthTokenRepository;

    private UserRepository userRepository;

    @Autowired
    public ActiveUserSessionsRepository(OAuthTokenRepository oAuthTokenRepository, UserRepository userRepository) {
        this.oAuthTokenRepository = oAuthTokenRepository;
        this.userRepository = userRepository;
    }

    /**
     * Always refuses: logs an error and throws ApplicationException with key VAL.invalidAction,
     * passing the method and class name as the message argument, so sessions can only be read
     * through getAll.
     */
    @Override
    public ActiveUserSessions getEntity(String uuid, RepositoryParam<?> param) {
        String className = ActiveUserSessions.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", new String[]{ "getEntity() in " + className });
    }

    /**
     * Sessions exist only as views of token entries, so creation is refused the same way as
     * getEntity.
     */
    @Override
    public ActiveUserSessions createEntity(@NotNull Class<ActiveUserSessions> entityClass, @NotNull ActiveUserSessions newObject,
                                @NotNull RepositoryParam param) {

        String className = ActiveUserSessions.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", new String[]{ "createEntity() in " + className });
    }

    /**
     * sortBy, skip and limit are ignored, so the result holds one record per active password
     * token, in the map's key iteration order. The count equals the list size, so three tokens
     * give a count of 3.
     */
    public EntityList<ActiveUserSessions> getAll(Class<ActiveUserSessions> entityClass,
                                                 Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {

        EntityList<ActiveUserSessions> returnList = new EntityList<>();
        Collection<ActiveUserSessions> activeSessionsList = new ArrayList<>();

        Map<String, OAuthTokenInfo.TokenInfoEntry> tokenEntryMap = oAuthTokenRepository.getIdToActivePasswordTokenInfoMap();
        for (String tokenId : tokenEntryMap.keySet()) {
            ActiveUserSessions activeSessions = getActiveSessionInfoFromEntry(tokenEntryMap.get(tokenId), param);
            if (null != activeSessions) {
                activeSessionsList.add(activeSessions);
            }

        }

        returnList.setEntities(activeSessionsList);
        returnList.setCount(activeSessionsList.size());
        return returnList;
    }

    public void delete (@NotNull Class<ActiveUserSessions> entityClass, @NotNull String uuidToDelete,
                        @NotNull RepositoryParam param) {

        // The id given is the tokenId that getAll reported for the session, so removal is handled
        // entirely by the token repository.
        oAuthTokenRepository.deleteActiveSession(uuidToDelete);

        LOGGER.info("Active session with id " + uuidToDelete  + "has been deleted");
    }

    /**
     * Builds one session record from a token entry; getAll calls it for each active token.
     */
    public ActiveUserSessions getActiveSessionInfoFromEntry (OAuthTokenInfo.TokenInfoEntry tokenInfoEntry, RepositoryParam param) {

        User user = userRepository.getObjectByUuid(tokenInfoEntry.getUserUuid(), param);
        // A token whose user can't be found still yields a session, with an empty identity source
        // rather than an error.
        String identitySourceId = user == null ? "" : user.getIdentitySourceId();
        ActiveUserSessions activeSession = null;
        long expiresAt = tokenInfoEntry.getExpireAt();
        // The reported expiry is the later of the access and refresh expiry times, so expireAt
        // 1000 and refreshExpireAt 5000 give 5000.
        if (tokenInfoEntry.getRefreshExpireAt() > tokenInfoEntry.getExpireAt()) {
            expiresAt = tokenInfoEntry.getRefreshExpireAt();
        }

        String tokenId = tokenInfoEntry.getTokenId();
        long issuedAt = tokenInfoEntry.getOriginalIssuedAt();

        // The duration runs from the original issue time to now, in milliseconds, so a token first
        // issued 90000 ms ago passes 90000 to DateUtils for formatting.
        long duration = System.currentTimeMillis() - issuedAt;
        String sessionDuration = DateUtils.deltaTimeToString(duration);

        activeSession = new ActiveUserSessions(
                tokenId,
                tokenInfoEntry.getSubject(),
                identitySourceId,
                issuedAt,
                expiresAt,
                sessionDuration);

        return activeSession;
    }

}
