/*
 * Turns application filter criteria into a Cypher MATCH query over Application nodes.
 * setFilterConstraints records one constraint per recognised key and sets flags saying whether tag
 * or category constraints occur. getCypherQuery reads those flags to choose the MATCH pattern,
 * then joins property constraints with either reference constraints or a tag-or-category check.
 * The flags and constraint set are instance state, so setFilterConstraints must run before
 * getCypherQuery, and each call replaces the previous filter.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.CategoryConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.DeprecatedConstraint;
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

public class ApplicationFilterProcessor extends FilterProcessor {
    private static Logger logger = LoggerFactory.getLogger(ApplicationFilterProcessor.class);

    /**
     * Stays true until a tags or categories criterion is seen; the constructor's defaults make an
     * unset processor build the property-only query.
     */
    private boolean onlyPropertyConstraints;
    private boolean tagConstraintsPresent;
    private boolean categoryConstraintsPresent;

    public ApplicationFilterProcessor() {
        onlyPropertyConstraints = true;
        tagConstraintsPresent = false;
        categoryConstraintsPresent = false;
    }

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Constraints and flags are reset so nothing from an earlier call carries over.
        filterConstraints = new FilterConstraints();
        onlyPropertyConstraints = true;
        tagConstraintsPresent = false;
        categoryConstraintsPresent = false;

        for (FilterCriteria criteria : filterCriteria) {
            // Keys are compared case-insensitively; a criterion with any other key is skipped
            // without error.
            if (criteria.getKey().toLowerCase().equals("risks")) {
                filterConstraints.addConstraint(
                        new RiskConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("productivities")) {
                filterConstraints.addConstraint(
                        new ProductivityConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("types")) {
                logger.debug("types key found");
                filterConstraints.addConstraint(
                        new TypeConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("tags")) {
                onlyPropertyConstraints = false;
                tagConstraintsPresent = true;
                filterConstraints.addConstraint(
                        new TagConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("categories")) {
                onlyPropertyConstraints = false;
                categoryConstraintsPresent = true;
                filterConstraints.addConstraint(
                        new CategoryConstraint(criteria.getValue()));
            } else if (criteria.getKey().toLowerCase().equals("name")) {
                // Only the name criterion uses the criterion's operator, and its value is trimmed
                // and lowercased first.
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                PropertyConstraint propertyConstraint =
                        new PropertyConstraint("name", criteria.getValue().trim().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (criteria.getKey().toLowerCase().equals("includedeprecated") &&
                    criteria.getValue().toLowerCase().equals("false")) {
                // Only an includeDeprecated value of false, in any case, adds a constraint; any
                // other value adds nothing.
                filterConstraints.addConstraint(new DeprecatedConstraint(criteria.getValue()));
            }
        }
    }

    @Override
    public String getCypherQuery() {
        // Cleared first so parameters from an earlier call do not stay in the map.
        getParameterMap().clear();
        StringBuilder cypherQueryBuilder = new StringBuilder();

        String matchPrefix;
        // Property-only filters name the neighbour x, which the tag-or-category check below refers
        // to. Otherwise the neighbour is m when tags occur and l when categories occur, and both
        // are bound when both kinds are present.
        if (onlyPropertyConstraints) {
            matchPrefix = "MATCH (n:Application)-->(x) WHERE ";
        }
        else if (categoryConstraintsPresent && tagConstraintsPresent) {
            matchPrefix = "MATCH (m)<--(n:Application)-->(l) WHERE ";
        }
        else if (categoryConstraintsPresent) {
            matchPrefix = "MATCH (n:Application)-->(l) WHERE ";
        }
        else {
            matchPrefix = "MATCH (n:Application)-->(m) WHERE ";
        }

        String termPrefix = "";
        String filterConstraintsProperties = getPropertyConstraints(termPrefix);
        cypherQueryBuilder.append(matchPrefix);
        cypherQueryBuilder.append(filterConstraintsProperties);

        // Example: a single name criterion gives MATCH (n:Application)-->(x) WHERE <name
        // condition> AND ((x:ApplicationTag) OR (x:ApplicationCategory)). With no criteria the
        // property text is empty, and the check follows WHERE directly.
        if (onlyPropertyConstraints) {
            if (!filterConstraintsProperties.isEmpty()) {
                cypherQueryBuilder.append(" AND ");
            }
            cypherQueryBuilder.append("((x:ApplicationTag) OR (x:ApplicationCategory))");
        }
        else {
            StringBuilder referenceConstraints = new StringBuilder();
            // Reference constraints are appended only when the builder reports producing some,
            // preceded by AND if property constraints came first.
            if (buildReferenceConstraints(referenceConstraints)) {
                if (!filterConstraintsProperties.isEmpty()) {
                    cypherQueryBuilder.append(" AND ");
                }
                cypherQueryBuilder.append(referenceConstraints);
            }
        }
        Utils.checkQueryForCypherInjection(cypherQueryBuilder);
        return cypherQueryBuilder.toString();
    }
}
