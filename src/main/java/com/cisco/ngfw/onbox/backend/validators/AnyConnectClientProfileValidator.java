/*
 * Validates uploaded AnyConnect client profile files through the two DiskFileObjectValidator hooks
 * overridden here. The content hook is empty, so only the extension rule adds messages. That rule
 * fetches the allowed extensions for the entity's module type, treats a null list or an INVALID
 * entry as an unsupported module type, and otherwise looks for a suffix match on the lowercased
 * disk file name. A private routine next to these hooks checks the file's XML against a schema
 * bundled beside this class and reports schema and read failures as messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Check the file content of Anyconnect client profile
 * Return a list of errors encountered
 */

@Component
public class AnyConnectClientProfileValidator extends DiskFileObjectValidator<AnyConnectClientProfile> {

    /**
     * Directory that the entity's disk file name is resolved against, injected from the
     * DiskFileObject.location property.
     */
    @Value("${DiskFileObject.location}")
    protected String rootDir;

	private static final Logger logger = LoggerFactory.getLogger(AnyConnectClientProfileValidator.class);

    /**
     * A no-op; the XML content is not validated against the schema.
     */
	@Override
	protected void checkDiskFileContent(ActionType action, AnyConnectClientProfile entity, List<MessageData> messages,
			ValidationContext context) {		
	}
	
	/**
	 * Check xml file against AnyConnectProfile.xsd
	 * 
	 */
	private void checkDiskFileContentNotUsed(ActionType action, AnyConnectClientProfile entity, List<MessageData> messages,
			ValidationContext context) {
		
		String fileName = entity.getDiskFileName();
		
		File xmlFile = new File(rootDir, fileName);
		
		logger.info("Checking XML file content: " + xmlFile.getAbsolutePath());
		
		InputStream xmlInputStream = null;

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		
		try {
			// Empty strings for external DTD and schema access allow no protocol under JAXP, and
			// secure processing is switched on; if the factory rejects these settings, the error
			// is only logged and schema loading goes ahead.
			factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (SAXNotSupportedException | SAXNotRecognizedException e) {
			logger.error("Unable to configure the XML factory: " + e.getMessage());
		}
		// Loaded as a class-path resource relative to this class's package, not from rootDir.
		InputStream schemaStream = this.getClass().getResourceAsStream("AnyConnectProfile.xsd");
		
		try {
			xmlInputStream = new FileInputStream(xmlFile);
			Source xmlFileSource = new StreamSource(xmlInputStream);
			Schema schema = factory.newSchema(new StreamSource(schemaStream));
			Validator validator = schema.newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	    	// A schema violation surfaces as SAXException and becomes VAL.AnyConnInvalidXMLFile
	    	// with the entity name as its argument; a read failure such as a missing file becomes
	    	// VAL.AnyConnIOErrorXMLFile.
	    	validator.validate(xmlFileSource);
	    		    	

		} catch (SAXException e) {
	    	MessageData violationData = new MessageData("VAL.AnyConnInvalidXMLFile", "diskFileName", 
	    			entity, new String [] {entity.getName()} );
			messages.add(violationData);
			logger.error("XML file failed validation against xsd: " + entity.getName()+ " " + e.getMessage());
		}
		catch (IOException e) {
	    	MessageData violationData = new MessageData("VAL.AnyConnIOErrorXMLFile", "diskFileName", 
	    			entity, new String [] {entity.getName()} );
			messages.add(violationData);
			logger.error("error reading XML file: " + entity.getName()+ " " + e.getMessage());
		}
		
		finally {
			// Closing in finally releases the file on success and on either failure path; a close
			// error is only logged and adds no message.
			if (xmlInputStream != null) {
				try {
					xmlInputStream.close();
				} catch (IOException e) {
					logger.error("Error closing file: " + xmlFile.getAbsolutePath()+ " " + e.getMessage());
				}
			}

		}
		
	}
	
	/**
	 * Verify file extension
	 */
	@Override 
	protected String getExpectedFileExtension(AnyConnectClientProfile entity, List<MessageData> messages) {
		
		// A null list means the model has no extension for this profile's type, which is reported
		// as an invalid module type with no field path.
		String [] expectedExts = AnyConnectClientProfile.getFileExtension(entity);
		if (expectedExts == null) {
	    	MessageData violationData = new MessageData("VAL.AnyConnInvalidModuleTypeProfile", "", entity);
			messages.add(violationData);
			return null;
		}

		// Null entries are skipped. The first INVALID entry or the first matching suffix ends the
		// scan. Only the file name is lowercased, so Profile.XML matches a listed .xml.
		for (String expectedExt:  expectedExts) {
			if (expectedExt != null) {
				
				if (expectedExt.equals("INVALID")) {
			    	MessageData violationData = new MessageData("VAL.AnyConnInvalidModuleTypeProfile", "", entity);
					messages.add(violationData);
					return null;
					
				} else if (entity.getDiskFileName().toLowerCase().endsWith(expectedExt)) {
					return null;
				}
			}
		}
		
		
		// Reached only when nothing matched; the allowed list is joined with commas, so {".a",
		// ".b"} becomes ".a,.b", and reported together with the actual file name.
		String expectedExtString = String.join(",", expectedExts);
		
    	MessageData violationData = new MessageData("VAL.diskFileNameIncorrectExt", "diskFileName", 
    			entity, new String [] {expectedExtString, entity.getDiskFileName()} );
		messages.add(violationData);
		// Every path returns null; results reach the caller only through the messages list.
		return null;
	}

}
