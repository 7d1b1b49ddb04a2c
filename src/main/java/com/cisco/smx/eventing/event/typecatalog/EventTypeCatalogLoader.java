/*
 * Builds one XMLEventTypeCatalog from a list of catalog names by unmarshalling each with JAXB and
 * merging each later catalog into the first. Each name is resolved first as a classpath resource
 * and then as a filesystem path. Validation warnings are logged and tolerated, while errors and
 * fatal errors stop the unmarshal, which reaches callers as an unchecked CatalogParseException.
 */
package com.cisco.smx.eventing.event.typecatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTypeCatalogLoader {
    final static String _clazz = EventTypeCatalogLoader.class.getName();
    private static Logger logger = LoggerFactory.getLogger(EventTypeCatalogLoader.class);

    /**
     * Unchecked wrapper, so JAXB failures can leave generateCatalog and loadCatalogs without being
     * declared.
     */
    public static class CatalogParseException extends RuntimeException {
	CatalogParseException(Exception e) {
	    super(e);
	}
    }

    private EventTypeCatalogLoader() {

    }

    /**
     * The classpath lookup wins. When it returns null, the name is opened as a file, and a missing
     * file throws FileNotFoundException, so the method never returns null.
     */
    private static InputStream getCatalogInputStream(String fileName) throws FileNotFoundException {

	InputStream in = EventTypeCatalogLoader.class.getClassLoader().getResourceAsStream(fileName);
	if (in != null)
	    return in;

	File file = new File(fileName);
	return new FileInputStream(file);
    }

    /**
     * An empty list returns null. The first name's catalog becomes the result and each later one
     * is merged into it; for [a.xml, b.xml], a.xml is parsed, then b.xml is parsed and merged into
     * it.
     */
    public static XMLEventTypeCatalog loadCatalogs(List<String> fileNames) throws FileNotFoundException {
	XMLEventTypeCatalog catalog = null;
	for (String fileName : fileNames) {
	    InputStream in = getCatalogInputStream(fileName);
	    if (in == null) {
		throw new FileNotFoundException(fileName);
	    }
	    InputStreamReader inputReader = new InputStreamReader(in);
	    if (catalog == null) {
		catalog = generateCatalog(inputReader);
	    } else {
		XMLEventTypeCatalog tmpCatalog = generateCatalog(inputReader);
		catalog.mergeCatalog(tmpCatalog);
		tmpCatalog = null;
	    }
	}
	return catalog;
    }

    /**
     * Decides per validation event whether unmarshalling continues; returning false makes JAXB
     * abort with an exception.
     */
    static class XmlValidationEventHandler implements ValidationEventHandler {
	@Override
	public boolean handleEvent(ValidationEvent validationEvent) {
	    if (validationEvent != null) {
		logger.warn(_clazz, "XML validation problem (severity=" + validationEvent.getSeverity() + ") at "
			+ validationEvent.getLocator() + " " + validationEvent.getMessage());

		// Errors and fatal errors stop the parse, while warnings are logged and allowed to
		// continue.
		if (validationEvent.getSeverity() != ValidationEvent.WARNING) {
		    return false;
		}
		return true;
	    } else {
		// A null event is only logged at debug level, and parsing continues.
		logger.debug(_clazz, "XML validation event handler " + "called with null validation event");
		return true;
	    }
	}
    };

    public static XMLEventTypeCatalog generateCatalog(Reader inputReader) {

	try {
	    // A new JAXBContext and unmarshaller are built on every call, and the handler set here
	    // lets the event's severity decide whether the parse stops.
	    JAXBContext c = JAXBContext.newInstance(XMLEventTypeCatalog.class);
	    Unmarshaller u = c.createUnmarshaller();
	    u.setEventHandler(new XmlValidationEventHandler());
	    XMLEventTypeCatalog falconEventTypeCatalog = (XMLEventTypeCatalog) u.unmarshal(inputReader);
	    return falconEventTypeCatalog;

	} catch (JAXBException e) {
	    logger.warn(_clazz, "Exception parsing XML event " + "type catalog", e);
	    // The failure is logged and rethrown unchecked, so the caller gets no partial catalog.
	    throw new CatalogParseException(e);
	}
    }
}
