/*
 * Builds the Cypher query for Country filters. setFilterConstraints turns continentuuid criteria
 * into continent constraints and name criteria into property constraints, and ignores other keys;
 * getCypherQuery assembles them. Continent terms, when present, decide the MATCH pattern, and
 * property terms then attach with either WHERE or AND.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.ContinentConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Processor for Neo4j Country.
 */
public class CountryFilterProcessor extends GenericFilterProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountryFilterProcessor.class);

    /**
     * Implements {@link FilterProcessor#setFilterConstraints(List)}. It sets the filter constraints.
     * @param filterCriteria A List of FilterCriteria to be set as Filter Constraints.
     */
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        this.filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            // Key comparison ignores case; the name value is trimmed and lower-cased before it is
            // stored.
            if (criteria.getKey().toLowerCase().equals("continentuuid")) {
                // handle Continent constraints
                this.filterConstraints.addConstraint(new ContinentConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("name")) {
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                //Normalizing to lower case value
                PropertyConstraint propertyConstraint = new PropertyConstraint("name",
                        criteria.getValue().trim().toLowerCase(), operator);
                this.filterConstraints.addConstraint(propertyConstraint);
            }
        }
    }

    /**
     * Implements {@link FilterProcessor#getCypherQuery()}.
     * @return Returns the Cypher Query for the filter.
     */
    @Override
    public String getCypherQuery() {
        getParameterMap().clear();

        StringBuilder referenceConstraints = new StringBuilder();
        // Reference constraints are built first because whether any exist decides both the MATCH
        // pattern and the prefix for the property terms.
        boolean referenceConstraintsFound = buildReferenceConstraints(referenceConstraints);

        StringBuilder cypherQueryBuilder = new StringBuilder();
        if (!referenceConstraintsFound) {
            cypherQueryBuilder.append("MATCH (n:Country) ");
        } else {
            // A continent match binds x as a node with an edge into the country node.
            cypherQueryBuilder.append("MATCH (x)-->(n:Country) WHERE ");
            cypherQueryBuilder.append(referenceConstraints);
        }
        // Example: a name-only filter yields "MATCH (n:Country) " followed by property text
        // prefixed with "WHERE ", while a continent filter yields its reference terms followed by
        // property text prefixed with " AND ".
        String whereOrAnd = referenceConstraintsFound ? " AND " : "WHERE ";
        cypherQueryBuilder.append(getPropertyConstraints(whereOrAnd));

        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }
}
