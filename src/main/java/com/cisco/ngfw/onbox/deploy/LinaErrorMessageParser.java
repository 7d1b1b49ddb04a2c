package com.cisco.ngfw.onbox.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinaErrorMessageParser
{
 
    private final static Logger logger = LoggerFactory.getLogger(LinaErrorMessageParser.class);

    /**
     * Send by lina when execution of delta CLI fails
     */
    protected static final String LINA_DEPLOY_ERROR_MSG = "Deployment Failed look at the log";

    private static final String ERROR = "error";

        
    // regex that matches the entry element of Lina error message
    // Example: <error-info type='error' id='1'>error:
    //                object group  object-group-name test-test already exists.</error-info>
    //
    // Group 1 is the opening <error-info ...> tag with its attributes followed by the text body;
    // group 2 is the text body only, which ends at the closing </error-info> tag.
    private static final Pattern MATCH_ENTRY_PATTERN = Pattern.compile(
        "(<error-info\\s+[^>]+>([^<]+))</error-info>");
    
    // regex that matches the id attribute in the error-info element
    private static final Pattern MATCH_ID_PATTERN = Pattern.compile("\\s+id\\s*=\\s*([^\\s]+)");
    
    // regex that matches the type attribute in the error-info element
    private static final Pattern MATCH_TYPE_PATTERN = Pattern.compile("\\s+type\\s*=\\s*([^\\s]+)");

    // regex that finds "error:" in a CLI error message after converting it to lowercase
    private static final Pattern  ERROR_COLON_PATTERN = Pattern.compile("error\\s*:");
    
	/**
	 * Parse errors from Lina, composing different error messages from Lina into a single
	 * one, in the ngfwMessages.properties format for the UI to display
	 *
	 * @param errorXml the error xml from Lina, which may contain multiple error messages 
     * @return composed error message to be sent to UI
	 */
	public static String parseLinaErrorMessage(String errorXml) {
		logger.info("Raw error message from Lina: {}", errorXml); 
		
		// A null input yields an empty message rather than an exception.
		if(errorXml == null) {
            return "";
        }

		String trimmedMsg = errorXml.trim();
		// This fixed text from Lina carries no details, so it is mapped to a message key instead
		// of being parsed.
		if (LinaErrorMessageParser.LINA_DEPLOY_ERROR_MSG.equals(trimmedMsg)) {
		    return "DEPLOY.failedUnknownReason";
		}

		// Trailing whitespace is trimmed, which drops the final newline appended after the last
		// collected entry.
		String msg = regexMatchLinaErrorMessage(trimmedMsg).trim();
		
		logger.info("Parsed Lina error-message result: {}", msg);
		return msg;
	}


    /* 
     * Do RegEx matching to find all error messages from Lina: entries with type='error',
     * and other entries whose message contains "error:" (after stripping the
     * <error-info>...</error-info> wrappings).
     *   
     * */
    static String regexMatchLinaErrorMessage(String errorXml) 
    {
        List<LinaErrorInfoEntry> entries = getLinaErrorInfoEntries(errorXml);
        StringBuilder sb = new StringBuilder("");
        for(LinaErrorInfoEntry entry : entries) {
            if(entry.isError()) {
                // anything in the <error-info> that has type='error'
                sb.append(entry.getMessage()).append("\n");
            } else {
                // error could be in the message itself, e.g. "error:  foo bar"
                String msg = entry.getMessage();
                // The text is lowercased only for matching, so "Error:" and "ERROR :" are caught
                // while the appended message keeps its original case.
                Matcher errorMatcher = ERROR_COLON_PATTERN.matcher(msg.toLowerCase());
                if(errorMatcher.find()) {
                    // Entries whose type is not error and whose text has no "error:" are dropped,
                    // so warnings and informational entries never reach the result.
                    sb.append(entry.getMessage()).append("\n"); 
                }
            }
        }

        logger.info("Got error message via RegEx match: " + sb.toString());
        // Entries are joined in document order, one per line; the result is empty when no entry
        // qualifies.
        return sb.toString();
    }
    
    /**
     * Extracts all error-info elements from the error messages returned by Lina.
     * 
     * @param errorXml the XML string with Lina error
     * @return list of LinaErrorInfoEntry's
     */
    public static List<LinaErrorInfoEntry> getLinaErrorInfoEntries(String errorXml)
    {
        List<LinaErrorInfoEntry> entries = new ArrayList<LinaErrorInfoEntry>();

        // Null and whitespace-only input both produce an empty list.
        errorXml = (errorXml==null) ? "" : errorXml.trim();
        if (errorXml.length() > 0) {
            Matcher m = MATCH_ENTRY_PATTERN.matcher(errorXml);
            // Each match yields one entry; a body containing '<' does not match the pattern, so
            // such an element is skipped.
            while (m.find()) {
                String entryStr = m.group(1);
                // Group 2 cannot be null here because it lies inside the matched group 1.
                String message = m.group(2).trim();

                String idStr = null;
                Matcher idMatcher = MATCH_ID_PATTERN.matcher(entryStr);
                if (idMatcher.find()) {
                    // The value pattern stops only at whitespace, so for "<error-info id='1'>text"
                    // it captures "'1'>text"; stripping cuts at '>' and removes the quotes,
                    // leaving "1".
                    idStr = stripAttributeValue(idMatcher.group(1).trim());
                }

                String type = null;
                Matcher typeMatcher = MATCH_TYPE_PATTERN.matcher(entryStr);
                if (typeMatcher.find()) {
                    // An element with no type attribute keeps a null type, which isError() treats
                    // as not an error.
                    type = stripAttributeValue(typeMatcher.group(1).trim());
                }

                LinaErrorInfoEntry entry = new LinaErrorInfoEntry(type, idStr, message);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * The attributes are delimited by spaces; however, a value can still contain quotation
     * marks and an angle bracket. This cuts the value at the first closing angle bracket and
     * strips off one leading and one trailing quotation mark.
     * 
     * @param attributeVal the raw attribute value
     * @return attribute value without a leading and trailing single or double quotation mark
     * and without anything from the closing angle bracket on
     */
    private static String stripAttributeValue(String attributeVal)
    {
        String val = attributeVal;

        int idx = val.indexOf('>');
        if (idx >=0) 
        {
            val = val.substring(0, idx);
        }
        val = val.trim();

        // Only one quote is removed from each end, and the two quotes need not match; "'1\"" also
        // becomes "1".
        if (val.startsWith("'") || val.startsWith("\"")) 
        {
            val = val.substring(1);
        }
        if (val.endsWith("'") || val.endsWith("\""))
        {
            val = val.substring(0, val.length()-1);
        }
        val = val.trim();

        return val;
    }


    /**
     * A wrapper class for LinaErrorEntry message. 
     * 
     * Lina wraps each CLI error message tuple with an 
     * <error-info> element, e.g.: 
     * 
     * <error-info type='error' id='1'>error:
     *                  object group  object-group-name test-test already exists.</error-info>
     * 
     */
    public static class LinaErrorInfoEntry
    {
        private String type;
        private String idStr;
        private String message;

        /**
         * Constructor
         * 
         * @param type from the 'type' attribute of the error-info element, or null
         * @param idStr from the 'id' attribute of the error-info element, or null
         * @param message the text message of the error-info element; should not be null
         */
        public LinaErrorInfoEntry(String type, String idStr, String message)
        {
            this.type = type;
            this.idStr = idStr;
            this.message = message;
        }

        /**
         * Value of 'type' attribute of this errore-info entry 
         * 
         * @return the type value for this error-info element; or null if an error-info message 
         * does not have an attribute named type, or the attributes have been corrupted in some way
         * to make it not parsable.
         */
        public String getType() { return type; }

        /**
         * Value of 'idStr' attribute of this errore-info entry 
         * 
         * @return the idStr value for this error-info element; or null if an error-info message 
         * does not have an attribute named id, or the attributes have been corrupted in some way
         * to make it not parsable.
         */
        public String getIdStr() { return idStr; }

        /**
         * Value of the text body for this errore-info entry 
         * 
         * @return the message value for this error-info element 
         */
        public String getMessage() { return message; }

        /**
         * Does type equal "error"
         * 
         * @return does this message have a 'type' attribute that equals "error"
         */
        public boolean isError() 
        { 
            // Case is ignored, so type='ERROR' counts as an error; a null type returns false.
            return ERROR.equalsIgnoreCase(type); 
        }

        /**
         * The value of idStr in an integer, or -1 if it has not been set or cannot be parsed 
         * 
         * @return the int value for idStr, or -1 if it cannot be parsed
         */
        public int getId() 
        { 
            int id = -1;
            try 
            {
                // A null or non-numeric id makes parseInt throw; the error is logged and -1 is
                // returned.
                id = Integer.parseInt(idStr);
            } 
            catch (Exception ex)
            {
                logger.error("Invalid CliError id attribute: " + idStr, ex); 
            }
            return id;
        }
    }
}
