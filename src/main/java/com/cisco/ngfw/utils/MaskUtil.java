package com.cisco.ngfw.utils;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility class to mask the passwords from appliances. All read configuration
 * related to the passwords should be masked/hid using utility. Patterns used to
 * match the hide the passwords are externalized through property file.
 */
public class MaskUtil {
	
	public static final Logger logger = LogUtil.getLogger(MaskUtil.class.getName());

	static HashMap criteriaPatternMap = new HashMap(15);
	static HashMap patternMap = new HashMap(15);

	private static String maskCriteriaPassword = "";
	private static String maskCriteriaKeys = "";
	private static String maskCriteriaUnknown = "";

	private static String maskPatternPassword = "";
	private static String maskPatternKeys = "";
	private static String maskPatternUnknown = "";

	private static String maskPasswordKeysPattern = "";
	private static String maskPasswordUnknownPattern = "";
	private static String maskKeysUnknownPattern = "";
	private static String maskAllPattern = "";

	private static Pattern passwordPattern;
	private static Pattern keysPattern;
	private static Pattern unknownPattern;
	private static Pattern passwordKeysPattern;
	private static Pattern passwordUnknownPattern;
	private static Pattern keysUnknwonPattern;
	private static Pattern allPattern;

	/**
	 * Static Intializer which read values from property file. Compiles patterns
	 * read from property file. Following patterns are read from property file
	 * and are matched using regular expressions to mask the passwords and keys.
	 */
	static {
		
		try {

			/**
			 * String match criteria - SSP
			 */
			maskCriteriaPassword = NgfwMgrPropUtil
					.getProperty("dev.mask.criteria.Password");
			maskCriteriaKeys = NgfwMgrPropUtil
					.getProperty("dev.mask.criteria.Keys");
			maskCriteriaUnknown = NgfwMgrPropUtil
					.getProperty("dev.mask.criteria.Unknown");

			/**
			 * Regular expression pattern match criteria
			 */
			maskPatternPassword = NgfwMgrPropUtil
					.getProperty("dev.mask.pattern.Password");
			maskPatternKeys = NgfwMgrPropUtil
					.getProperty("dev.mask.pattern.Keys");
			maskPatternUnknown = NgfwMgrPropUtil
					.getProperty("dev.mask.pattern.Unknown");

			/**
			 * Compound patterns. These are pattern match criteria when
			 * different patterns may appear in same configuration file.
			 */
			maskPasswordKeysPattern = appendPattern(maskPatternPassword,
					maskPatternKeys);
			maskPasswordUnknownPattern = appendPattern(maskPatternPassword,
					maskPatternUnknown);
			maskKeysUnknownPattern = appendPattern(maskPatternKeys,
					maskPatternUnknown);
			maskAllPattern = appendPattern(appendPattern(maskPatternPassword,
					maskPatternKeys), maskPatternUnknown);

			/**
			 * Cumulative HashMap which will be used to find the type of matches
			 * which are present in input string. Accordingly further pattern
			 * matches for complex patterns is applied.
			 * 
			 * These HashMap will be used to store the values
			 * 1. OR (|) separated string match criteria. Password,Keys,Unknown etc.
			 * 2. OR (|) separated number to detect types of matches
			 */
			criteriaPatternMap.put("1" + ":" + maskCriteriaPassword,
					maskPatternPassword);  		// Higher weight for password
			criteriaPatternMap.put("2" + ":" + maskCriteriaKeys,
					maskPatternKeys);  			// Lower weight for key strings
			criteriaPatternMap.put("4" + ":" + maskCriteriaUnknown,
					maskPatternUnknown);		// For Unknown String

			/**
			 * Intialize pattern variables
			 */
			passwordPattern = Pattern.compile(maskPatternPassword,
					Pattern.MULTILINE);
			keysPattern = Pattern.compile(maskPatternKeys, Pattern.MULTILINE);
			unknownPattern = Pattern.compile(maskPatternUnknown,
					Pattern.MULTILINE);

			passwordKeysPattern = Pattern.compile(maskPasswordKeysPattern,
					Pattern.MULTILINE);
			passwordUnknownPattern = Pattern.compile(maskPasswordUnknownPattern,
					Pattern.MULTILINE);
			keysUnknwonPattern = Pattern.compile(maskKeysUnknownPattern,
					Pattern.MULTILINE);

			allPattern = Pattern.compile(maskAllPattern.toString().trim(),
					Pattern.MULTILINE);

			/**
			 *  Initialize the cumulative Pattern map
			 */
			patternMap.put(1, passwordPattern);
			patternMap.put(2, keysPattern);
			patternMap.put(4, unknownPattern);
			patternMap.put(3, passwordKeysPattern);
			patternMap.put(5, passwordUnknownPattern);
			patternMap.put(6, keysUnknwonPattern);
			patternMap.put(7, allPattern);

		} catch (Throwable t) {
			logger.error("Error while obtaining patterns from configuration file ",t);
			maskPatternPassword = "";
			maskPatternKeys = "";
			maskPatternUnknown = "";
		}

	}

