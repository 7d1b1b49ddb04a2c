package com.cisco.smx.eventing.event.fields.constraint;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool for creating filters from a JSON-based Condition
 *
 */
public class ConstraintHelper
{
	private static Logger logger = LoggerFactory.getLogger(ConstraintHelper.class);
	private static final String LGR = ConstraintHelper.class.getName();
	private static Set<String> noReverseTranslationFields = null;
	static
	{
		noReverseTranslationFields = new HashSet<String>();
		// Comma-separated field names are read once at class load; later property changes are
		// ignored.
		if (System.getProperty("NO_REVERSE_TRANSLATION_EVENT_FIELDS") != null)
		{
			String fieldsProperty = System.getProperty("NO_REVERSE_TRANSLATION_EVENT_FIELDS");
			String[] fields = fieldsProperty.split(",");
			for (String f : fields)
			{
				noReverseTranslationFields.add(f);
			}
		}

	}
	/**
	 * a helper class created from the data that came in from the UI as part of a condition
	 * this is not the full Condition as we have no use for the path element.
	 * field_type is pulled from subelement "field-type" and not part of Condition
	 *
	 */
	public static class Condition
	{
		public String op;
		public List<Map<String, List<String>>> items;

	}

	/**
	 * Builds the field constraints for a JSON condition. The items are combined
	 * with AND when op is "ALL", otherwise with OR.
	 */
	public static FieldConstraints getFilter(String condition, boolean isReportQuery)
	{
		logger.debug("{}: Processing query with condition ...\n{}", LGR, condition);
		ArrayList<FieldConstraint> ret = new ArrayList<FieldConstraint>();
		boolean isAnd = false;
		if ((condition != null) && (condition.length() > 0))
		{
			Gson gson = new Gson();
			Condition jsonObjs = gson.fromJson(condition, Condition.class);
			// A condition without items throws NullPointerException; one bad item aborts the whole
			// filter.
			for (Map<String, List<String>> jsonObj : jsonObjs.items)
			{
				FieldConstraint fc = null;
				ConstraintDescriptor csDesc = new ConstraintDescriptor(jsonObj);
				logger.debug("{}: Initial Constraint {}", LGR, csDesc);
				fc = csDesc.buildConstraint(isReportQuery);
				if (fc != null)
					ret.add(fc);
				else
					logger.warn("Invalid field constraint, NOT INCLUDING IN QUERY " + jsonObjs);
			}
			// Any op other than ALL, including a missing one, combines constraints with OR; a null
			// or empty condition yields no constraints.
			if ((jsonObjs.op != null) && jsonObjs.op.equalsIgnoreCase("ALL"))
				isAnd = true;
		}
		return new FieldConstraints(ret, isAnd);
	}

}
