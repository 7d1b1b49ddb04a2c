package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint.ConstraintType;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint.Operator;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint.ValueType;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A skeletal implementation for the {@link FilterProcessor}.
 * <ul>
 * <li> A <em>FilterProcessor</em> builds a cypher query based on the passed
 * filterConstraints and provides the ability to get them.
 * <li> A <em>FilterProcessor</em> parameterizes the queries to be built.
 * <li> A <em>FilterProcessor</em> determines if the filterConstraint passed is of
 * fts type or not.
 * <p>
 * </ul>
 *
 */
public abstract class FilterProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterProcessor.class);

    /**
     * Replaced wholesale by each setFilterConstraints or setFTSConstraint call, so the last of
     * those calls decides what the query is built from.
     */
    FilterConstraints filterConstraints;

    private Class<?> entityClass;

    /**
     * Accumulates across every query-building call on this instance and is never cleared, so
     * entries from an earlier build stay in the map and same-named keys are overwritten by later
     * ones.
     */
    private final Map<String, Object> parameterMap;

    /**
     * Set to true only by getFTSCriteria and never reset to false by the code here.
     */
    public boolean isFTSFilter = false;

    public static final String FTS_FILTER_KEY = "fts";

    public FilterProcessor() {
        parameterMap = new HashMap<String, Object>();
    }

    /**
     * Get the filter constraints.
     *
     * @return {@link #filterConstraints}
     */
    public FilterConstraints getFilterConstraints() {
        return filterConstraints;
    }

    /**
     * Sets the entity class for which the cypher query will be generated.
     *
     * @param entityClass
     *            {@link #entityClass}
     */
    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Get the entity class.
     *
     * @return {@link #entityClass}
     */
    public Class<?> getEntityClass() {
        return entityClass;
    }

    /**
     * Add a parameter to the {@link #parameterMap} with given key and value.
     * <p>
     *
     * @param name
     *            the key for the parameter.
     * @param value
     *            the value for the parameter.
     */
    public void addParameter(String name, Object value) {
        parameterMap.put(name, value);
    }

    /**
     * Get the parameter map.
     *
     * @return {@link #parameterMap}}
     */
    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    /**
     * Sets the filter constraints from the filter conditions passed. The created
     * constraints will be used in the building the query.
     * <p>
     *
     * @param filterCriteria
     *            the filter conditions.
     */
    abstract public void setFilterConstraints(List<FilterCriteria> filterCriteria);

    /**
     * Sets the FTS constraint. Converts the FTS type filter into the
     * intermediatary constraint entries "fts:"'<search_term>'.<p>
     * This constraint will be converted into a cypher query.
     *
     * @param filterCriteria
     *            the fts type filter conditions.
     * @return the fts constraint
     */
    public FilterConstraint setFTSConstraint(FilterCriteria filterCriteria) {
        // Discards any constraints set earlier, leaving the fts constraint as the only one.
        filterConstraints = new FilterConstraints();
        // A comma in the search term turns ":" into IN, while the property name is still "fts".
        Operator operator = getOperator(filterCriteria.getOperator().getOperator(), filterCriteria.getValue());
        PropertyConstraint propertyConstraint = new PropertyConstraint(FTS_FILTER_KEY ,
                filterCriteria.getValue().toLowerCase(), operator, "[a-zA-Z0-9\\*.,_\\- ?]*");
        filterConstraints.addConstraint(propertyConstraint);
        return propertyConstraint;
    }

    /**
     * Generates the cypher query string from the {@link #filterConstraints}
     * information that was set.
     * <p>
     * Each of the generated query string can use a different approach and the
     * corresponding logic is implemented in the concrete classes itself.
     *
     * @return the cypher query string.
     */
    abstract public String getCypherQuery();

    /**
     * Generates the fts cypher query string for the given fts constraint.
     * <p>
     *
     * @param ftsConstraint
     *            the fts type constraint.
     * @return the cypher query string.
     */
    public String getFTSQuery(FilterConstraint ftsConstraint) {
        if (getFilterConstraints() == null) {
            LOGGER.error("Filter Constraints are not defined, cannot generate a cypher query");
            // throw an exception
            throw new ApplicationException("GENERAL.unknownError");
        }

        if (getEntityClass() == null) {
            LOGGER.error("Class is not set, cannot generate a cypher query");
            throw new ApplicationException("GENERAL.unknownError");
        }

        StringBuilder cypherQueryBuilder = new StringBuilder();

        cypherQueryBuilder.append(constructFTSQuery(ftsConstraint));

        Utils.checkQueryForCypherInjection(cypherQueryBuilder);

        return cypherQueryBuilder.toString();
    }

    /**
     * Retrieve the operator corresponding to the passed filter conditions(operator
     * string and value string).
     * <p>
     * Supported operators:
     * <ul>
     * <li>":" with a value containing ",": matches any of the listed values.
     * <li>":": Checks if the field matches the specified value.
     * <li>"~": Contains operator. Checks if the field contains the specified value.
     * <li>"!": Checks if the field doesn't match the specified value.
     * </ul>
     *
     * @param operator
     *            the operator string.
     * @param value
     *            the value string.
     * @return the {@link FilterConstraint.Operator}
     */
    public Operator getOperator(String operator, String value) {
        // IN is chosen only for ":" with a non-blank value holding a comma, for example "a,b"; "!"
        // and "~" with commas stay NOTEQUALS and LIKE.
        if (operator.equals(":") && StringUtils.isNotBlank(value) && value.contains(",")) {
            return Operator.IN;
        } else if (operator.equals(":")) {
            return Operator.EQUALS;
        } else if (operator.equals("~")) {
            return Operator.LIKE;
        } else if (operator.equals("!")) {
            return Operator.NOTEQUALS;
        }
        // Any operator string other than ":", "~" or "!" is rejected, including operators that
        // differ only in surrounding spaces.
        throw new ApplicationException("VAL.operatorNotSupported");
    }

    /**
     * Parameterizes the passed {@link PropertyConstraint} and adds the same to the
     * internal {@link #parameterMap}.
     * <p>
     *
     * @param cypherQueryBuilder
     *            the query builder {@link StringBuilder}.
     * @param constraint
     *            the {@link PropertyConstraint}
     */
    public void parameterizeConstraintValue(StringBuilder cypherQueryBuilder, FilterConstraint constraint) {
        cypherQueryBuilder.append("{ ");
        // Dots are removed because the name becomes a parameter key, so "a.b" becomes the
        // placeholder "{ ab }". Two names that differ only by dots share one key and the later
        // value wins.
        String adjustedName = constraint.getName().replace(".", "");
        cypherQueryBuilder.append(adjustedName);
        cypherQueryBuilder.append(" }");
        // This compares the operator's string by reference, so it only matches when both sides
        // come from the same constant.
        if (constraint.getOperator() == Operator.IN.getOperator()) {
            // IN binds the whole value list as a single parameter; every other operator binds only
            // the first value.
            addParameter(adjustedName, constraint.getValues());
        } else {
            addParameter(adjustedName, constraint.getValues().get(0));
        }
    }

    /**
     * Parameterizes the name property of {@link PropertyConstraint}
     *
     * @param cypherQueryBuilder
     *            the {@link StringBuilder}
     * @param constraint
     *            the {@link PropertyConstraint}
     */
    private void parameterizeConstraintName(StringBuilder cypherQueryBuilder, FilterConstraint constraint) {
        int count = 1;
        String orStr = "";
        cypherQueryBuilder.append("(");
        for (String value : constraint.getValues()) {
            cypherQueryBuilder.append(orStr);
            orStr = " OR ";
            // A numeric suffix gives each value its own key. With name "x" and values [a, b], the
            // keys are x1 and x2 and the output is "(({ x1 } op n.x) OR ({ x2 } op n.x))".
            String adjustedName = constraint.getName().replace(".", "") + Integer.toString(count++);
            addParameter(adjustedName, value);
            cypherQueryBuilder.append("({ ");
            cypherQueryBuilder.append(adjustedName);
            cypherQueryBuilder.append(" } ");
            cypherQueryBuilder.append(constraint.getOperator());
            cypherQueryBuilder.append(" n.");
            cypherQueryBuilder.append(constraint.getName());
            cypherQueryBuilder.append(")");
        }
        cypherQueryBuilder.append(")");
    }

    /**
     * Get the property constraint string section of a query. The constraints are
     * of the property constraint type.
     *
     * @param whereOrAnd
     *            the string "WHERE" or "AND" to be used for prefix.
     * @return the property constraints cypher query section.
     */
    public String getPropertyConstraints(String whereOrAnd) {
        StringBuilder cypherQueryBuilder = new StringBuilder();

        // Only PROPERTY constraints appear here; the prefix is used once and then becomes " AND ".
        // With no property constraints the result is an empty string.
        for (FilterConstraint constraint : getFilterConstraints().getConstraints()) {
            if (constraint.getConstraintType() == ConstraintType.PROPERTY) {
                cypherQueryBuilder.append(whereOrAnd);
                whereOrAnd = " AND ";
                if (constraint.getValueType() == ValueType.STRING) {
                    // String properties are lower-cased in the query to match values that were
                    // lower-cased when the constraints were built, which makes the comparison
                    // case-insensitive.
                    cypherQueryBuilder.append("LOWER(n.");
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(")");
                    cypherQueryBuilder.append(" ");
                    cypherQueryBuilder.append(constraint.getOperator());
                    cypherQueryBuilder.append(" "); // the parameterized future placeholder
                    parameterizeConstraintValue(cypherQueryBuilder, constraint);
                } else if (constraint.getValueType() == ValueType.ENUM) {
                    cypherQueryBuilder.append("n.");
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(" ");
                    cypherQueryBuilder.append(constraint.getOperator());
                    cypherQueryBuilder.append(" "); // the parameterized future placeholder
                    parameterizeConstraintValue(cypherQueryBuilder, constraint);
                } else if (constraint.getValueType() == ValueType.BOOLEAN) {
                    // A boolean adds no parameter. The name appears bare, preceded by "NOT " only
                    // when the first value is exactly "false"; any other value is treated as true.
                    String booleanPrefix = constraint.getValues().get(0).equals("false")?"NOT ":" ";
                    cypherQueryBuilder.append(booleanPrefix);
                    cypherQueryBuilder.append(constraint.getName());
                } else if (constraint.getValueType() == ValueType.SET) {
                    parameterizeConstraintName(cypherQueryBuilder, constraint);
                } else {
                    cypherQueryBuilder.append(constraint.getName());
                    cypherQueryBuilder.append(" ");
                    cypherQueryBuilder.append(constraint.getOperator());
                    cypherQueryBuilder.append(" "); // the parameterized future placeholder
                    parameterizeConstraintValue(cypherQueryBuilder, constraint);
                }
            }
        }
        return cypherQueryBuilder.toString();
    }

    /**
     * Build the reference constraint string section of a query. The constraints are
     * of the reference constraint type.
     *
     * @param referenceConstraints
     *            the builder the reference constraints cypher query section is appended to.
     * @return <em>true</em> if there are reference constraints,
     *         <em>false</em> otherwise.
     */
    public boolean buildReferenceConstraints(StringBuilder referenceConstraints) {
        boolean referenceConstraintsFound = false;
        for (FilterConstraint constraint : filterConstraints.getConstraints()) {
            if (constraint.getConstraintType() == ConstraintType.REFERENCE) {
                StringBuilder sb = new StringBuilder();
                // " AND " goes only between reference constraints, never in front of the first
                // one, so the caller supplies any WHERE or AND before this section.
                if (referenceConstraintsFound) {
                    sb.append(" AND ");
                }

                sb.append("LOWER(");
                sb.append(constraint.getName());
                sb.append(") ");

                sb.append(constraint.getOperator());

                sb.append(" ");
                parameterizeConstraintValue(sb, constraint);
                
                referenceConstraintsFound = true;
                referenceConstraints.append(sb);
            }
        }
        return referenceConstraintsFound;
    }

    /**
     * Get the Fts query. Fts Query is different from the other queries therefore
     * the logic of building it is implemented in the generic class itself.
     *
     * @return the fts query section of the entire cypher query string.
     */
    public String constructFTSQuery(FilterConstraint constraint) {
        // The -1 is passed to apoc.index.search as written, with no parameter placeholder. The
        // index name and search term are bound as parameters.
        String indexSearchAPOCQuery = "CALL apoc.index.search({ indexName },{ ftsValue }, -1) YIELD node as x ";
        parameterMap.put("indexName", "ftsIndex");

        // Only the first value is searched, so with an IN-style term such as "a,b" the second
        // value is ignored.
        parameterMap.put("ftsValue", constraint.getValues().get(0));

        return indexSearchAPOCQuery;
    }

    /**
     * Get the FTS criteria from the list of {@link FilterCriteria}
     *
     * @param filterCriterias
     *            List of {@link FilterCriteria}
     * @return the {@link FilterCriteria} corresponding to the "fts" key.
     */
    public FilterCriteria getFTSCriteria(List<FilterCriteria> filterCriterias) {
        for (FilterCriteria criterion : filterCriterias) {
            // Key matching ignores case. Only the first fts criterion is returned, and null means
            // there is none.
            String filterKey = criterion.getKey().toLowerCase();
            if (filterKey.equals(FTS_FILTER_KEY)) {
                this.isFTSFilter = true;
                return criterion;
            }
        }
        return null;
    }
}
