/*
 * Turns filter criteria for virtual routers into constraints, then into a Cypher query over VRF
 * nodes. setFilterConstraints must run first, because getCypherQuery reads the constraints it
 * stores. Interface criteria become reference constraints that join each VRF to a neighbouring
 * node, and name criteria become property constraints.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.InterfaceConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual Router Filter processor
 *
 */
public class VirtualRouterFilterProcessor extends GenericFilterProcessor {
    private static Logger logger = LoggerFactory.getLogger(VirtualRouterFilterProcessor.class);

    private static final String INTERFACE_FILTER = "interfaceid";

    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Each call starts from an empty set, so earlier criteria are dropped; an empty list
        // yields no constraints.
        filterConstraints = new FilterConstraints();
        for(FilterCriteria criteria: filterCriteria) {
            // Keys match in any case, so "interfaceId" and "INTERFACEID" both select the interface
            // filter.
            String key = criteria.getKey().toLowerCase();
            if (INTERFACE_FILTER.equals(key)) {
                filterConstraints.addConstraint(new InterfaceConstraint(criteria.getValue()));
            } else if(criteria.getKey().equalsIgnoreCase("name")){
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                // The value is trimmed and lowercased, so " Red " is stored as "red".
                PropertyConstraint propertyConstraint = new PropertyConstraint("name", criteria.getValue().trim().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else {
                logger.error("Filter property not supported");
                // Any other key, such as "description", fails the whole call.
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }

    public String getCypherQuery() {
        // Cleared first so parameters from an earlier query don't carry over into this one.
        getParameterMap().clear();
        StringBuilder cypherQueryBuilder = new StringBuilder();
        StringBuilder referenceConstraints = new StringBuilder();
        final String matchPrefix = "MATCH (n:ConfigEntity:VirtualRouter)-->(m:IdEntity) WHERE ";
        // Excludes nodes that have an incoming PREDECESSOR edge or an outgoing one marked DEL.
        final String ignoreDeletedMatchs = " AND ((NOT (n)<-[:PREDECESSOR]-()) AND (NOT (n)-[:PREDECESSOR {action:'DEL'}]->()))";
        boolean referenceConstraintsFound = buildReferenceConstraints(referenceConstraints);

        if (!referenceConstraintsFound) {
            // Without reference constraints no join to m is needed, and the property constraints
            // open the WHERE clause.
            cypherQueryBuilder.append("MATCH (n:ConfigEntity:VirtualRouter) ");
        } else {
            cypherQueryBuilder.append(matchPrefix);
            cypherQueryBuilder.append(referenceConstraints);
        }
        String whereOrAnd = referenceConstraintsFound ? " AND " : "WHERE ";
        cypherQueryBuilder.append(getPropertyConstraints(whereOrAnd))
                          .append(ignoreDeletedMatchs);

        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }
}
