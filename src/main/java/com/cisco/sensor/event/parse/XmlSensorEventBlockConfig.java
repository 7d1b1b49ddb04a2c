/*
 * Reads and writes the event-block catalog as XML through JAXB, with a root that holds a list of
 * block definitions. Loading by path tries the file system first and falls back to a classpath
 * resource with the same path. It then passes the stream to the stream-based loader, which parses
 * through a StAX reader with DTD and external-entity support turned off. The path-based loader
 * closes the stream it opened.
 */
package com.cisco.sensor.event.parse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML-based sensor event block configuration.
 */
@XmlRootElement(name = "SensorEventBlockConfig")
public class XmlSensorEventBlockConfig {
	
	@XmlElement(name = "SensorEventBlockDef")
	public List<XmlSensorEventBlockDef> sensorEventBlockDefs = new ArrayList<XmlSensorEventBlockDef>();

	public static void saveSensorEventBlockConfig(
			XmlSensorEventBlockConfig config, String filename) throws JAXBException {
		File file = new File(filename);

		// A new JAXBContext is created on every call.
		JAXBContext ctx = JAXBContext.newInstance(XmlSensorEventBlockConfig.class);
		Marshaller marshaller = ctx.createMarshaller();
		// Writes indented XML so the catalog can be read and edited by hand.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(config, file);
	}

	public static XmlSensorEventBlockConfig loadSensorEventBlockConfig(
			String configFilePath) throws JAXBException {

		File xmlFile = new File(configFilePath);
		InputStream inputStream = null;
		try {
			// An existing file takes priority over a classpath resource with the same path.
			if (xmlFile.exists()) {
				inputStream = new FileInputStream(xmlFile);
			} else {
				inputStream = XmlSensorEventBlockConfig.class.getClassLoader()
						.getResourceAsStream(configFilePath);
			}

			// The classpath lookup returns null when nothing matches, so a missing catalog is
			// reported here.
			if (inputStream == null) {
				throw new RuntimeException(
						"Failed to get input stream from path: " + configFilePath);
			}

			return loadSensorEventBlockConfig(inputStream);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs after unmarshalling has finished, so an error on close is ignored and does not
			// discard the parsed result.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// do nothing for this exception
				}
			}
		}

	}
	
	/**
	 * Does not close the stream; the caller owns it.
	 */
	public static XmlSensorEventBlockConfig loadSensorEventBlockConfig(
			InputStream inStream) throws JAXBException {
		JAXBContext ctx = JAXBContext.newInstance(XmlSensorEventBlockConfig.class);
		Unmarshaller unmarshaller = ctx.createUnmarshaller();
		// parse without DTDs or external entities
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		// Both properties must be set before the reader is created so that they apply to this
		// parse.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader;
		try {
			reader = inputFactory.createXMLStreamReader(inStream);
		} catch (XMLStreamException e) {
			// Wrapped so that callers handle a single checked exception type.
			throw new JAXBException(e);
		}
		XmlSensorEventBlockConfig config = (XmlSensorEventBlockConfig) unmarshaller
				.unmarshal(reader);
		return config;
	}	
}
