/*
 * Turns Application filter criteria into a Cypher query string. setFilterConstraints rebuilds the
 * constraint set and records in three flags whether tag or category criteria were seen.
 * getCypherQuery reads those flags to choose the MATCH pattern, so it must run after
 * setFilterConstraints for the query to reflect the current criteria. Property terms come from
 * getPropertyConstraints and tag or category terms from buildReferenceConstraints, and AND is
 * inserted only when property text comes before them.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.BooleanConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.CategoryConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.ProductivityConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.RiskConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.TagConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.TypeConstraint;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FilterProcessor to process the Application filter.
 */
public class ApplicationFilterProcessor extends FilterProcessor {
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterProcessor.class);
    /**
     * Stays true until a tags or categories criterion is seen; risks, productivities, types, name
     * and includedeprecated leave it unchanged.
     */
    private boolean onlyPropertyConstraints = true;
    private boolean tagConstraintsPresent = false;
    private boolean categoryConstraintsPresent = false;

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // All three flags are reset along with the constraint set, so a repeated call keeps no
        // state from an earlier criteria list.
        this.filterConstraints = new FilterConstraints();
        onlyPropertyConstraints = true;
        tagConstraintsPresent = false;
        categoryConstraintsPresent = false;

        for (FilterCriteria criteria : filterCriteria) {
            // Keys are compared in lower case, so "Tags" and "TAGS" both match; a key that matches
            // no branch is skipped without error.
            if (criteria.getKey().toLowerCase().equals("risks")) {
                // Handle Risk constraints
                this.filterConstraints.addConstraint(new RiskConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("productivities")) {
                // handle productivity Constraints
                this.filterConstraints
                        .addConstraint(new ProductivityConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("types")) {
                logger.debug("types key found");
                // handle Type constraint
                this.filterConstraints.addConstraint(new TypeConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("tags")) {
                onlyPropertyConstraints = false;
                tagConstraintsPresent = true;
                // handle Tag constraint
                this.filterConstraints.addConstraint(new TagConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("categories")) {
                onlyPropertyConstraints = false;
                categoryConstraintsPresent = true;
                // handle Category constraint
                this.filterConstraints.addConstraint(new CategoryConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("name")) {
                // For a name criterion the stored value is trimmed and lower-cased, so "  Mail App
                // " becomes "mail app".
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                //Normalizing to lower case value
                PropertyConstraint propertyConstraint = new PropertyConstraint("name",
                        criteria.getValue().trim().toLowerCase(), operator);
                this.filterConstraints.addConstraint(propertyConstraint);
            } else if (criteria.getKey().toLowerCase().equals("includedeprecated")
                    && criteria.getValue().toLowerCase().equals("false")) {
                // In case of False we only want the constraint.
                // For true we want to return all the objects and hence no constraint is required.
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                // Reached only for includedeprecated=false, with the value compared ignoring case;
                // the constraint is on the deprecated property with the value "false".
                this.filterConstraints.addConstraint(
                        new BooleanConstraint("deprecated", criteria.getValue().toLowerCase(), operator));
            }
        }
    }

    @Override
    public String getCypherQuery() {
        // The parameter map is cleared first so each call builds its parameters from scratch.
        getParameterMap().clear();
        StringBuilder cypherQueryBuilder = new StringBuilder();

        String matchPrefix;
        // Example: tags only gives "MATCH (n:Application)-->(m) WHERE ", categories only binds the
        // neighbour as l, and both bind m and l on either side of n.
        if (onlyPropertyConstraints) {
            matchPrefix = "MATCH " + "(n:Application)-->(x) WHERE ";
        } else if (categoryConstraintsPresent && tagConstraintsPresent) {
            matchPrefix = "MATCH " + "(m)<--(n:Application)-->(l) WHERE ";
        } else if (categoryConstraintsPresent) {
            matchPrefix = "MATCH " + "(n:Application)-->(l) WHERE ";
        } else {
            matchPrefix = "MATCH " + "(n:Application)-->(m) WHERE ";
        }

        // Empty because the MATCH prefix already ends with WHERE.
        String termPrefix = "";

        String filterConstraintsProperties = getPropertyConstraints(termPrefix);
        cypherQueryBuilder.append(matchPrefix);
        cypherQueryBuilder.append(filterConstraintsProperties);

        // With no tag or category criteria, the neighbour x must still be a tag or category node;
        // with no other criteria the query is just the MATCH prefix followed by that test.
        if (onlyPropertyConstraints) {
            if (!filterConstraintsProperties.isEmpty()) {
                cypherQueryBuilder.append(" AND ");
            }
            cypherQueryBuilder.append("((x:ApplicationTag) OR (x:ApplicationCategory))");
        } else {
            StringBuilder referenceConstraints = new StringBuilder();
            // Reference terms are appended only when buildReferenceConstraints reports that it
            // produced some, and AND only when property text precedes them.
            if (buildReferenceConstraints(referenceConstraints)) {
                if (!filterConstraintsProperties.isEmpty()) {
                    cypherQueryBuilder.append(" AND ");
                }
                cypherQueryBuilder.append(referenceConstraints);
            }
        }

        // The finished query text is passed to Utils.checkQueryForCypherInjection before it is
        // returned.
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }
}
