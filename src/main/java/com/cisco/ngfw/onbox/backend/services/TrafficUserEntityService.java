/*
 * Serves pages of traffic users read straight from the SQL tables user_identities and realm_info
 * instead of from the entity repository. getAll builds a paged query and then a count query that
 * share the same WHERE conditions. It binds each parameter at a position recorded in a
 * name-to-index map, then turns each row into a TrafficUser whose realm object is looked up
 * through EntityRepository. SQLExceptions are logged and not rethrown, so callers get whatever
 * users and count were gathered before the error.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.constants.DefaultEntityInfo;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.SqlConnectionSupplier;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.TrafficUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficUserEntityService {
    
    @Autowired
    private SqlConnectionSupplier sqlConnProvider;
    
    @Autowired
    private EntityRepository entityRepository;
    
    private Logger logger = LoggerFactory.getLogger(TrafficUserEntityService.class);
    	
    /**
     * Page size used when the caller passes no limit; a limit of 0 is treated differently and
     * means every row.
     */
    private static Long DEFAULT_LIMIT = 10L;
    
    private static Long DEFAULT_OFFSET = 0L;
    
    private static final String GET_QUERY =
            "SELECT ui.id, ui.username, ui.realm_id, ri.name ";
    
    private static final String GET_TOTAL_USERS_COUNT =
            "SELECT COUNT(ui.id) as total ";
    
    /**
     * WHERE text shared by the page query and the count query. String.format inlines 0 and
     * 9900000, so a row passes only if its realm id is 0 or its user id is at most 9900000. The
     * row must also be for policy, not deleted, outside realm 9999999, and joined to a realm with
     * deleted_time 0.
     */
    private static final String FROM_CLAUSE =
            String.format("FROM user_identities AS ui INNER JOIN realm_info AS ri ON ui.realm_id = ri.realm_id "
            + "WHERE ui.for_policy = 1 AND ui.realm_id != 9999999 AND ui.deleted = 0 AND ri.deleted_time = 0 AND "
            + "(ui.realm_id = %s OR ui.id <= %s)", 0, 9900000L);
    
    /**
     * Queries the SQL DB for a page of traffic users and their total count.
     * 
     * @param entityClass {@code TrafficUser.class}
     * @param sortBy list of attributes by which sorting should be done
     * @return the {@code EntityList} of traffic users
     * @throws NGFWApplicationException
     */
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass, 
            Collection<String> sortBy, 
            Long offset,
            Long limit,
            Integer realmId, 
            final ServiceParam param,
            final HashMap<String, String> filter
            ) throws NGFWApplicationException {

        // Declared outside the try so the finally block can close whichever resources were
        // actually opened.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        EntityList<T> entities = new EntityList<T>();
        String constructedQuery = null;
        constructedQuery = GET_QUERY + FROM_CLAUSE;

        List<T> users = new ArrayList<T>();
        Map.Entry<String, String> entry = null;
        // Maps each parameter name to its 1-based JDBC position, which depends on the clauses
        // appended. With a realmId and a filter the positions are realmId=1, filter=2, limit=3,
        // offset=4; without a realmId they are filter=1, limit=2, offset=3.
        Map<Object, Integer> index = new HashMap<Object, Integer>();
        Integer indexCounter = 1;
        // Kept outside the branch so the count query can append the same realm restriction and
        // count the same rows.
        String realmsQuery = "";
        
        try {

            connection = sqlConnProvider.getConnection();
            if (realmId != null) {
                constructedQuery = constructedQuery.concat(" AND ui.realm_id= ?");
                index.put("realmId", indexCounter);
                indexCounter++;

            } else {
                // With no realmId, rows are limited to realms known to the repository; the realms
                // are read as an internal system-user request, not with the caller's param.
                Collection<IdentityRealmBase> realms = entityRepository.getAllObjects(IdentityRealmBase.class,
                        new ServiceParam().userName("system-user").requestSource(RepositoryParam.RequestSourceType.INTERNAL));
                Iterator<IdentityRealmBase> realmsIterator = realms.iterator();
                // Builds " AND ( OR ui.realm_id= 1 OR ui.realm_id= 2)" and then strips the first "
                // OR " to leave " AND (ui.realm_id= 1 OR ui.realm_id= 2)"; the realm ids are
                // inlined as literals, not bound.
                realmsQuery = realmsQuery.concat(" AND (");
                while (realmsIterator.hasNext()) {
                    realmsQuery = realmsQuery.concat(" OR ui.realm_id= " +
                            realmsIterator.next().getRealmId());
                }

                realmsQuery = realmsQuery.concat(")");
                realmsQuery = realmsQuery.replaceFirst(" OR ", "");
                constructedQuery = constructedQuery.concat(realmsQuery);  
            }
            
            if (filter != null && !filter.isEmpty()) {
                 // Only one filter entry is used, whichever the HashMap yields first. Its key
                 // picks LIKE or equality on the username, and its value is bound later.
                 entry = filter.entrySet().iterator().next();
                 constructedQuery = constructedQuery.concat(" AND ui.username" + filterCondition(entry.getKey()));

                 index.put("filter", indexCounter);
                 indexCounter++;
            }

            // Sorting applies only when exactly one sort key is given and it equals "name"
            // ignoring case; otherwise no ORDER BY is added.
            if (sortBy != null && sortBy.size() == 1) {
                String sort = sortBy.iterator().next();

                // Only sorting by name is supported.
                if (sort.toLowerCase().equals("name")) {
                	constructedQuery = constructedQuery.concat(" ORDER BY username"); 
                }
            }

            // A null limit becomes 10, and 0 becomes Long.MAX_VALUE, so asking for 0 returns every
            // matching row from the offset on.
            if (limit == null) {
                limit = DEFAULT_LIMIT;
            } else if (limit == 0) {
                limit = Long.MAX_VALUE;
            }

            // LIMIT and OFFSET are always appended last, so their positions always follow any
            // realmId and filter placeholders.
            constructedQuery = constructedQuery.concat(" LIMIT ?");
            index.put("limit", indexCounter);
            indexCounter++;

            if (offset == null) {
                offset = DEFAULT_OFFSET;
            }

            constructedQuery = constructedQuery.concat(" OFFSET ?");
            index.put("offset", indexCounter);
            indexCounter++;

            statement = connection.prepareStatement(constructedQuery);
            if (!index.isEmpty()) {
                if (realmId != null) {
                    statement.setInt(index.get("realmId"), realmId);
                } 
                // A key containing "LIKE" wraps the value in wildcards, so "adm" binds "%adm%" and
                // matches any username containing it. Any other key requires an exact match.
                if (entry != null && entry.getKey().contains("LIKE")) {
                    statement.setString(index.get("filter"), "%" + entry.getValue() + "%");
                } else if (entry != null){
                    statement.setString(index.get("filter"), entry.getValue());
                }
                if (index.containsKey("limit")) {
                    statement.setLong(index.get("limit"), limit);
                }
                if (index.containsKey("offset")) {
                    statement.setLong(index.get("offset"), offset);
                }
            }
            
            rs = statement.executeQuery();

           while(rs.next()) {

                 IdentitySourceBase identityRealm = null;
                 String realmname = rs.getString("name");
                 Integer realmid = rs.getInt("realm_id");
                 String username = rs.getString("username");
                 Integer userid = rs.getInt("id");
                 // The uuid is the Base64 of "username-userid-realmname-realmid"; for example
                 // alice, 5, R, 3 encodes "alice-5-R-3". It is derived only from the row, so the
                 // same user gets the same uuid on every call.
                 StringBuffer sb  = new StringBuffer();
                 sb.append(username).append("-");
                 sb.append((userid.toString())).append("-");
                 sb.append(realmname).append("-");
                 sb.append((realmid.toString())); 
                 byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
                 String uuid = new String(bytesEncoded);
                 TrafficUser trafficuser = null; 
                    
                 // Realm 0 users get the realm named Special-Identities-Realm, and local-realm
                 // users get the LocalIdentitySource. These users are kept even when that lookup
                 // returns null, while other users are dropped when no realm matches their realm
                 // name.
                 if (realmid == 0) {
                     identityRealm = entityRepository.getObjectByName(IdentityRealmBase.class, "Special-Identities-Realm", param);
                     trafficuser = new TrafficUser(username, identityRealm, uuid);
                 } else if (realmid == DefaultEntityInfo.LOCAL_REALM_ID) {
                     identityRealm = entityRepository.getObjectByName(LocalIdentitySource.class, 
                             "LocalIdentitySource", param);
                     trafficuser = new TrafficUser(username, identityRealm, uuid);
                 } else {
                     identityRealm = entityRepository.getObjectByName(IdentityRealmBase.class, realmname, param);
                     if (identityRealm != null) {
                         trafficuser = new TrafficUser(username, identityRealm, uuid);
                     } 
                 }

                 // Dropped rows still count toward the total computed below, so the count can be
                 // larger than the number of users ever returned.
                 if (trafficuser != null) {
                     users.add((T) trafficuser);
                 }
               
            }
            
            // Calculate total users count and set it in user response
            index = new HashMap<Object, Integer>();
            // The count query numbers its positions from 1 again because it has no LIMIT or
            // OFFSET. It reuses the realm text and the filter so it counts the whole filtered set,
            // not one page.
            indexCounter = 1;
            constructedQuery = GET_TOTAL_USERS_COUNT + FROM_CLAUSE;
            if (realmId != null) {
                constructedQuery = constructedQuery.concat(" AND ui.realm_id=?");
                index.put("realmId", indexCounter);
                indexCounter++;
            } else {
                constructedQuery = constructedQuery.concat(realmsQuery);  
            }
            
            if (filter != null && !filter.isEmpty()) {
                entry = filter.entrySet().iterator().next();
                constructedQuery = constructedQuery.concat(" AND ui.username" + filterCondition(entry.getKey()));
                index.put("filter", indexCounter);
                indexCounter++;
            }

            statement = connection.prepareStatement(constructedQuery);

            if (!index.isEmpty()) {
                if (realmId != null) {
                    statement.setInt(index.get("realmId"), realmId);
                }
                if (entry != null && entry.getKey().contains("LIKE")) {
                    statement.setString(index.get("filter"), "%" + entry.getValue() + "%");
                } else if (entry != null){
                    statement.setString(index.get("filter"), entry.getValue());
                }
            }

            rs = statement.executeQuery();

            if (rs.next()) {
                // COUNT without GROUP BY returns exactly one row, so the count is set whenever
                // this query runs without error.
                entities.setCount(rs.getInt("total"));
            }

        } catch (SQLException e) {
            // Not rethrown: the method still returns the users collected so far, and if the count
            // query never ran, this method leaves the count unset.
            logger.error("error fetching trafficusers from mariadb: ", e);
        } finally {
            // Each close has its own try, so a failure closing one resource does not stop the
            // others from closing.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                	logger.error("error: ", e);
                }
            }

            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                	logger.error("error: ", e);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                	logger.error("error: ", e);
                }
            }
        }

        entities.setEntities(users);
        return entities;
    }

    /**
     * Picks the SQL operator from the filter key. The binding code runs the same "LIKE" check to
     * decide whether to add wildcards, so the two checks must stay in step.
     */
    private static String filterCondition(String key) {
        return key.contains("LIKE") ? " LIKE ?" : " = ?";
    }

}