	/**
	 *
	 * Tries to match the configured criteria against the given string and
	 * hides the password part from the entire string.
	 *
	 * @param cmdwithPassword
	 *            String which may contain password or keys
	 * @return String, masked string with password replaced with pattern
	 */
	public static String getMaskedData(String cmdwithPassword) {

		String protectedPassword = "******";
		String resultCmdwithPassword = null;

		int patternNum = 0;
		int overallPatternNum = 0;

		// Null or blank input is returned exactly as given.
		if (null == cmdwithPassword || cmdwithPassword.trim().equals("")) {
			return cmdwithPassword;
		}

		/**
		 * Loop through each of the criteria and find the type of pattern which
		 * will be used to mask the input string. Single or Complex patterns
		 * which may contain multiple password in same configuration file.
		 */
		Iterator criteriaIterator = criteriaPatternMap.keySet().iterator();
		while (criteriaIterator.hasNext()) {
			String criteriasToBeMatched = (String) criteriaIterator.next();
			String criteriaStringToBeMatched = "";
			
			// critreiasToBeMatched = 1:Password|Pwd 2:Keys|Keys 4:Unknown|Unknown
			String[] patternArray = criteriasToBeMatched.split("\\:");
			patternNum = Integer.parseInt(patternArray[0].trim());
			StringTokenizer stkTokanizeCriteria = new StringTokenizer(patternArray[1], "|");
			
			while(stkTokanizeCriteria.hasMoreTokens()) {
				criteriaStringToBeMatched =  stkTokanizeCriteria.nextToken(); // Password then Pwd , Keys then Keys etc
				if (criteriaStringToBeMatched != "" 
						&& cmdwithPassword.indexOf(criteriaStringToBeMatched) != -1) {
					overallPatternNum = overallPatternNum | patternNum;
					break;
				}
			}
		}

		// overallPatternNum is 0 when no criteria matched. In that case, or when no pattern is
		// stored for the combination, the input is returned unchanged.
		Pattern patternToApply = (Pattern) patternMap.get(overallPatternNum);
		if (0 != overallPatternNum && patternToApply != null) {
			resultCmdwithPassword = getReplacedPattern(cmdwithPassword,patternToApply, protectedPassword);
		} else {
			resultCmdwithPassword = cmdwithPassword;
		}
		return resultCmdwithPassword;
	}

	/**
	 * 
	 * Generic function used to append the given patterns. Pattern for passwords
	 * and keys might appear in same configuration file
	 * 
	 * @param existingPattern
	 * @param newPattern
	 * @return
	 */
	private static String appendPattern(String existingPattern,
			String newPattern) {
		StringBuffer resultPattern = new StringBuffer();

		// A blank first pattern is dropped so the result does not begin with a stray '|'.
		if (null == existingPattern || existingPattern.trim().length() == 0) {
			resultPattern.append(newPattern);
		} else {
			resultPattern.append(existingPattern + "|" + newPattern);
		}
		return resultPattern.toString().trim();
	}

	/**
	 * Function to replace the password from given input string with given
	 * pattern
	 * 
	 * @param cmdwithPassword
	 * @param patternToApply
	 * @param protectedPassword
	 * @return
	 */
	private static String getReplacedPattern(String cmdwithPassword,
			Pattern patternToApply, String protectedPassword) {
		
		StringBuffer result = new StringBuffer();
		int startIndex = 0;
		int groupStart = 0;
		int groupEnd = 0;
		int diff = 0;

		/**
		 * Match input string with required pattern using regular expressions
		 * and replace the password portion from the input string with pattern
		 */
		Matcher m = patternToApply.matcher(cmdwithPassword);
		// Only capturing groups are replaced, so each configured pattern must put the secret
		// inside a group; for example, "password (\S+)" on "password abc x" gives "password ******
		// x".
		while (m.find()) {
			// startIndex carries the end of the last replaced group, so text between groups and
			// between matches is copied unchanged.
			for (int i = 1; i <= m.groupCount(); ++i) {
				String groupStr = m.group(i);
				if (groupStr != null) {
					groupStart = m.start(i);
					groupEnd = m.end(i);
					String beforePassword = cmdwithPassword
							.substring(startIndex, groupStart);
					startIndex = groupEnd;
					result.append(beforePassword + protectedPassword);
				}
			}
		}

		// groupEnd is the end of the last replaced group, or 0 when nothing matched, in which case
		// the whole input is appended.
		result.append(cmdwithPassword.substring(groupEnd));
		// The result is trimmed, so leading and trailing whitespace in the input is lost.
		return result.toString().trim();
	}

}
