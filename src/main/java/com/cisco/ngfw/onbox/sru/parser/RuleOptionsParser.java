/*
 * Loads a Perl-style rule-options definition file on the first call to any getter, then strips its
 * validator and examples subroutine blocks and quotes its bare keys. It parses the result with
 * SRUObjectMapper and builds three PreProcessorList tables from each option's dependency,
 * proto_dependency and value_dependency preprocessor arrays, renaming some preprocessor names.
 * initialize is synchronized and rechecks its flag, so concurrent first callers parse the file
 * once.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RuleOptionsParser {

	private static Logger logger = LoggerFactory.getLogger(RuleOptionsParser.class);

	// pattern to be ignored
    private static final Pattern PERL_VAL_WITH_SUB_PATTERN = Pattern.compile("(validator|examples)\\s*=>\\s*sub");
    /**
     * Group 1 runs from a '{' or ',' to the last "=>" on the same line, since '.' does not cross
     * newlines. For example, ", proto =>" gives "proto" after trimming.
     */
    private static final Pattern KEY_DATA_PATTERN = Pattern.compile("[{,]\\s*(.*)\\s*=>");


    private static final String SINGLE_QUOTE_STR = "'";
    private static final String KEY_VAL_SEP_STR = ":";
    /**
     * Collapses two or three commas separated only by whitespace into one, as left where a
     * subroutine entry was cut out.
     */
    private static final String COMMA_COMMA_REGEX = ",\\s*(," + ")?\\s*,";
    /**
     * Drops a comma directly before '}', e.g. "1, }" becomes "1}".
     */
    private static final String TRAILING_COMMA_REGEX = ",\\s*}";
    private static final String COMMA_STR = ",";
    private static final String CLOSE_BRAC_STR = "}";

	@Value("${sruImporter.ruleOptionsFile}")
	public String ruleOptionsFile;
	
	@Autowired
	SRUObjectMapper sruObjectMapper;

	private PreProcessorList dependency;
	private PreProcessorList protoDependency;
	private PreProcessorList valueDependency;

	/**
	 * Renames preprocessor names from the file to those RuleParser checks, such as dcerpc2 to
	 * dce_rpc.
	 */
	private Map<String, String> preProcConversion;

	private boolean initialized = false;

	public PreProcessorList getDependency() {
		if (false == initialized) {
			initialize();
		}
		return dependency;
	}

	public PreProcessorList getProtoDependency() {
		if (false == initialized) {
			initialize();
		}
		return protoDependency;
	}

	public PreProcessorList getValueDependency() {
		if (false == initialized) {
			initialize();
		}
		return valueDependency;
	}

	/**
	 * The flag is set only after all three lists are built, so a thread that passed a getter's
	 * unsynchronized check re-tests it here and does not parse again.
	 */
	private synchronized void initialize() {
	    // check to see if the data got parsed by previous thread
		if(initialized) {
			return;
		}
		
		logger.info("Building Pre Processor dependency list");
		initializePreProcessorDependencyMaps(parseFile());
		initialized = true;
	}

	private JsonNode parseFile() {

		File file = new File(Utils.relocateFile(ruleOptionsFile));
		String fileContents = null;
		JsonNode jsonNode = null;

		try {
			
			fileContents = Files.toString(file, Charsets.UTF_8);

			logger.trace("fileContents: " + fileContents);

			String updatedFileContents = removePerlSubRoutines(fileContents);
			logger.trace("updatedFileContents: " + updatedFileContents);

			String json = convert2Json(updatedFileContents);
			logger.trace("json: " + json);

			jsonNode = sruObjectMapper.readTree(json);
			return jsonNode;

		} catch (IOException e) {
			logger.error("Perl object not found." + e);
			throw new ApplicationException("VAL.sruImportError");
		}

	}

	/**
	 * Each top-level field is an option name. Only the "preprocessor" arrays under its three
	 * dependency objects are read; for example, byte_test with dependency preprocessor ["dcerpc2"]
	 * yields byte_test -> [dce_rpc].
	 */
	private void initializePreProcessorDependencyMaps(JsonNode jsonNode) {

		this.dependency = new PreProcessorList();
		this.protoDependency = new PreProcessorList();
		this.valueDependency = new PreProcessorList();

		initializePreProcMapping();

		Iterator<Map.Entry<String, JsonNode>> elements = jsonNode.fields();

		while (elements.hasNext()) {
			Map.Entry<String, JsonNode> element = elements.next();
			String key = element.getKey();
			JsonNode value = element.getValue();
			JsonNode subChild = value.get("proto_dependency");
			if (null != subChild) {
				JsonNode preProcDep = subChild.get("preprocessor");
				if (null != preProcDep) {
					addPreProcessorDependency(protoDependency, key, preProcDep);
				}
			}

			subChild = value.get("dependency");
			if (null != subChild) {
				JsonNode preProcDep = subChild.get("preprocessor");
				if (null != preProcDep) {
					addPreProcessorDependency(dependency, key, preProcDep);
				}
			}

			subChild = value.get("value_dependency");
			if (null != subChild) {
				JsonNode preProcDep = subChild.get("preprocessor");
				if (null != preProcDep) {
					addPreProcessorDependency(valueDependency, key, preProcDep);
				}
			}
		}
	}

	private void initializePreProcMapping() {
		preProcConversion = new HashedMap();
		preProcConversion.put("stream5_tcp", "stream_tcp");
		preProcConversion.put("stream5_udp", "stream_udp");
		preProcConversion.put("dcerpc2", "dce_rpc");
	}

	private void addPreProcessorDependency(PreProcessorList preProcessorList, String key, JsonNode jsonNode) {
		Iterator<JsonNode> iterator = jsonNode.elements();
		while (iterator.hasNext()) {
			String value = iterator.next().asText();
			preProcessorList.addKey(key, preProcConversion.containsKey(value) ? preProcConversion.get(value) : value);
		}
	}

	
	/**
	 * For each "validator => sub" or "examples => sub", copies the text before it and resumes
	 * after the brace that closes the subroutine body. For example, "a => 1, validator => sub { if
	 * (x) { y } }, b => 2" becomes "a => 1, , b => 2", and the comma cleanup then makes it "a =>
	 * 1, b => 2".
	 */
	private String removePerlSubRoutines(String fileContents) {
		StringBuilder sb = new StringBuilder();

		Matcher m = PERL_VAL_WITH_SUB_PATTERN.matcher(fileContents);

		int copyStart = 0;
		int copyEnd = 0;
		int openIdx = -1;
		int closeIdx = -1;

		while (m.find()) {

			copyEnd = m.start();
			// The first search finds the body's opening brace and the second finds the next '{',
			// which is nested only if it comes before the next '}'.
			openIdx = fileContents.indexOf('{', copyEnd);
			openIdx = fileContents.indexOf('{', openIdx + 1);
			closeIdx = fileContents.indexOf('}', copyEnd);

			// While another '{' precedes the current '}', both indexes advance one occurrence,
			// pairing nested braces until closeIdx reaches the body's closing brace.
			while ((-1 != openIdx) && (openIdx < closeIdx)) {
				openIdx = fileContents.indexOf('{', openIdx + 1);
				closeIdx = fileContents.indexOf('}', closeIdx + 1);
			}

			sb.append(fileContents.substring(copyStart, copyEnd));
			copyStart = closeIdx + 1;
		}
		sb.append(fileContents.substring(copyStart));

		return sb.toString().replaceAll(COMMA_COMMA_REGEX, COMMA_STR).replaceAll(TRAILING_COMMA_REGEX, CLOSE_BRAC_STR);

	}

	/**
	 * Rewrites each bare key as a single-quoted key followed by ':', keeping the '{' or ',' before
	 * it and copying the rest unchanged. For example, "{ name => 'x', proto => 'tcp' }" becomes
	 * "{'name': 'x','proto': 'tcp' }".
	 */
	private String convert2Json(String fileContents) {

		StringBuilder sb = new StringBuilder();

		Matcher m = KEY_DATA_PATTERN.matcher(fileContents);

		int openIdx = -1;
		int closeIdx = -1;
		String replaceStr = "";

		// The first match is handled apart so that the text before it is copied; each later match
		// copies from the previous match's end.
		if (m.find()) {
			openIdx = m.start();
			closeIdx = m.end();

			if (0 != openIdx) {
				sb.append(fileContents.substring(0, openIdx));
			}

			replaceStr = new StringBuilder().append(fileContents.charAt(openIdx)).append(SINGLE_QUOTE_STR)
					.append(m.group(1).trim()).append(SINGLE_QUOTE_STR).append(KEY_VAL_SEP_STR).toString();

			sb.append(replaceStr);

		}

		while (m.find()) {
			openIdx = m.start();
			sb.append(fileContents.substring(closeIdx, openIdx));
			closeIdx = m.end();

			replaceStr = new StringBuilder().append(fileContents.charAt(openIdx)).append(SINGLE_QUOTE_STR)
					.append(m.group(1).trim()).append(SINGLE_QUOTE_STR).append(KEY_VAL_SEP_STR).toString();

			sb.append(replaceStr);
		}
		if (fileContents.length() != closeIdx) {
			sb.append(fileContents.substring(closeIdx, fileContents.length()));
		}

		return sb.toString();
	}
}
