/*
 * Abstract base for bootstraps that load seed data from CSV or JSON, giving subclasses the
 * injected configurationEntityService. Both helpers return null for a null location. They treat
 * the location as a filesystem path when such a file exists, and otherwise as a classpath resource
 * loaded through the runtime class. The returned CSVReader wraps the open file or stream.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SFDataBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(SFDataBootstrap.class);

    @Autowired
    protected ConfigurationEntityService configurationEntityService; 

    /**
     * Callers must handle the null returned for a null location before reading.
     */
    protected CSVReader getReader(String fileLocation) throws FileNotFoundException {

		if(fileLocation == null) {
            return null;
        }

        File inputFile = new File(fileLocation);

        if(inputFile.exists()) {		
			return new CSVReader(new BufferedReader(new FileReader(fileLocation)));
		} else {      
            // getClass() is the concrete subclass, so a name without a leading slash resolves
            // relative to that subclass's package. A missing resource makes getResourceAsStream
            // return null, and InputStreamReader then throws NullPointerException instead of
            // FileNotFoundException.
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader (this.getClass().
                      getResourceAsStream(fileLocation)));
            return new CSVReader(bufferedReader);
        }
	}

    /**
     * Uses the same file-then-classpath lookup as getReader, but parses the whole input into a
     * Jackson tree.
     */
    protected JsonNode getJsonRootNode(String fileLocation) throws IOException {
		if(fileLocation == null) {
            return null;
        }

        File inputFile = new File(fileLocation);
		ObjectMapper objectMapper = new ObjectMapper();

        BufferedReader bufferedReader = null;

        if (inputFile.exists()) {
            //  When file is externally passed, use its location
            bufferedReader = new BufferedReader(new FileReader(fileLocation));
        } else {
            //  When file is not externally passed, use its resource input stream
            bufferedReader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(fileLocation)));
        }

        // readTree reads the entire document; malformed JSON surfaces as an IOException subtype
        // from Jackson.
        JsonNode rootNode = objectMapper.readTree(bufferedReader);

        return rootNode;
	}    
    
}
