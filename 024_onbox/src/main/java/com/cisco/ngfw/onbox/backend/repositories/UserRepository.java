package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWUserMgmt;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.HAUserOnStandbyNotFoundException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.auth.AuthenticationContext;
import com.cisco.ngfw.onbox.models.auth.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.models.utils.UserUtils;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.data.ChangePasswordEventData;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The UserRepository implementation
 * 
 *
 */

@Transactional
@Component
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class UserRepository extends ConfigurationEntityRepository {

    private static final String ADMIN = "admin";

    @Autowired
    protected NGFWUserMgmt ngfwUserMgmt;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    NGFWEventBus ngfwEventBus;

    @Autowired
    private NGFWCache cache;


    @Autowired
    PlatformTransactionManager txManager;

    @Value("${passwdChanged.file}")
    private String passwordFile;

    private static Logger logger = LoggerFactory.getLogger(UserRepository.class);

    @Autowired
    private HAStatusRepository haStatusRepository;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    @PostConstruct
    public void setup() {
        // The cache is loaded in its own programmatic transaction, because @PostConstruct runs
        // outside the proxy's @Transactional handling. A failure is logged and rolled back rather
        // than rethrown, so startup goes on with whatever is in the cache.
        final TransactionStatus txStatus =
                txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            loadCache();
            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Exception was generated while loading the cache - {}", e.getMessage());
            txManager.rollback(txStatus);
        }

    }


    public void loadCache() {
        // The negative limit and offset values are passed to fetch all users, and the empty user
        // name means no requesting user. The cache key "user" holds just the set of names.
        EntityList<User> users = this.getAll(User.class, NO_SORT, -1L, -1L, new RepositoryParam().userName(""));
        if (null != users) {
            Set<String> usernames = new HashSet<>();
            for (User user : users.getEntities()) {
                usernames.add(user.getName());
            }

            this.cache.setKey("user", usernames);
        } else {
            Set<String> emptySet = Collections.emptySet();
            this.cache.setKey("user", emptySet);
        }
    }

    @Override
    public <T extends ConfigEntity> T update(Class<T> entityClass, T object, RepositoryParam serviceParam)
            throws ApplicationException {
        User user = (User) object;
        User savedUser;
        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            // The stored time zone is kept without the "(UTC±hh:mm) " prefix. The prefix is
            // stripped before saving and added back afterwards, so the value returned to callers
            // matches what getObjectByUuid returns.
            excludeTimeZoneOffset(user);
            // Call getObjectByUuid to do proper population of the input
            savedUser = getObjectByUuid(User.class, user.getUuid(), serviceParam);
            // copy the input onto the populated saved user before updating
            user.copyToTarget(savedUser);

            savedUser = super.update(entityClass, savedUser, serviceParam);
            includeTimeZoneOffset(savedUser);

            // The system password change runs after the entity update in the same transaction.
            // Throwing here rolls back the entity change, but a password already changed by
            // ngfwUserMgmt is outside that rollback.
            if (null != user.getNewPassword()) {
                if (false == ngfwUserMgmt.changePassword(user.getName(), user.getPassword().getEncryptedString(),
                        user.getNewPassword().getEncryptedString())) {
                    throw new ApplicationException("USER.changePasswordFailed");
                }

                // notify listeners of password change
                notifyPasswordChange(user.getName(), serviceParam);

                // If admin, touch the password-changed file
                File changePasswordFile = getPasswordChangeFile();
                // The marker file is created only once, for the local "admin" name. A failure to
                // touch it is logged and does not fail the update.
                if ("admin".equals(user.getName()) && !changePasswordFile.exists()) {
                    try {
                        FileUtils.touch(changePasswordFile);
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            } else if (null != user.getPassword()) {
                throw new ApplicationException("USER.changePasswordInvalidBlank");
            }

            // Password fields are cleared on the input object after use, so they are not carried
            // further in it.
            user.setPassword(null);
            user.setNewPassword(null);
        } else {
            savedUser = getObjectByUuid(User.class, user.getUuid(), serviceParam);
            savedUser = super.update(entityClass, user, serviceParam);
        }

        return (T) savedUser;
    }

    /**
     * Notify password change event.
     * 
     * @param userName
     *            - user name.
     * @param repositoryParam
     *            - repo param
     */
    private void notifyPasswordChange(final String userName, final RepositoryParam<?> repositoryParam) {

        // When changing password for the requesting user, include the
        // HTTP authentication details of the request.
        Object details =
                userName.equals(repositoryParam.getUserName()) ? repositoryParam.getHttpAuthenticationDetail() : null;

        ChangePasswordEventData eventData = new ChangePasswordEventData(userName, details);

        this.ngfwEventBus.post(eventData);
    }

    /**
     * Get password change file.
     * 
     * @return the relocated password change file
     */
    private File getPasswordChangeFile() {
        String filePath = Utils.relocateFile(this.passwordFile);
        File file = new File(filePath);
        return file;
    }

    /**
     * @param entityClass
     *            Entity type
     * @param uuid
     *            Id of the entity
     * @param serviceParam
     *            Collection of params
     */
    @Override
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull final Class<T> entityClass, @NotNull final String uuid,
            @NotNull final RepositoryParam serviceParam) {
        User user = super.getObjectByUuid(User.class, uuid, serviceParam);

        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            includeTimeZoneOffset(user);
        }

        return (T) user;
    }

    /**
     * Searches for the object by matching name
     * 
     * @param entityClass
     *            Entity type
     * @param name
     *            Name of the entity
     * @param serviceParam
     *            Collection of params
     * @return Pojo modeling the entity identified by the name
     */
    @Override
    public <T extends ConfigEntity> T getObjectByName(@NotNull final Class<T> entityClass, @NotNull final String name,
            @NotNull final RepositoryParam serviceParam) {
        User user = super.getObjectByName(User.class, name, serviceParam);

        if (null != user) {
            if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
                includeTimeZoneOffset(user);
            }
        }

        return (T) user;
    }

    /**
     * Searches for the object by matching name (case insensitive) and identity
     * source id
     * 
     * @param entityClass
     *            Entity type
     * @param name
     *            Name of the entity
     * @param identitySourceId
     *            identity source id
     * @param param
     *            param
     * @return Pojo modeling the entity identified by the name, or null if none
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjectByNameAndIdentitySourceId(@NotNull final Class<T> entityClass,
            @NotNull final String name, @NotNull final String identitySourceId, @NotNull RepositoryParam param) {
        // With a null source id this falls back to the case-sensitive name lookup, even though the
        // parameter is marked @NotNull.
        if (identitySourceId == null) {
            return getObjectByName(entityClass, name, param);
        }

        Map<String, Object> parameterMap = new HashMap<>(1);
        // The name is lowercased here and compared to TOLOWER(n.name) in the query, which makes
        // the match case-insensitive.
        parameterMap.put("name", name.toLowerCase());
        parameterMap.put("identitySourceId", identitySourceId);
        parameterMap.put("depth", param.getNumRefLevels());

        String queryLabels = this.neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String query = String.format(getObjectByNameAndIdQueryFmt, queryLabels);

        Result result = template.query(query, parameterMap);
        if (null == result || !result.iterator().hasNext()) {
            return null;
        }

        User user = (User) result.iterator().next().get("n");
        if (null == user) {
            return null;
        }

        postDbReadCallback(user, new DbEventParams(DbEventParams.DbEventType.READ), param);

        if (null != user && UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            includeTimeZoneOffset(user);
        }

        return (T) user;
    }

    /**
     * The query skips nodes that have a newer PREDECESSOR or are marked deleted, and then
     * populates references to the requested depth. Note the missing space before "AND NOT" after
     * {identitySourceId}.
     */
    protected String getObjectByNameAndIdQueryFmt = "MATCH (n:%s) WHERE TOLOWER(n.name) = {name} "
            + "AND (n.identitySourceId) = {identitySourceId}"
            + "AND NOT (n)<-[:PREDECESSOR]-() AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    /**
     * Modify PreferredTimeZone in User object to add TIME OFFSET
     *
     * @param user
     */
    private void includeTimeZoneOffset(User user) {
        // The regex stops the prefix being added twice, for example to "(UTC+05:30) Asia/Kolkata".
        // An unknown zone id makes DateTimeZone.forID throw.
        if (null != user && user.getUserPreferences() != null && user.getUserPreferences()
                .getPreferredTimeZone() != null && !user.getUserPreferences()
                .getPreferredTimeZone()
                .matches("\\(UTC[+-]\\d{2}:\\d{2}\\) .+")) {

            final DateTimeFormatter dft = DateTimeFormat.forPattern("ZZ");
            final DateTimeZone dtz = DateTimeZone.forID(user.getUserPreferences().getPreferredTimeZone());
            final long currentTime = System.currentTimeMillis();
            // The "ZZ" pattern prints the offset in the form +05:30. The printed instant is
            // shifted by getOffsetFromLocal, so the offset reflects the zone's current DST state.
            final String res = String.format("(UTC%s) %s",
                    dft.withZone(dtz).print(currentTime + dtz.getOffsetFromLocal(currentTime)), dtz.getID());
            user.getUserPreferences().setPreferredTimeZone(res);
        }

    }

    /**
     * Modify PreferredTimeZone in User object to remove TIME OFFSET
     *
     * @param user
     */
    private void excludeTimeZoneOffset(User user) {
        if (user != null && user.getUserPreferences() != null && user.getUserPreferences()
                .getPreferredTimeZone() != null && user.getUserPreferences()
                .getPreferredTimeZone()
                .matches("\\(UTC[+-]\\d{2}:\\d{2}\\) .+")) {
            final String timeZone = user.getUserPreferences().getPreferredTimeZone();
            // Splitting on the first whitespace only keeps zone ids that themselves contain spaces
            // intact, so "(UTC-08:00) America/Los_Angeles" becomes "America/Los_Angeles".
            user.getUserPreferences().setPreferredTimeZone(timeZone.split("\\s", 2)[1]);
        }
    }

    /**
     * Creates passed in {@link User} and reloads the user name cache
     * 
     * @param newObject
     *            the user to be created
     * @param allowGlobalEdit
     *            operation parameters
     * @return new User
     */
    @Override
    public <T extends ConfigEntity> T create(Class<T> entityClass, T newObject,
            RepositoryParam allowGlobalEdit) {
        User user = (User) newObject;
        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            excludeTimeZoneOffset(user);
        }

        user = super.create(User.class, user, allowGlobalEdit);
        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            includeTimeZoneOffset(user);
        }

        // reload cache
        loadCache();

        return (T) user;
    }

    /**
     * Creates a new external management user, user name : &lt;name of
     * user&gt; ('ext_admin' for admin from an external identity source)<br>
     * user role : &lt;userRole&gt; identity source : &lt;Identity source
     * that returned the authentication record that provoked the
     * create&gt;<br>
     * user preferences : &lt;User preferences provided, empty user
     * preference node in case none were provided&gt;<br>
     * user service types : MGMT
     * 
     * Null is returned when this node is neither the active HA node nor a
     * single node.
     * 
     * @param username
     *            user name
     * @param identitySource
     *            identity source that returned the authentication
     *            record that provoked the create
     * @param userRole
     *            user ROle
     * @param userPreferences
     *            user preferences
     * @param repositoryParam
     *            operation parameters
     */
    public <T extends ConfigEntity> T createExternalUser(final Class<T> entityClass, final String username,
            final IdentitySourceBase identitySource, final String userRole, final UserPreferences userPreferences,
            final RepositoryParam<?> repositoryParam) {
        String userName = username;
        // External users are created only on the active HA node or a single node. A null status is
        // treated as a single node, and null tells the caller to refuse login on a standby node.
        HAStatus haStatus = haStatusRepository.getEntity("default", new RepositoryParam());
        if (haStatus != null && haStatus.getNodeState() != HANodeState.HA_ACTIVE_NODE && 
                haStatus.getNodeState() != HANodeState.SINGLE_NODE) {            
            return null;   
        }
        // id of the built-in local identity source
        if (ADMIN.equals(userName) && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(identitySource.getUuid())) {
            userName = "ext_admin";
        }

        final User user = new User();
        user.setName(userName);
        user.setIdentitySourceId(identitySource.getUuid());
        user.setUserRole(userRole);

        final Set<UserServiceType> userService = new HashSet<>();
        userService.add(UserServiceType.MGMT);
        user.setUserServiceTypes(userService);

        if (null == userPreferences) {
            final UserPreferences up = new UserPreferences();
            user.setUserPreferences(up);
        } else {
            user.setUserPreferences(userPreferences);
        }
        User savedUser = create(User.class, user, repositoryParam);
        return (T) savedUser;

    }

    public <T extends ConfigEntity> T getExistingUser(final String username, final IdentitySourceBase identitySource,
            final RepositoryParam<?> repositoryParam) {

        String userName = username;
        // The same "admin" remapping is applied here, so lookups find the user that
        // createExternalUser stored.
        if (ADMIN.equals(userName) && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(identitySource.getUuid())) {
            userName = "ext_admin";
        }
        final User existingUser = getObjectByName(User.class, userName, repositoryParam);
        if (null != existingUser) {
            // A local user is returned whatever the identity source; an external user is returned
            // only when its source matches.
            if (isLocalUser(existingUser)
                    || null != existingUser.getIdentitySourceId() && existingUser.getIdentitySourceId().equals(identitySource.getUuid())) {
                return (T) existingUser;
            }
        }

        return null;
    }

    public boolean isLocalUser(final User user) {
        return user != null && null != user.getIdentitySourceId() && "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(user.getIdentitySourceId());
    }

    /**
     * Set user model in {@link AuthenticationContext}
     * <ul>
     * <li>When the user is attempting to login as admin using external
     * realm, we will try to fetch/create one with the name 'ext_admin'.</li>
     * <li>If the user is not already configured in the system,a new user is
     * configured with the login success information.</li>
     * <li>If the user is already configured for successful external
     * authentication and some information has changed this updates database
     * record with the new information for the authenticated external user.</li>
     * </ul>
     * 
     * @param authenticationContext
     * @return the updated authentication context
     */
    public AuthenticationContext populateUserModelfromAuthenticationContext(
            final AuthenticationContext authenticationContext) {

        String userName = authenticationContext.getUsername();
        IdentitySourceBase identitySource = authenticationContext.getIdentitySource();
        String userRole = authenticationContext.getUserRole();
        final RepositoryParam repositoryParam = new RepositoryParam().userName(userName);
        if (ADMIN.equals(authenticationContext.getUsername())
                && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(authenticationContext.getIdentitySource().getUuid())) {

            userName = "ext_admin";
        }

        User existingUser = getObjectByNameAndIdentitySourceId(User.class, userName, identitySource.getUuid(),
                repositoryParam);

        // Try to update the user in case of some of the changes
        if (existingUser != null) {
            // Local users are never changed by external login data; only role and source drift is
            // synced for external users.
            if (!isLocalUser(existingUser)) {
                boolean isDirty = false;
                if (existingUser.getIdentitySourceId() != null && identitySource != null && identitySource.getUuid() != null
                        && !existingUser.getIdentitySourceId().equals(identitySource.getUuid())) {
                    existingUser.setIdentitySourceId(identitySource.getUuid());
                    isDirty = true;
                }
                // A stored null role is never overwritten, so such a user keeps a null role.
                if (existingUser.getUserRole() != null && !existingUser.getUserRole().equals(userRole)) {
                    existingUser.setUserRole(userRole);
                    isDirty = true;
                }
                if (isDirty) {
                    existingUser = update(User.class, existingUser, repositoryParam);
                }
            }
            authenticationContext.setUser(existingUser);
            authenticationContext.setUserRole(existingUser.getUserRole());

        } else {
            // Create a new external management user ('ext_admin' in case of
            // auth with admin ID using external identity source)
            final User externalUser =
                    createExternalUser(User.class, userName, identitySource, userRole, null, repositoryParam);
            if (externalUser == null) {
                authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                authenticationContext.addErrorMessage(new MessageData("AAA.standbyDeviceLoginError"));
                logger.info(String.format("Authentication failed for user the following reasons:\n%s",
                        authenticationContext.getErrorMessagesAsString()));
                // The failure is recorded on the context and then also thrown, so callers see both
                // the FAILED status and the exception.
                throw new HAUserOnStandbyNotFoundException(new MessageData("AAA.standbyDeviceLoginError").getMessage());
            }
            authenticationContext.setUser(externalUser);
        }
        return authenticationContext;

    }

    /**
     * Gets the active local traffic entry that is associated with this user,
     * matched by the user's name.
     *
     * @param user
     *            The user to search for
     * @param repositoryParam
     *            Service param of the user
     * @return The local traffic entry associated with the user
     */
    public TrafficEntry getActiveLocalTrafficEntry(final User user, final RepositoryParam repositoryParam) {
        // Only the current, non-deleted rule base is searched. If several entries share the name,
        // the first row returned wins, and null is returned when there are none.
        final String query = "MATCH (m:FTDRuleBase)-[]->(n:TrafficEntry)-[r]->(o) WHERE n.name={name}"
                + " AND NOT (m)<-[:PREDECESSOR]-() AND NOT (m)-[:PREDECESSOR {action:'DEL'}]->() RETURN n,r,o";

        return (TrafficEntry) Iterables.getFirst(
                template.query(TrafficEntry.class, query, Collections.singletonMap("name", user.getName())),
                null);
    }
}
