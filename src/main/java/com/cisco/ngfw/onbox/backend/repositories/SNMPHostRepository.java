/*
 * Counts SNMP-related configuration nodes in the graph database by formatting label strings into
 * fixed Cypher templates and running them through the shared template. Both count methods take the
 * same path: build the query, run it with an empty parameter map, take the single result row or
 * null when there is none, and read the "c" column as a long that defaults to 0. Each method
 * carries a read-lock annotation with the shared timeout value.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SNMPHostRepository  {

    /**
     * The labels and the trap flag are inserted with String.format rather than bound as
     * parameters. The NOT clause drops nodes that have an outgoing PREDECESSOR relationship with
     * action 'DEL'. COUNT(DISTINCT(n.uuid)) counts several nodes with one uuid only once.
     */
    private static final String GET_SNMP_HOST_COUNT_BY_TRAP_STATE_QUERY = "MATCH (n:%s)  WHERE n.trapEnabled=%s AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()) RETURN COUNT(DISTINCT(n.uuid)) AS c;";
    /**
     * Unlike the trap query, this counts every node with the labels and applies no 'DEL' filter.
     */
    private static final String GET_COUNT_BY_CLASS = "MATCH (n:%s) RETURN COUNT(DISTINCT(n.uuid)) AS c;";

    private static final long DEFAULT_LOCK_TIMEOUT = 30000L;

    private final NgfwTemplate template;

    private Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    public SNMPHostRepository(final NgfwTemplate template, final Neo4jLabelsProvider neo4jLabelsProvider) {
       this.template = template;
       this.neo4jLabelsProvider = neo4jLabelsProvider;
    }

   /**
    * Queries the database for the given {@link ConfigEntity} entity type
    * and returns the distinct number of entries
    *
    * @param entityClass
    * @param <T>
    * @return
    */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> long getDistinctCountByType(@NotNull final Class<T> entityClass) {
        final Map<String, Object> parameterMap = Collections.emptyMap();
        // The provider's string is placed straight after "n:", so it must already be in Cypher
        // label syntax.
        final String query = String.format(GET_COUNT_BY_CLASS, neo4jLabelsProvider.getRelevantLabelsAsString(entityClass));
        // Guava's getOnlyElement returns the null default when no rows come back. It throws
        // IllegalArgumentException if more than one row is returned.
        final Map<String, Object> result = Iterables.getOnlyElement(template.query(query, parameterMap) , null);
        // A missing row gives 0. The cast expects the driver to return the count as a Long.
        return Optional.ofNullable(result).map(r -> (Long) r.get("c")).orElse(0L);
    }

       /**
        * Queries the database for the {@link SNMPHost} class
        * for the entities which are not deleted along with
        * condition of enabled trap and returns the distinct number of entries
        *
        * @param <T>
        * @return count
        */
       @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
       public <T extends ConfigEntity> long getSnmpHostCountWithEnabledTrap() {
           final Map<String, Object> parameterMap = Collections.emptyMap();
           // Boolean.TRUE formats as "true", so the query filters on n.trapEnabled=true.
           final String query = String.format(GET_SNMP_HOST_COUNT_BY_TRAP_STATE_QUERY, neo4jLabelsProvider.getRelevantLabelsAsString(SNMPHost.class), Boolean.TRUE);
           final Map<String, Object> result = Iterables.getOnlyElement(template.query(query, parameterMap) , null);
           return Optional.ofNullable(result).map(r -> (Long) r.get("c")).orElse(0L);
       }
}
