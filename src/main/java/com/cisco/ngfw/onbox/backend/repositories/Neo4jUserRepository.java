/*
 * Stores and reads User entities in the graph database, passing most operations straight to the
 * generic configuration entity repository with User.class as the type. The
 * name-plus-identity-source lookups instead build Cypher text from a format string, fill in the
 * User node labels from the labels provider, run it through the template and take node "n" of the
 * first row. Those lookups and getExistingUser notify every registered action listener before the
 * read, and again afterwards only on the paths that return a result row or an accepted user.
 * Updates copy the stored node's identifiers onto the incoming user before saving, then clear
 * password fields on the result.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType.READ_SINGLE;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Neo4jUserRepository implements UserRepository {

    private static Logger logger = LoggerFactory.getLogger(Neo4jUserRepository.class);

    private ConfigurationEntityRepository configurationEntityRepository;

    private Neo4jLabelsProvider neo4jLabelsProvider;

    private NgfwTemplate ngfwTemplate;

    private SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    /**
     * Starts as an empty list so the forEach calls below work when no listener beans exist; the
     * optional setter replaces it.
     */
    private List<ConfigEntityDbActionListener> configActionListeners = Collections.emptyList();

    @Autowired
    public Neo4jUserRepository(ConfigurationEntityRepository configurationEntityRepository,
                                  Neo4jLabelsProvider neo4jLabelsProvider,
                               NgfwTemplate ngfwTemplate,
                               SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.neo4jLabelsProvider = neo4jLabelsProvider;
        this.ngfwTemplate = ngfwTemplate;
        this.systemDefinedConfigEntityRepository = systemDefinedConfigEntityRepository;
    }

    /**
     * required=false lets the bean start with no listener beans; Spring then skips this setter and
     * the empty default stays.
     */
    @Autowired(required=false)
    public void setConfigActionListeners(
            List<ConfigEntityDbActionListener> configActionListeners) {
        this.configActionListeners = configActionListeners;
    }

    @Override
    public EntityList<User> getAll(RepositoryParam<?> param) {
        return configurationEntityRepository.getAll(User.class, param);
    }

    @Override
    public EntityList<User> getAll(Collection<String> sortBy, Long skip, Long limit,
        RepositoryParam param) {
        // sortBy names the sort fields, and skip and limit pass through unchanged for paging.
        return configurationEntityRepository.getAll(User.class, sortBy, skip, limit, param);
    }

    @Transactional(readOnly = true)
    @Override
    public User getObjectByUuid(@NotNull String uuid, @NotNull RepositoryParam serviceParam) {
        return configurationEntityRepository.getObjectByUuid(User.class, uuid, serviceParam);
    }

    @Transactional(readOnly = true)
    @Override
    public User getObjectByName(@NotNull String name, @NotNull RepositoryParam serviceParam) {
        return configurationEntityRepository.getObjectByName(User.class, name, serviceParam);
    }

    /**
     * %s receives the User labels string, while {name}, {identitySourceId} and {depth} are Cypher
     * parameters. The NOT clauses keep only nodes with no incoming PREDECESSOR link and no
     * outgoing PREDECESSOR marked DEL, and the populate procedure loads related nodes and links
     * down to depth levels.
     */
    protected String getObjectByNameAndIdQueryFmt =
            "MATCH (n:%s) WHERE TOLOWER(n.name) = {name} AND (n.identitySourceId) = {identitySourceId}"
            + "AND NOT (n)<-[:PREDECESSOR]-() "
            + "AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    @Transactional(readOnly = true)
    @Override
    public User getObjectByNameAndIdentitySourceId(@NotNull String name,
                                                   @NotNull String identitySourceId,
                                                   @NotNull RepositoryParam param) {

        // Listeners are told of the read before it happens, with a null entity because nothing is
        // loaded yet.
        configActionListeners.forEach(listener -> listener.beforeActionConfig(User.class, null,
            param, new DbEventParams(READ_SINGLE)));

        //Note: users without an identitySourceId are looked up by name only
        if(identitySourceId == null){
            return getObjectByName(name, param);
        }
        Map<String, Object> parameterMap = new HashMap<>(1);
        // Lowercased to match TOLOWER(n.name) in the query, so "Alice" and "alice" find the same
        // node; identitySourceId is compared exactly.
        parameterMap.put("name", name.toLowerCase());
        parameterMap.put("identitySourceId", identitySourceId);
        // Reference depth from the param decides how far the populate procedure follows links from
        // the matched node.
        parameterMap.put("depth", param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(User.class);
        String query = String.format(getObjectByNameAndIdQueryFmt, queryLabels);

        Result result = ngfwTemplate.query(query, parameterMap);
        // Only the first row is used, so further matching nodes are ignored; no rows gives null
        // without calling the after-listeners.
        if (null != result && result.iterator().hasNext()) {
            User user = (User) result.iterator().next().get("n");
            // The time-zone offset is filled in only for users whose service types include MGMT;
            // other users come back as loaded.
            if (null != user && UserUtils.containsUserServiceType(user, UserServiceType.MGMT))  {
                UserUtils.includeTimeZoneOffset(user);
            }
            configActionListeners.forEach(l -> l.afterActionConfig(User.class, user, param,
                new DbEventParams(READ_SINGLE)));
            return user;
        }
        return null;
    }

    @Transactional(readOnly = true)
    @Override
    public User getExistingUser(String username, String identitySourceId, RepositoryParam<?> repositoryParam) {
        configActionListeners.forEach(l -> l.beforeActionConfig(User.class, null, repositoryParam,
                new DbEventParams(READ_SINGLE)));
        // A lookup for "admin" from any identity source other than this fixed id, null included,
        // is redirected to the stored name "ext_admin", so it never resolves to the user named
        // "admin".
        if("admin".equals(username) && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(identitySourceId)) {
            username = "ext_admin";
        }
        User existingUser = getObjectByName(username, repositoryParam);
        // The found user is accepted if it is local, whatever identitySourceId was passed, or if
        // its own identity source id equals the given one; a non-local user with a null source id
        // is never accepted.
        if (null != existingUser &&
                (UserUtils.isLocalUser(existingUser) ||
                        null != existingUser.getIdentitySourceId() && existingUser.getIdentitySourceId().equals(identitySourceId))) {
            configActionListeners.forEach(l -> l.afterActionConfig(User.class, existingUser, repositoryParam,
                    new DbEventParams(READ_SINGLE)));
            return existingUser;
        }
        return null;
    }

    /**
     * Same shape as the format above, plus an equality test of the stored userServiceTypes
     * property against the given set.
     */
    protected String getObjectByNameAndIdAndServiceTypeQueryFmt = "MATCH (n:%s) WHERE TOLOWER(n.name) = {name} AND (n.identitySourceId) = {identitySourceId}"
            + "AND (n.userServiceTypes) = {userServiceTypes}"
            + "AND NOT (n)<-[:PREDECESSOR]-() "
            + "AND NOT (n)-[:PREDECESSOR {action:'DEL'}]->() "
            + "CALL cisco.entity.populate(n, {depth}) YIELD nodes AS x, rels AS y RETURN n, x, y";

    @Transactional(readOnly = true)
    @Override
    public User getObjectByNameAndIdentitySourceIdAndUserServiceType(@NotNull String name,
                                                                     @NotNull String identitySourceId,
                                                                     @NotNull Set<UserServiceType> userServiceTypes,
                                                   @NotNull RepositoryParam param) {

        configActionListeners.forEach(listener -> listener.beforeActionConfig(User.class, null,
                param, new DbEventParams(READ_SINGLE)));

        if(identitySourceId == null){
            return getObjectByName(name, param);
        }
        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("name", name.toLowerCase());
        parameterMap.put("identitySourceId", identitySourceId);
        // The whole Set is sent as one parameter for the equality test in the query.
        parameterMap.put("userServiceTypes", userServiceTypes);
        parameterMap.put("depth", param.getNumRefLevels());

        String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(User.class);
        String query = String.format(getObjectByNameAndIdAndServiceTypeQueryFmt, queryLabels);

        Result result = ngfwTemplate.query(query, parameterMap);
        if (null != result && result.iterator().hasNext()) {
            User user = (User) result.iterator().next().get("n");
            // Unlike the lookup above, the offset is added for any user found, whatever its
            // service types.
            if (null != user)  {
                UserUtils.includeTimeZoneOffset(user);
            }
            configActionListeners.forEach(l -> l.afterActionConfig(User.class, user, param,
                    new DbEventParams(READ_SINGLE)));
            return user;
        }
        return null;
    }

    /**
     * This API fetches the TrafficEntry of the given local user from the active rule base.
     * @param user - The user whose active TrafficEntry needs to be fetched.
     * @param param the repository param (not used)
     * @return the TrafficEntry for the given user.
     */
    @Override
    public TrafficEntry getActiveLocalTrafficEntry(User user, RepositoryParam param) {
        // Matches TrafficEntry nodes named after the user that hang off a rule base with no
        // successor and no DEL marker, returning each with its outgoing links and their targets so
        // related objects are mapped too.
        String query = "MATCH (m:FTDRuleBase)-[]->(n:TrafficEntry)-[r]->(o) WHERE n.name={name} "
                + "AND NOT (m)<-[:PREDECESSOR]-() "
                + "AND NOT (m)-[:PREDECESSOR {action:'DEL'}]->() "
                + "RETURN n,r,o";
        // Iterables.getFirst returns null when nothing matches, and only the first entry is kept
        // if several rule bases hold one.
        TrafficEntry trafficEntry = Iterables.getFirst(ngfwTemplate.query(TrafficEntry.class,
                query, Collections.singletonMap("name", user.getName())), null);
        return trafficEntry;
    }

    @Transactional
    @Override
    public User create(User newObject, RepositoryParam repositoryParam) {
        return configurationEntityRepository.create(User.class, newObject, repositoryParam);
    }

    @Transactional
    @Override
    public User create(User newObject, RepositoryParam repositoryParam, boolean isNewExternalUser){
        // New external users are created through the system-defined repository; every other user
        // goes through the two-argument create.
        if (isNewExternalUser) {
            return systemDefinedConfigEntityRepository.create(User.class, newObject, repositoryParam);
        }
        return create(newObject, repositoryParam);
    }

    @Transactional
    @Override
    public User update(User user, RepositoryParam serviceParam) throws ApplicationException {
        // The stored user is found by uuid first and by name if that finds nothing, so a caller
        // holding only the name can still update.
        User dbUser = this.getObjectByUuid(user.getUuid(), serviceParam);
        if(dbUser == null) {
            dbUser = this.getObjectByName(user.getName(), serviceParam);
        }
        // The stored uuid and node ids are copied onto the incoming object so the generic update
        // works on the stored node's identity.
        user.setUuid(dbUser.getUuid());
        user.setNodeId(dbUser.getNodeId());
        user.setRootNodeId(dbUser.getRootNodeId());
        user = configurationEntityRepository.update(User.class, user, serviceParam);
        // The password is cleared on the returned object only for MGMT users, while newPassword is
        // cleared for every user, so the response never carries the new password.
        if (UserUtils.containsUserServiceType(user, UserServiceType.MGMT)) {
            user.setPassword(null);
        }
        user.setNewPassword(null);
        return user;
    }

    @Transactional
    @Override
    public User delete(String uuidToDelete, RepositoryParam param) {
        // Deletion is by uuid only; unlike update, no name lookup is tried.
        return configurationEntityRepository.delete(User.class, uuidToDelete, param);
    }

}
