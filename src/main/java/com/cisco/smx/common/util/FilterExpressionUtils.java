/*
 * Turns a filter expression string into a comparison operator and its numeric operands.
 * parseExpression checks for a leading comparison operator and parses the rest as one number;
 * otherwise it hands the string to parseValueOrRangeDouble, which reads one value or a
 * dash-separated range. The caller supplies the operand list, which is filled as a side effect
 * while the operator is returned.
 */
package com.cisco.smx.common.util;

import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper utils for parsing filter expressions
 */
public class FilterExpressionUtils {

    // value or range delimiter
    public static final String RANGE_DELIMITER = "-";

    public static List<Long> parseValueOrRangeLong(String value) {
        return null;
    }

    public static List<Integer> parseValueOrRangeInteger(String value) {
        return null;
    }

    public static List<Double> parseValueOrRangeDouble(String value) {
        // The true flag returns each dash as its own token, so the loop can tell a minus sign from
        // a range separator.
        StringTokenizer tokenizer = new StringTokenizer(value, RANGE_DELIMITER, true);
        List<Double> values = new LinkedList<Double>();

        String token = null;
        // rangeToken is true just after a value; a dash then separates a range, otherwise it
        // negates the next value.
        boolean negative = false, rangeToken = false;

        // Tracing "-5-10": the first dash sets negative, 5 becomes -5.0, the next dash only resets
        // rangeToken, and 10 gives [-5.0, 10.0].
        while (tokenizer.hasMoreElements()) {
            token = tokenizer.nextToken();
            if (token.trim().equals(RANGE_DELIMITER)) {
                // a delimiter right after a value separates a range, otherwise it is a minus sign
                negative = !rangeToken ? true : false;
                if (rangeToken) {
                    rangeToken = false;
                }
                continue;
            } else {
                double dValue = Double.parseDouble(token.trim());
                if (negative) {
                    dValue = 0 - dValue;
                }
                values.add(dValue);
                // reset negative flag, set rangeToken flag to true
                negative = false;
                rangeToken = true;
            }
        }
        return values;
    }

    /**
     * Parse input expression and identify operator
     * 
     * @param value
     * @param parsedOperands
     * @return
     */
    public static FieldConstraint.Operator parseExpression(String value, List<Double> parsedOperands) {
        if (null != parsedOperands && null != value) {
            // begin with greater than (or) equal opr, starts...
            if (value.startsWith(FieldConstraint.Operator.GTE.getOperator())) {
                // replace strips every occurrence of the operator text, not just the prefix,
                // before the number is parsed.
                parsedOperands.add(Double.parseDouble(value.trim().replace(FieldConstraint.Operator.GTE.getOperator(), "")));
                return FieldConstraint.Operator.GTE;
            } else if (value.startsWith(FieldConstraint.Operator.GT.getOperator())) {
                parsedOperands.add(Double.parseDouble(value.trim().replace(FieldConstraint.Operator.GT.getOperator(), "")));
                return FieldConstraint.Operator.GT;
            } else if (value.startsWith(FieldConstraint.Operator.LTE.getOperator())) {
                parsedOperands.add(Double.parseDouble(value.trim().replace(FieldConstraint.Operator.LTE.getOperator(), "")));
                return FieldConstraint.Operator.LTE;
            } else if (value.startsWith(FieldConstraint.Operator.LT.getOperator())) {
                parsedOperands.add(Double.parseDouble(value.trim().replace(FieldConstraint.Operator.LT.getOperator(), "")));
                return FieldConstraint.Operator.LT;
            } else {
                parsedOperands.addAll(parseValueOrRangeDouble(value));
                // size counts every entry in parsedOperands, including any present before the
                // call.
                if (parsedOperands.size() == 2) {
                    return FieldConstraint.Operator.RNG;
                } else {
                    return FieldConstraint.Operator.NOOPR;
                }
            }
        }
        // Reached only when value or parsedOperands is null.
        return null;
    }

}
