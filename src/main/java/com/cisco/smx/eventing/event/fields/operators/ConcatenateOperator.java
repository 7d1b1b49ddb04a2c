/*
 * Builds one string from named field arguments and assigns it to the result field. The string
 * arguments are directives, each optionally quoted: "format:" lists field names joined by colons,
 * "prefix:" and "suffix:" wrap the output, and "separator:" gives the joining character. operate
 * reads the directives through the helper methods, then walks the format names in order and
 * appends each matching field's display string.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.event.fields.AssignableField;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConcatenateOperator extends FieldOperator {

	/**
	 * Used when no "separator:" directive is given.
	 */
	char _DEFAULT_SEPARATOR = ':';

	public static class ConcatenateException extends RuntimeException {
		public ConcatenateException(String msg) {
			super(msg);
		}

		public ConcatenateException(String msg, Exception e) {
			super(msg, e);
		}
	}

	@Override
	public String getName() {
		return "concatenate";
	}

	/*
	 * return the input string without surrounding quotes
	 */
	private String unquote(String str) {
		// Strips one pair of matching quotes at the two ends, so 'a:b' becomes a:b.
		str = str.trim();
		if (str.startsWith("\"") && str.endsWith("\"") || str.startsWith("'")
				&& str.endsWith("'"))
			return str.substring(1, str.length() - 1);
		else
			return str;
	}

	/*
	 * look for suffix string which starts with identifier string
	 */
	private String getSuffixString(String identifier, String str) {

		// Returns null, not an empty string, when str lacks the identifier, so callers can tell an
		// absent directive from an empty one.
		if (str.startsWith(identifier))
			return str.substring(identifier.length(), str.length());
		return null;
	}

	private char getSeparator(List<String> values) {
		for (String str : values) {
			str = unquote(str);
			if (str.startsWith("separator:")) {
				// The separator is the directive's last character: "separator:-" gives '-', and
				// "separator:ab" gives 'b'.
				return (str.charAt(str.length() - 1));
			}
		}
		return _DEFAULT_SEPARATOR;
	}

	private String getPrefix(List<String> values) {

		// The first prefix directive in the list wins, and later ones are ignored.
		for (String str : values) {
			str = unquote(str);
			String prefix = getSuffixString("prefix:", str);
			if (prefix != null) {
				return prefix;
			}
		}
		return "";
	}

	private String getSuffix(List<String> values) {

		for (String str : values) {
			str = unquote(str);
			String suffix = getSuffixString("suffix:", str);
			if (suffix != null)
				return suffix;
		}
		return "";
	}

	/*
	 * from a format path specified in the conf, get the list of field names
	 */
	private List<String> getFieldNamesFromList(List<String> values) {

		// Only the first format directive counts. A null return makes operate throw an invalid
		// format error.
		for (String s : values) {
			s = unquote(s);
			String formatStr = getSuffixString("format:", s);
			if (formatStr != null) {
				return getFieldNamesFromString(formatStr);
			}
		}
		return null;
	}

	private List<String> getFieldNamesFromString(String formatString) {
		List<String> fields = new ArrayList<String>();
		formatString = unquote(formatString);
		// StringTokenizer skips empty tokens, so "a::b" yields a and b.
		StringTokenizer st = new StringTokenizer(formatString, ":");
		while (st.hasMoreElements()) {
			fields.add(st.nextToken());
		}
		return fields;
	}

	@Override
	public void operate(QueryField result, List<QueryField> fieldArgs,
			List<String> values) {

		if (values == null || values.size() == 0) {
			throw new ConcatenateException("No arguments");
		}

		if (fieldArgs == null || fieldArgs.size() == 0) {
			throw new ConcatenateException(
					"ConcatenateOperator: Missing field arguments");
		}

		List<String> fieldNames = getFieldNamesFromList(values);

		if (fieldNames == null || fieldNames.size() == 0) {
			throw new ConcatenateException("Invalid format arguments " + values);
		}

		String valueString = getPrefix(values);
		boolean firstValue = true;

		char separator = getSeparator(values);

		// Output follows the format order, not the fieldArgs order. Names with no matching field
		// are skipped without adding a separator. For example, format:host:port with separator '/'
		// and prefix "[" gives "[" + host + "/" + port, followed by the suffix.
		for (String fieldName : fieldNames) {
			for (QueryField field : fieldArgs) {
				if (field.getFieldName().equals(fieldName)) {
					/* look for the field in the field list */
					if (!firstValue) {
						valueString = valueString + separator;
					}
					valueString = valueString + field.getDisplayString();
					firstValue = false;
					// Only the first field with a matching name is used for each format name.
					break;
				}
			}
		}

		valueString = valueString + getSuffix(values);

		AssignableField aField = (AssignableField) result;
		AssignableValue value = new AssignableValue(valueString);
		aField.assignValue(value);
	}

	@Override
	public QueryField.Type resultFieldType() {
		return QueryField.Type.EVENT_CATALOG_FIELD;
	}

	@Override
	public boolean requireAllFields(List<String> values) {
		// Returning false lets concatenation run when some fields are absent; the loop above
		// tolerates this by skipping unmatched names.
		return false;
	}

}
