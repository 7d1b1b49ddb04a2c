/*
 * Turns one condition item, a map from key to string lists, into a FieldConstraint for event
 * queries. The constructor resolves the field definition from the catalog and records include or
 * exclude plus an optional operator. It packs the values into one comma-joined string, escaping
 * commas inside values as "%2C". reverseTranslateCondition can later replace both the values and
 * the field with a real field's, which changes what buildConstraint produces. buildConstraint
 * picks a string, numeric or IP builder from the constraint type, and each builder re-splits the
 * packed values.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.catalog.EvFieldsIntMapper;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import model.Model;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstraintDescriptor
{
	private static Logger logger = LoggerFactory.getLogger(ConstraintDescriptor.class);
	/**
	 * Values joined by CONDITION_VALUE_DELIMITER, with embedded delimiters escaped; fields known
	 * to the int mapper hold integer codes instead of the raw strings.
	 */
	public String _values;
	/**
	 * Stays INCLUDE unless the include value is "false", compared trimmed and ignoring case.
	 */
	public FieldConstraint.Inclusion _included = FieldConstraint.Inclusion.INCLUDE;
	public EvFieldDef _fieldDef;
	/**
	 * Null when the item has no field_type entry; the field's own indexer then decides the
	 * constraint type.
	 */
	public FieldOperator _operator;
	// The CONDITION_VALUE_DELIMITER is used to join multiple condition
	// values into a string separated by the CONDITION_VALUE_DELIMITER.
	// Because the values can contain the CONDITION_VALUE_DELIMITER,
	// DELIMITER_ESCAPE is used to escape an instance where a
	// CONDITION_VALUE_DELIMITER is part of the value.
	private static final String CONDITION_VALUE_DELIMITER = ",";
	private static final String DELIMITER_ESCAPE = "%2C";

	/**
	 * Keys read from the condition item map; "include" and "field_type" are read as literals in
	 * the constructor.
	 */
	protected final static String CONDITION_FIELD_NAME_KEY = "name";
	protected final static String CONDITION_FIELD_VALUE_KEY = "value";

	public ConstraintDescriptor(Map<String, List<String>> constraintMap)
	{
		// Only the first element of each list is used. A null or blank include value, or "true",
		// gives INCLUDE; "false" gives EXCLUDE; any other text keeps the default.
		String include = constraintMap.get("include").get(0);
		if (include == null || include.trim().equals("") || include.trim().equalsIgnoreCase("true"))
		{
			_included = FieldConstraint.Inclusion.INCLUDE;
		}
		else if (include.trim().equalsIgnoreCase("false"))
		{
			_included = FieldConstraint.Inclusion.EXCLUDE;
		}

		String fieldName = constraintMap.get(CONDITION_FIELD_NAME_KEY).get(0);
		try
		{
			// Any failure in the catalog lookup becomes InvalidConstraintException naming the
			// field.
			_fieldDef = getFieldDef(fieldName);
		}
		catch (Exception ex)
		{
			throw new InvalidConstraintException("No field " + fieldName + " in catalog");
		}

		_values = "";
		List<String> valueList = constraintMap.get(CONDITION_FIELD_VALUE_KEY);
		setValues(valueList);
		// setValues leaves a delimiter after every value, so the last one is cut off: ["a","b,c"]
		// becomes "a,b%2Cc," and then "a,b%2Cc". With an empty list there is no comma, lastIndexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException.
		_values = _values.substring(0, _values.lastIndexOf(','));
		if (constraintMap.get("field_type") != null)
		{
			// The operator comes from the first field_type value; it later decides the constraint
			// type and, for report queries, the stored id.
			_operator = FieldOperatorFactory.getOperator(constraintMap.get("field_type").get(0));
		}
	}

	/**
	 * Appends each value plus a trailing delimiter to _values. For fields the int mapper knows,
	 * each value is replaced by its mapped integer. For other fields, commas inside a value become
	 * DELIMITER_ESCAPE so that later splitting keeps the value whole.
	 */
	private void setValues(List<String> valueList)
	{
		if (EvFieldsIntMapper.isMappedField(_fieldDef.getId()))
		{
			for (String value : valueList)
			{

				Integer mappedInt = EvFieldsIntMapper.mapStringToInt(_fieldDef.getId(), value);
				// field 20 falls back to the protocol enum names
				if ((mappedInt == null) && (_fieldDef.getId() == EvFieldCatalogConsts.Flow_Protocol))
				{
					// Lookup by enum value name is exact, so the value is upper-cased before
					// searching the protocol descriptor.
					mappedInt = Model.Connection.Protocol.getDescriptor().findValueByName(value.toUpperCase()).getNumber();
				}
				// Integer text never contains a comma, so mapped values are appended without
				// escaping.
				_values += mappedInt + CONDITION_VALUE_DELIMITER;
			}
		}
		else
		{
			for (String value : valueList)
			{
				String escValue = value.replace(CONDITION_VALUE_DELIMITER, DELIMITER_ESCAPE);
				_values += escValue + CONDITION_VALUE_DELIMITER;
			}
		}
	}

	/**
	 * Looks the definition up by name in the shared catalog instance; any exception passes to the
	 * caller, which either converts it or logs it.
	 */
	private EvFieldDef getFieldDef(String fieldName) throws Exception
	{
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		EvFieldDef fieldDef = catalog.getEvFieldDefByName(fieldName);
		return fieldDef;
	}

	/**
	 * Decides how buildConstraint parses the values. With no operator, or with a KEY or
	 * catalog-field result, the field indexer's type is used. SUM, AVG, MIN, MAX, REPORT_ID and
	 * COUNT results are always compared as LONG, whatever the field's own type. Any other result
	 * type throws InvalidConstraintException.
	 */
	public EvFieldIndexer.ConstraintType getConstraintType()
	{
		if (_operator == null)
		{
			return _fieldDef.getIndexer().getConstraintType();
		}
		switch (_operator.resultFieldType())
		{
		case KEY:
		case EVENT_CATALOG_FIELD:
			return _fieldDef.getIndexer().getConstraintType();

		case SUM:
		case AVG:
		case MIN:
		case MAX:
		case REPORT_ID:
		case COUNT:
			return EvFieldIndexer.ConstraintType.LONG;
		default:
			throw new InvalidConstraintException("Invalid operator type " + _operator);
		}
	}

	/**
	 * Returns the catalog field id, or for report queries the id converted by the operator's
	 * result type; report queries therefore need _operator to be set, otherwise a
	 * NullPointerException follows.
	 */
	public long getStoredId(boolean isReportQuery)
	{
		int id = _fieldDef.getId();
		if (isReportQuery)
			return _operator.resultFieldType().convertIdToStoredId(id);
		return id;
	}

	/**
	 * Returns the virtual field type for the current field, or null when the populator's catalog
	 * does not list the field as virtual. With no populator component it throws
	 * InvalidConstraintException, which reverseTranslateCondition's generic catch logs before
	 * returning false.
	 */
	private EventVirtualFieldType getVirtualFieldType()
	{
		EvEventSystem eventSystem = EvEventSystem.getInstance();
		VirtualFieldPopulator virtualFldPopulator = (VirtualFieldPopulator) eventSystem.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
		if (virtualFldPopulator == null)
		{
			throw new InvalidConstraintException("No virtual field populator");
		}
		if (!virtualFldPopulator.getCatalog().isVirtualField(_fieldDef.getName()))
		{
			return null;
		}

		XMLEventTypeCatalog typeCatalog = virtualFldPopulator.getCatalog();
		return typeCatalog.getVirtualFieldType(_fieldDef.getName());
	}

	/**
	 * Splits the string representing the values of this condition into a set of Strings.
	 * 
	 * @return a set of strings, each of which represents a condition value.
	 */
	protected Set<String> splitConditionValues()
	{
		// The string is split before unescaping, so commas restored from "%2C" stay inside their
		// value. String.split drops trailing empty strings, and the set removes duplicates and
		// order: "a,b%2Cc,a" gives {"a","b,c"}.
		String[] valueArray = _values.split(CONDITION_VALUE_DELIMITER);

		// replace the escaped delimiters in each value
		for (int i = 0; i < valueArray.length; i++)
		{
			valueArray[i] = valueArray[i].replace(DELIMITER_ESCAPE, CONDITION_VALUE_DELIMITER);
		}
		Set<String> valueSet = new HashSet<String>(Arrays.asList(valueArray));
		return valueSet;
	}

	/**
	 * Joins a collection of Strings into a single String where the string values
	 * are separated by a CONDITION_VALUE_DELIMITER and values with delimiters
	 * are escaped using DELIMITER_ESCAPE.
	 * 
	 * @param values
	 *            the individual condition values
	 * 
	 * @return a String containing the condition values separated by CONDITION_VALUE_DELIMITER.
	 */
	protected String joinConditionValues(Collection<String> values)
	{
		String valueString = "";
		for (String value : values)
		{
			String escValue = value.replace(CONDITION_VALUE_DELIMITER, DELIMITER_ESCAPE);
			// The first value goes in without a leading delimiter, so ["x","y,z"] gives "x,y%2Cz".
			if (StringUtils.isBlank(valueString))
			{
				valueString = escValue;
			}
			else
			{
				valueString += CONDITION_VALUE_DELIMITER + escValue;
			}
		}
		return valueString;
	}

	/**
	 * This routine tries to reverse translate the condition value. It does the following
	 * - look at a data structure to see if information about how to reverse translate the value of this condition
	 * exists. If this information exists convert the value of the condition to that representation.
	 * 
	 * @return true if the condition was reverse translated, false otherwise
	 */
	public boolean reverseTranslateCondition()
	{
		try
		{
			// only conditions without an operator or with a key operator are translated
			if ((_operator != null) && (_operator.resultFieldType() != QueryField.Type.KEY))
			{
				return false;
			}
			// 1. Does this condition need to be reverse translated
			EventVirtualFieldType vfType = getVirtualFieldType();
			// this field is not a virtual field and cannot be reverse translated
			if (vfType == null)
			{
				return false;
			}
			ReverseFieldTranslator reverseTrans = vfType.getReverseTranslator();
			if (reverseTrans == null)
			{
				return false;
			}

			// 2. split the _value field into a set of strings separated by the delimiter,
			// unescaping escaped delimiters.
			ReverseFieldTranslationResult result = reverseTrans.reverseTranslate(vfType, splitConditionValues());

			if (result.getReverseTranslatedValues() == null)
			{
				return false;
			}

			// 3. Remember that _values is actually a String that represents
			// the List of condition values for this condition
			// joined by the delimiter.
			_values = joinConditionValues(result.getReverseTranslatedValues());
			// A blank result is only logged; the field is still switched and the method still
			// returns true.
			if (StringUtils.isBlank(_values))
			{
				logger.warn("{}: Reverse translation is not found for field:{}", getClass().getName(), result.getFieldName());
			}
			// 4. Change the field name to the new real field
			_fieldDef = getFieldDef(result.getFieldName());
			return true;
		}
		catch (ReverseTransalationNotSupportedException e)
		{
			logger.info("{}: Reverse translation is not enabled for field: {}", getClass().getName(), _fieldDef.getName());
		}
		catch (Exception ex)
		{
			// Any other failure, including a missing virtual field populator, is logged and yields
			// false.
			logger.error("Exception:" + ex.getMessage());
		}
		return false;
	}

	public String toString()
	{
		// Copes with a null field or operator; the output looks like "Constraint Descriptor:
		// [name|op included INCLUDE] : a,b".
		String fieldName = _fieldDef == null ? "noField" : _fieldDef.getName();
		String opName = _operator == null ? "" : "|" + _operator.getName();
		return "Constraint Descriptor: [" + fieldName + opName + " included " + _included + "] : " + _values;
	}

	/**
	 * Dispatches on getConstraintType to one of three builders, each of which re-parses _values.
	 * UUID fields are treated as strings. Unsupported types are logged and give null, which
	 * ConstraintHelper.getFilter skips with a warning. getConstraintType itself may throw for an
	 * unknown operator result type.
	 */
	public FieldConstraint buildConstraint(boolean isReportQuery)
	{
		FieldConstraint fc;
		long storedId = getStoredId(isReportQuery);
		switch (getConstraintType())
		{
		case UUID:
		case STRING:
			fc = buildStringConstraint(storedId);
			break;
		case BYTE:
		case INT:
		case LONG:
		case FLOAT:
		case SHIFTABLE_LONG:
			fc = buildNumericConstraint(storedId);
			break;
		case IP_ADDRESS:
			fc = buildIpAddressConstraint(storedId);
			break;
		default:
			logger.info("wrong field type in condition " + getConstraintType());
			return null;
		}
		return fc;
	}

	private FieldConstraint buildStringConstraint(long id)
	{
		if (_values == null)
		{
			throw new InvalidConstraintValueException(id, _values);
		}
		// Tokens are split on the raw delimiter and unescaped afterwards, so "b%2Cc" becomes the
		// single value "b,c". StringTokenizer skips empty tokens, so "a,,b" yields two values.
		StringTokenizer st = new StringTokenizer(_values, CONDITION_VALUE_DELIMITER);

		ArrayList<String> values = new ArrayList<String>();
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			values.add(token.replace(DELIMITER_ESCAPE, CONDITION_VALUE_DELIMITER));
		}
		String[] vArray = new String[values.size()];
		values.toArray(vArray);

		return new StringConstraint(id, _included, vArray);
	}

	private FieldConstraint buildIpAddressConstraint(long id)
	{

		// Escapes are undone before tokenizing, so here an escaped comma separates tokens, unlike
		// in the string builder.
		String unescapedValues = _values.replace(DELIMITER_ESCAPE, CONDITION_VALUE_DELIMITER);
		StringTokenizer st = new StringTokenizer(unescapedValues, CONDITION_VALUE_DELIMITER);

		ArrayList<IpRange> values = new ArrayList<IpRange>();
		try
		{
			while (st.hasMoreTokens())
			{

				String token = st.nextToken();
				token = token.trim();

				if (token.startsWith(FieldConstraint.Operator.LT.getOperator()) || token.startsWith(FieldConstraint.Operator.LTE.getOperator()))
				{
					IpRange range = null;
					if (token.startsWith(FieldConstraint.Operator.LTE.getOperator()))
					{
						// getByName takes address literals or host names; a name that cannot be
						// resolved raises UnknownHostException.
						InetAddress high = InetAddress.getByName(token.replace(FieldConstraint.Operator.LTE.getOperator(), ""));
						range = IpRange.allocateRange(high, FieldConstraint.Operator.LTE);
					}
					else
					{
						InetAddress high = InetAddress.getByName(token.replace(FieldConstraint.Operator.LT.getOperator(), ""));
						range = IpRange.allocateRange(high, FieldConstraint.Operator.LT);
					}
					values.add(range);

				}

				else if (token.startsWith(FieldConstraint.Operator.GT.getOperator()) || token.startsWith(FieldConstraint.Operator.GTE.getOperator()))
				{

					IpRange range = null;
					if (token.startsWith(FieldConstraint.Operator.GTE.getOperator()))
					{
						InetAddress low = InetAddress.getByName(token.replace(FieldConstraint.Operator.GTE.getOperator(), ""));
						range = IpRange.allocateRange(low, FieldConstraint.Operator.GTE);
					}
					else
					{
						InetAddress low = InetAddress.getByName(token.replace(FieldConstraint.Operator.GT.getOperator(), ""));
						range = IpRange.allocateRange(low, FieldConstraint.Operator.GT);
					}

					values.add(range);
				}
				else
				{
					StringTokenizer rangeToken = new StringTokenizer(token, "-");
					String lVal = rangeToken.nextToken();
					InetAddress lValue = InetAddress.getByName(lVal);
					InetAddress hValue = lValue;
					if (rangeToken.hasMoreTokens())
					{
						String hVal = rangeToken.nextToken();
						hValue = InetAddress.getByName(hVal);
					}
					values.add(IpRange.allocateRange(lValue, hValue));
				}
			}// end while
		}
		catch (UnknownHostException e)
		{
			// Resolution failures become InvalidConstraintValueException carrying the field id and
			// the host message.
			String hostMessage = "Invalid Host " + e.getMessage();
			throw new InvalidConstraintValueException(id, hostMessage);
		}
		IpRange[] vArray = new IpRange[values.size()];
		values.toArray(vArray);
		return new IpAddressConstraint(id, _included, vArray);
	}

	/**
	 * Parses each comma-separated token into a NumericRange. A "<", "<=", ">" or ">=" prefix makes
	 * an open-ended range, "low-high" makes a closed range, and a bare number makes a single-value
	 * range.
	 */
	private FieldConstraint buildNumericConstraint(long id)
	{
		ArrayList<NumericRange> numericValues = new ArrayList<NumericRange>();
		if (_values == null)
		{
			throw new InvalidConstraintValueException(id, _values);
		}
		String unescapedValues = _values.replace(DELIMITER_ESCAPE, CONDITION_VALUE_DELIMITER);

		StringTokenizer st = new StringTokenizer(unescapedValues, CONDITION_VALUE_DELIMITER);

		// Operator and range bounds are parsed through the field's type, so the Number class
		// returned depends on that type.
		EvFieldDef.EvFieldType evType = _fieldDef.getType();
		while (st.hasMoreTokens())
		{

			String token = st.nextToken();
			token = token.trim();

			if (token.startsWith(FieldConstraint.Operator.LT.getOperator()) || token.startsWith(FieldConstraint.Operator.LTE.getOperator()))
			{
				// "<=" is checked before "<" because "<" is its prefix; replace removes every
				// occurrence of the operator text, not only the leading one.
				if (token.startsWith(FieldConstraint.Operator.LTE.getOperator()))
				{
					Number hvalue = (Number) evType.getInstance(_fieldDef.getId(), token.replace(FieldConstraint.Operator.LTE.getOperator(), "")).getValue();
					numericValues.add(NumericRange.allocateRange(hvalue, FieldConstraint.Operator.LTE));
				}
				else
				{
					Number hValue = (Number) evType.getInstance(_fieldDef.getId(), token.replace(FieldConstraint.Operator.LT.getOperator(), "")).getValue();
					numericValues.add(NumericRange.allocateRange(hValue, FieldConstraint.Operator.LT));
				}
			}

			else if (token.startsWith(FieldConstraint.Operator.GT.getOperator()) || token.startsWith(FieldConstraint.Operator.GTE.getOperator()))
			{
				if (token.startsWith(FieldConstraint.Operator.GTE.getOperator()))
				{
					Number lowValue = (Number) evType.getInstance(_fieldDef.getId(), token.replace(FieldConstraint.Operator.GTE.getOperator(), "")).getValue();
					numericValues.add(NumericRange.allocateRange(lowValue, FieldConstraint.Operator.GTE));

				}
				else
				{
					Number lowValue = (Number) evType.getInstance(_fieldDef.getId(), token.replace(FieldConstraint.Operator.GT.getOperator(), "")).getValue();
					numericValues.add(NumericRange.allocateRange(lowValue, FieldConstraint.Operator.GT));

				}
			}
			else
			{
				// RNG is "-", so "10-20" splits into bounds 10 and 20. A leading minus is dropped
				// by the tokenizer, so "-5" yields the single token "5" and falls to the else
				// branch.
				StringTokenizer rangeToken = new StringTokenizer(token, FieldConstraint.Operator.RNG.getOperator());
				String lVal = rangeToken.nextToken();
				if (rangeToken.hasMoreTokens())
				{
					String hVal = rangeToken.nextToken();
					@SuppressWarnings("cast")
					Number lValue = (Number) evType.getInstance(_fieldDef.getId(), lVal).getValue();
					Number hValue = lValue;
					hValue = (Number) evType.getInstance(_fieldDef.getId(), hVal).getValue();
					numericValues.add(NumericRange.allocateRange(lValue, hValue));
				}
				else
				{
					// The whole token is parsed here, not through the field type. "-5" therefore
					// gives -5, while "2.5" throws NumberFormatException.
					numericValues.add(NumericRange.allocateRange(Long.valueOf(Long.parseLong(token))));
				}
			}
		} // end while

		NumericRange[] vArray = new NumericRange[numericValues.size()];
		numericValues.toArray(vArray);

		return new NumericConstraint(id, _included, vArray);
	}

}
