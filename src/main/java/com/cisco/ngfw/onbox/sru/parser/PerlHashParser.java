/*
 * Reads a file holding a Perl hash dump and takes the text after 'object' => up to the last "};".
 * It turns every "=>" in that text into ":" and deserializes the result with SRUObjectMapper into
 * the requested type. Read failures and JSON syntax errors become ApplicationException.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.sru.converter.SRUObjectMapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerlHashParser {

    private static Logger logger = LoggerFactory.getLogger(PerlHashParser.class);
    /**
     * DOTALL lets the capture span lines, and the greedy group ends at the last "};". For example,
     * "'object' => { 'a' => 1 } };" captures " { 'a' => 1 } ".
     */
    private static final Pattern JSON_DATA_PATTERN = Pattern.compile("'object'\\s?=>(.*)};",
            Pattern.DOTALL);
    
    @Autowired
    SRUObjectMapper sruObjectMapper;

    @SuppressWarnings("unchecked")
    public <T> T parseFile(URI filePath, Class<T> valueType) throws IOException {

        File file = new File(filePath);
        String fileContents = null;
        try {
            fileContents = Files.toString(file, Charsets.UTF_8);
        } catch (IOException ioe) {
            logger.error("Failed reading the PerlHash file", ioe);
            throw new ApplicationException("VAL.sruImportError");
        }

        logger.trace("Perl obj: " + fileContents);

        Matcher m = JSON_DATA_PATTERN.matcher(fileContents);
        if (false == m.find()) {
            logger.error("Perl object not found.");
            throw new ApplicationException("VAL.sruImportError");
        }
        // Every "=>" is replaced, including any inside quoted values.
        String json = m.group(1).replaceAll("=>", ":");

        Object obj = null;
        try {
            obj = sruObjectMapper.readValue(json, valueType);
        } catch (JsonParseException jpe) {
            logger.error("Unable to parse json object", jpe);
            throw new ApplicationException("VAL.sruImportError");
        }

        logger.trace(
                "Parsed json object: " + sruObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj));

        return (T) obj;
    }
}
