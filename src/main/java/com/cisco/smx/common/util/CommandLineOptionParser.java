package com.cisco.smx.common.util;

import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * Parses command line options from an args array of strings. The options can be checked against a list of valid
 * options.
 * 
 * Example of valid options
 * 
 * 	1. --b=<bs> : long-form argument with param
 * 	2. -b 
 * 	3. --logfileprefix=<prefix>
 * 
 */
public class CommandLineOptionParser {

	/**
	 * This exception is thrown when an argument is found to be invalid.
	 */
	public static class InvalidOption extends Exception {
		public InvalidOption(String args) {
			super(args);
		}
	}

	/**
	 * Parses the arguments specified during invocation.
	 * @param args
	 * @return a Properties object that contains the options specified followed by their respective values.
	 * @throws InvalidOption
	 */
	public static Properties parseArgs(final String[] args) throws InvalidOption {

		Properties options = new Properties();

		String currentarg = null;
		String origArg = null;
		String key = null;
		String value = null;
		int dashcount = 0;
		boolean expectValue = false;
		// State across args: after a bare word is read as a key, expectValue stays true until the
		// next bare word supplies its value.
		for (String arg : args) {
			currentarg = arg;
			if (currentarg == null || currentarg.length() <= 0) {
				continue;
			}
			currentarg = currentarg.trim();
			origArg = currentarg;
			/*
			 * ----------------------------------------------------------------
			 * Count the -'s preceeding the option Case 1: --key=value -> Count 2
			 * Case 2: --key -> Count 2
			 * Case 3: key -> Count 0
			 * ----------------------------------------------------------------
			 */
			dashcount = countDash(currentarg);
			
			// Three or more leading dashes are never valid.
			if (dashcount > 2) {
				throw new InvalidOption("Invalid option: " + origArg);
			}			
			else if (dashcount == 0 && (expectValue == false)) {
				// case where the argument does not contain keyvalue and is not
				// what was expected as per the preceeding arg
				throw new InvalidOption("Invalid arg: " + origArg + " expected arg preceeded with - or --");
			}
			
			/*
			 * ---------------------------------------------------------------
			 * At this point, dashes have been either verified (starts with
			 * single or double dash) or the argument is expected NOT to start
			 * with dashes. Next we remove the dashes.
			 * ---------------------------------------------------------------
			 */
			currentarg = consumeDash(currentarg);
			
			// Only "--key=value" may contain "="; the value is split at the first "=", so
			// "--a=b=c" gives key "a", value "b=c".
			if (currentarg.indexOf("=") != -1) {

				if (dashcount != 2) {
					throw new InvalidOption("Invalid option: " + origArg + " correct format is --option=value");
				}

				if (expectValue) {
					throw new InvalidOption("key=value parsed while expecting value to be passed: " + origArg);
				}
				/*
				 * ---------------------------------------------------------------
				 * The argument of the form --key=value. Simply parse as is.
				 * ---------------------------------------------------------------
				 */
				int index = currentarg.indexOf("=");
				key = currentarg.substring(0, index);
				value = currentarg.substring(index + 1);
				options.put(key, value);
			} else if (dashcount == 1) {
				/*
				 * ---------------------------------------------------------------
				 * Only example type for this option: -b (ie: a single dash preceding the option)
				 * ---------------------------------------------------------------
				 */
				if (expectValue) {
					throw new InvalidOption("Expecting value but received standalone arg");
				}
				// A single-dash flag is stored with an empty value, e.g. "-b" gives key "b" -> "".
				key = currentarg;
				options.put(key, "");
			} else if (dashcount == 2) {
				/*
				 * ---------------------------------------------------------------
				 * If -- prefixed, then must be in the form --option=value and
				 * will not match a prev expected value. So if comes here,
				 * something is wrong.
				 * ---------------------------------------------------------------
				 */
				throw new InvalidOption("-- prefixed options must be in the format --option=value");
			} else {
				/*
				 * ---------------------------------------------------------------
				 * Couple of cases: Case 1: expectValue == false. The argument
				 * becomes the key awaiting its value. Case 2: expectValue ==
				 * true. Then add the option and its value.
				 * ---------------------------------------------------------------
				 */
				if (expectValue == false) {
					// A bare word with no pending key becomes a key, so "name value" pairs are
					// also accepted. A trailing key with no value is dropped silently.
					key = currentarg;
					expectValue = true;
				} else {
					value = currentarg;
					options.put(key, value);
					key = null;
					value = null;
					expectValue = false;
				}
			}
		}
		return options;
	}

	/**
	 * Checks that every parsed option is one of the valid options.
	 * @param options
	 * @param validOptions
	 * @throws InvalidOption
	 */
	public static void validateOptions(Properties options, Vector<String> validOptions) throws InvalidOption {
		// Comparison is exact and case-sensitive against the keys with dashes removed.
		Set<Object> keyset = options.keySet();
		for (Object opt : keyset) {
			if (!validOptions.contains(opt)) {
				throw new InvalidOption("Invalid Option: " + opt);
			}
		}
	}
	
	/**
	 * @return the number of leading dashes.
	 */
	private static int countDash(String currentarg) {
		int dashcount = 0;
		// Counts only leading dashes; "a-b" returns 0.
		for (int i = 0; i < currentarg.length() && currentarg.charAt(i) == '-'; i++, dashcount++) {
		}
		return dashcount;
	}
	
	/**
	 * @return the argument with its leading dashes removed.
	 */
	private static String consumeDash(String currentarg) {
		while (currentarg.startsWith("-")) {
			currentarg = currentarg.substring(1);
		}
		return currentarg;
	}
}
