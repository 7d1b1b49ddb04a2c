/*
 * Serves pages of traffic user groups read straight from the SQL tables user_group and realm_info,
 * bypassing the entity repository. getAll builds a paged query and then a count query that share
 * the same join conditions. It binds parameters at positions recorded in a name-to-index map and
 * turns each row into a TrafficUserGroup whose realm is found by name through EntityRepository.
 * SQLExceptions are logged and not rethrown, so callers get whatever groups and count were
 * gathered before the error.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.SqlConnectionSupplier;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.TrafficUserGroup;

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
public class TrafficUserGroupEntityService {
    @Autowired
    private SqlConnectionSupplier sqlConnProvider;
    
    @Autowired
    private EntityRepository entityRepository;
    
    private Logger logger = LoggerFactory.getLogger(TrafficUserGroupEntityService.class);
    
    /**
     * Page size used when no limit is passed; a limit of 0 instead means every row.
     */
    private static Long DEFAULT_LIMIT = 10L;
    
    private static Long DEFAULT_OFFSET = 0L;
    
    private static final String GET_TOTAL_GROUPS_COUNT =
            "SELECT COUNT(t1.id) as total ";
    
    private static final String GET_QUERY =
            "SELECT t1.id, t1.name, t1.realm_id, t2.name as realmname ";
    
    /**
     * Join text shared by both queries. Every condition sits in the ON clause, and for an inner
     * join that selects the same rows as a WHERE would. Clauses appended later that start with "
     * AND" extend this ON condition. String.format inlines 0 and 9900000, so a group passes only
     * if its realm id is 0 or its id is at most 9900000.
     */
    private static final String FROM_CLAUSE =
            String.format("FROM user_group AS t1 INNER JOIN realm_info AS t2 on t1.realm_id = t2.realm_id AND "
            + "t1.deleted = 0 AND t2.deleted_time = 0 AND (t1.realm_id = %s OR t1.id <= %s)",
            0, 9900000L);
    
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass, 
            Collection<String> sortBy, 
            Long offset,
            Long limit,
            Integer realmId, 
            final ServiceParam param,
            final HashMap<String, String> filter
            ) throws NGFWApplicationException {
    	
    	 // Declared outside the try so the finally block can close whatever was opened.
    	 Connection connection = null;
         PreparedStatement statement = null;
         ResultSet rs = null;
         EntityList<T> entities = new EntityList<T>();
         
         String constructedQuery = null;
         constructedQuery = GET_QUERY + FROM_CLAUSE;
         
         List<T> users = new ArrayList<T>();
         Map.Entry<String, String> entry = null;
         // Maps each parameter name to its 1-based JDBC position. For example, with no realmId but
         // a filter, the positions are filter=1, limit=2, offset=3.
         Map<Object, Integer> index = new HashMap<Object, Integer>();
         Integer indexCounter = 1;
         // Kept outside the branch so the count query can reuse the same realm restriction.
         String realmsQuery = "";
         
         try {
        	 
        	 connection = sqlConnProvider.getConnection();
             if (realmId != null) {
            	 constructedQuery = constructedQuery.concat(" AND t1.realm_id= ?");
            	 index.put("realmId", indexCounter);
            	 indexCounter++;
            	 
             } else {
                 // With no realmId, rows are limited to realms the repository knows, read as an
                 // internal system-user request.
                 Collection<IdentityRealmBase> realms = entityRepository.getAllObjects(IdentityRealmBase.class, 
                		 new ServiceParam().userName("system-user").requestSource(RepositoryParam.RequestSourceType.INTERNAL));
                 Iterator<IdentityRealmBase> realmsIterator = realms.iterator();
                 // Yields " AND (t1.realm_id= 1 OR t1.realm_id= 2)" once the leading " OR " is
                 // stripped; the realm ids are inlined, not bound.
                 realmsQuery = realmsQuery.concat(" AND (");
                 while (realmsIterator.hasNext()) {
                	 realmsQuery = realmsQuery.concat(" OR t1.realm_id= " + 
                                  realmsIterator.next().getRealmId());
                 }
                 
                 realmsQuery = realmsQuery.concat(")");
                 realmsQuery = realmsQuery.replaceFirst(" OR ", "");
                 constructedQuery = constructedQuery.concat(realmsQuery);  
             }
             
             if (filter != null && !filter.isEmpty()) {
            	 // Only the HashMap's first entry is used: its key picks LIKE or equality on the
            	 // group name, and its value is bound below.
            	 entry = filter.entrySet().iterator().next();
            	 constructedQuery = constructedQuery.concat(" AND t1.name" + filterCondition(entry.getKey()));
            	 index.put("filter", indexCounter);
            	 indexCounter++;
             }
             
             // Sorting happens only for a single sort key equal to "name" ignoring case.
             if (sortBy != null && sortBy.size() == 1) {
                 String sort = sortBy.iterator().next();

                 // Only sorting by name is supported.
                 if (sort.toLowerCase().equals("name")) {
                	 constructedQuery = constructedQuery.concat(" ORDER BY name");
                 }
             }
             
             // A null limit becomes 10, and 0 becomes Long.MAX_VALUE so that every row is
             // returned.
             if (limit == null) {
                 limit = DEFAULT_LIMIT;
             } else if (limit == 0) {
                 limit = Long.MAX_VALUE;
             }
             
             // LIMIT and OFFSET always come last, after any realmId and filter placeholders.
             constructedQuery = constructedQuery.concat(" LIMIT ?");
             index.put("limit", indexCounter);
             indexCounter++;
             
             if (offset == null) {
                 offset = DEFAULT_OFFSET;
             }

             constructedQuery = constructedQuery.concat(" OFFSET ?");
             index.put("offset", indexCounter);
             indexCounter++;
             
             // Executing final query
             statement = connection.prepareStatement(constructedQuery);
             if (!index.isEmpty()) {
                 if (realmId != null) {
                     statement.setInt(index.get("realmId"), realmId);
                 } 
                 // A key containing "LIKE" binds the value wrapped in "%", so "ops" matches any
                 // group name containing "ops"; any other key requires an exact match.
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
            	 
            	 String realmname = rs.getString("realmname");
                 Integer realmid = rs.getInt("realm_id");
                 String groupname = rs.getString("name");
                 Integer groupid = rs.getInt("id");
                 // The uuid is the Base64 of "groupname-groupid-realmname-realmid"; for example
                 // eng, 7, R, 2 encodes "eng-7-R-2". It is stable across calls for the same row.
                 StringBuffer sb  = new StringBuffer();
                 sb.append(groupname).append("-");
                 sb.append((groupid.toString())).append("-");
                 sb.append(realmname).append("-");
                 sb.append((realmid.toString())); 
                 byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
                 String uuid = new String(bytesEncoded);
                 // Every group, including those in realm 0, gets its realm by the joined realm
                 // name. Groups whose realm name is not found are left out of the page but still
                 // counted below.
                 IdentityRealmBase identityRealm = entityRepository.getObjectByName(IdentityRealmBase.class, 
                		 rs.getString("realmname"), param);
            	 if (identityRealm != null) {
            		 TrafficUserGroup trafficusergroup = new TrafficUserGroup(rs.getString("name"), 
            				 identityRealm, uuid);
            		 users.add((T) trafficusergroup);
            	 }
             }
             
             // Calculate total groups count and set it in the response
             index = new HashMap<Object, Integer>();
             // The count query numbers its positions from 1 again because it has no LIMIT or
             // OFFSET. It reuses the realm text and the filter so it counts the full filtered set.
             indexCounter = 1;
             constructedQuery = GET_TOTAL_GROUPS_COUNT + FROM_CLAUSE;
             if (realmId != null) {
                 constructedQuery = constructedQuery.concat(" AND t1.realm_id=?");
                 index.put("realmId", indexCounter);
                 indexCounter++;
             } else {
                 constructedQuery = constructedQuery.concat(realmsQuery);  
             }
             
             if (filter != null && !filter.isEmpty()) {
                 entry = filter.entrySet().iterator().next();
                 constructedQuery = constructedQuery.concat(" AND t1.name" + filterCondition(entry.getKey()));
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

             // COUNT without GROUP BY yields one row, so the count is set whenever this query
             // succeeds.
             if (rs.next()) {
                 entities.setCount(rs.getInt("total"));
             }
             
         } catch (SQLException e) {
             // Logged only: the groups collected so far are still returned, and this method leaves
             // the count unset if the count query did not run.
             logger.error("error fetching trafficgroups from mariadb: ", e);
         } finally {
             // Separate try blocks let each resource close even if closing an earlier one fails.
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
     * Chooses LIKE or equality from the key. The binding code repeats the same "LIKE" test to add
     * wildcards, so both tests must change together.
     */
    private static String filterCondition(String key) {
        return key.contains("LIKE") ? " LIKE ?" : " = ?";
    }
}
