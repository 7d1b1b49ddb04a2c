/*
 * Builds one shared map from block type to block definition the first time getInstance is called,
 * by loading the catalog XML through XmlSensorEventBlockConfig and converting each XML block with
 * toSfDefEventBlock. Later calls only read that map. If loading fails, the constructor throws,
 * instance stays null, and the next getInstance call tries again.
 */
package com.cisco.sensor.event.parse;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Loads the sensor event block definitions from the XML event catalog and
 * serves them by block type.
 */
public class SfEventDefProvider {
	
	/**
	 * Read only when the single instance is constructed, so changing it after the first
	 * getInstance call has no effect.
	 */
	public static String SENSOR_EVENT_CONFIG_PATH =
			"catalog/SensorEventBlockDefCatalog.xml";

	private static SfEventDefProvider instance = null;

	private Map<Integer, SfDefEventBlock> blockDefs = null;

	private SfEventDefProvider() {
		this.blockDefs = new HashMap<Integer, SfDefEventBlock>();
		loadSensorEventConfigFile(SENSOR_EVENT_CONFIG_PATH);
	}

	private void loadSensorEventConfigFile(String sensorEventBlockConfigFile) {
		try {
			XmlSensorEventBlockConfig config = XmlSensorEventBlockConfig
					.loadSensorEventBlockConfig(sensorEventBlockConfigFile);
			for (XmlSensorEventBlockDef xmlBlock : config.sensorEventBlockDefs) {
				SfDefEventBlock blockDef = xmlBlock.toSfDefEventBlock();
				int blockType = blockDef.getBlockType();
				// If two catalog blocks share a blockType, the later one replaces the earlier.
				blockDefs.put(new Integer(blockType), blockDef);
			}
		} catch (JAXBException ex) {
			// JAXB failures become unchecked and reach the caller of getInstance.
			throw new RuntimeException(ex);
		}		
	}

	private static synchronized void initInstance() {
		if (instance == null) {
			instance = new SfEventDefProvider();
		}
	}

	public static SfEventDefProvider getInstance() {
		if (instance == null) {
			initInstance();
		}
		return instance;
	}

	public SfDefEventBlock getEventBlockDef(int blockType) {
		// Returns null for any block type the catalog does not define.
		return blockDefs.get(blockType);
	}
}
