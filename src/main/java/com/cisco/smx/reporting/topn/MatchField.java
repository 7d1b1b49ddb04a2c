/*
 * Builds one filter condition from an XmlMatchField by looking up the field's catalog definition,
 * parsing the operator name and turning the comma-separated value text into typed values of that
 * field's type. isEventMatch then applies a sequence of these conditions to a QueryRecord through
 * evaluate, so each instance must be fully constructed before use because evaluate reads both
 * values and evFieldDef.
 */
package com.cisco.smx.reporting.topn;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.reporting.config.XmlMatchField;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchField {
	
	private static final String clazz = MatchField.class.getName();
	private static Logger logger = LoggerFactory.getLogger(MatchField.class);	
	
	private String fieldName;
	private Set<Object> values;
	private Operator operator;
	
	private EvFieldDef evFieldDef; 

	public enum Operator {
		EQ, // "=" operator
		NOT_EQ, // "!=" or "<>" operator
		LT, // "<" operator
		LE, // "<=" operator
		GT, // ">" operator
		GE, // ">=" operator
		IN, // The match field value is a list. This means "=" or "in(List)".
		NOT_IN // "not in(List)"
	}

	public MatchField(XmlMatchField xmlMatchField) throws TypeNotSupportedException, ParseException {
		super();
		
		// field name
		fieldName = xmlMatchField.fieldName;

		// load field definition
		EvFieldCatalog evFieldCatalog = EvFieldCatalog.getInstance();
		evFieldDef = evFieldCatalog.getEvFieldDefByName(fieldName);

		// operator
		operator = Operator.valueOf(xmlMatchField.operator);
	
		// values array
		String[] strValues = xmlMatchField.value.split(",");
		values = new HashSet<Object>(strValues.length);
		for (int i = 0; i < strValues.length; i++) {
			try {
				switch (evFieldDef.getType()) {
				case INT:
					values.add(Integer.parseInt(strValues[i]));
					break;
				case FLOAT:
					values.add(Float.parseFloat(strValues[i]));
					break;
				case BOOLEAN:
					// parseBoolean never throws: any text other than "true", ignoring case,
					// becomes false.
					values.add(Boolean.parseBoolean(strValues[i]));
					break;
				case LONG:
					values.add(Long.parseLong(strValues[i]));
					break;
				case STRING:
					values.add(strValues[i]);
					break;
				default:
					throw new  TypeNotSupportedException(String.format("EvFieldType %s type not supported in MatchField.", evFieldDef.getType().name()));
				}
			} catch (NumberFormatException e) { 
				logger.error(clazz, e);
				// The index in the message is zero-based, and the error offset is always 0.
				throw new ParseException(String.format("Failed to parse %s (value number %d) to %s type.", strValues[i], i, evFieldDef.getType().name()), 0);
			}
			
		}
	}
	
	/**
	 * A null iterator matches everything. A field that is absent from the record, or whose value
	 * is null, is skipped and so counts as matching. The first failing condition returns false,
	 * and the iterator is consumed as it goes.
	 */
	public static boolean isEventMatch(Iterator<MatchField> matchFieldIterator, QueryRecord evObject) {			
		
		if (matchFieldIterator == null)
			return true;
		
		while(matchFieldIterator.hasNext()) {
	      	MatchField matchField = matchFieldIterator.next();
			QueryField evField = evObject.getField(matchField.getEvFieldDef().getId());
			if (evField != null) {
				Object value = evField.getValue();	
				if (value !=null && !(matchField.evaluate(value)))
					return false;
			}
	    }
		return true;	
		
	}
	
	/*
	 * Evaluates two integers with given operation.
	 */
	private boolean compareInts(int lhs, int rhs, Operator operation) {
		// Only the ordering operators reach these helpers from evaluate. Any other operator yields
		// false.
		switch (operation) {
		case LT:
			return lhs < rhs;
		case LE: 
			return lhs <= rhs;
		case GT:
			return lhs > rhs;
		case GE:
			return lhs >= rhs;
		default:
			return false;
		}
	}
	
	/*
	 * Evaluates two longs with given operation.
	 */
	private boolean compareLongs(long lhs, long rhs, Operator operation) {
		switch (operation) {
		case LT:
			return lhs < rhs;
		case LE: 
			return lhs <= rhs;
		case GT:
			return lhs > rhs;
		case GE:
			return lhs >= rhs;
		default:
			return false;
		}
	}

	/*
	 * Evaluates two floats with given operation.
	 */
	private boolean compareFloats(float lhs, float rhs, Operator operation) {
		switch (operation) {
		case LT:
			return lhs < rhs;
		case LE: 
			return lhs <= rhs;
		case GT:
			return lhs > rhs;
		case GE:
			return lhs >= rhs;
		default:
			return false;
		}
	}
	
	/*
	 * Evaluates this operation with given value
	 */
	public boolean evaluate(Object value) {
		
		switch (operator) {
		case EQ: 
			// The set contains exactly one member
			return values.iterator().next().equals(value);
		case NOT_EQ:
			// The set contains exactly one member
			return !(values.iterator().next().equals(value));
		case IN: // = IN	
			return values.contains(value);
		case NOT_IN: // not IN	
			return !values.contains(value);
		// The record value is the left-hand side: with LT and a configured value of "5", a record
		// value of 3 gives compareInts(3, 5, LT), which is true. The casts throw
		// ClassCastException if the record's value type differs from the catalog type.
		default: // <, <=, >, >=
			// Only single valued numeric fields can be evaluated with these operators
			switch (evFieldDef.getType()) {
			case FLOAT: 
				// Any comparison involving NaN yields false.
				return compareFloats((Float)value, (Float)values.iterator().next(), operator);
			case LONG:
				return compareLongs((Long)value, (Long)values.iterator().next(), operator);
			case INT:
				return compareInts((Integer)value, (Integer)values.iterator().next(), operator);
			default:
				return false;
			}
		}
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Returns the live set, so changes to it alter what evaluate compares against.
	 */
	public Set<Object> getValues() {
		return values;
	}

	public void setValues(Set<Object> values) {
		this.values = values;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public EvFieldDef getEvFieldDef() {
		return evFieldDef;
	}

	public void setEvFieldDef(EvFieldDef evFieldDef) {
		this.evFieldDef = evFieldDef;
	}
}
