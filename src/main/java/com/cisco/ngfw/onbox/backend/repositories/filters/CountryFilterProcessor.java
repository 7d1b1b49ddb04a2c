/*
 * Builds a Cypher query over Country nodes from continent and name criteria. setFilterConstraints
 * keeps a continent reference constraint and a name property constraint and ignores other keys.
 * getCypherQuery builds the reference part first, then picks the MATCH pattern and the word that
 * joins property constraints from whether any reference constraint was produced.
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

public class CountryFilterProcessor extends GenericFilterProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountryFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Keys are matched case-insensitively. The name value is trimmed and lowercased and takes
        // the criterion's operator; the continent value is passed through unchanged.
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            if (criteria.getKey().toLowerCase().equals("continentuuid")) {
                filterConstraints.addConstraint(
                        new ContinentConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("name")) {
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                PropertyConstraint propertyConstraint =
                        new PropertyConstraint("name", criteria.getValue().trim().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            }
        }
    }

    @Override
    public String getCypherQuery() {
        getParameterMap().clear();
        StringBuilder referenceConstraints = new StringBuilder();
        // The reference part is built before anything else because whether it exists decides both
        // the MATCH pattern and the joining word.
        boolean referenceConstraintsFound = buildReferenceConstraints(referenceConstraints);
        StringBuilder cypherQueryBuilder = new StringBuilder();
        if (!referenceConstraintsFound) {
            cypherQueryBuilder.append("MATCH (n:Country) ");
        } else {
            cypherQueryBuilder.append("MATCH (x)-->(n:Country) WHERE ");
            cypherQueryBuilder.append(referenceConstraints);
        }
        // With references the query reads MATCH (x)-->(n:Country) WHERE <references> AND
        // <properties>; without them it reads MATCH (n:Country) WHERE <properties>.
        String whereOrAnd = referenceConstraintsFound ? " AND " : "WHERE ";
        cypherQueryBuilder.append(getPropertyConstraints(whereOrAnd));
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }
}
