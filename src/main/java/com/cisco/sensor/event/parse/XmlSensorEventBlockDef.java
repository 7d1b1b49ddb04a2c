/*
 * XML form of one block definition, converted to SfDefEventBlock for the provider and back again
 * for saving. Field definitions are stored in a HashMap keyed by fieldName, so their XML order is
 * lost and only the last field with a given name is kept.
 */
package com.cisco.sensor.event.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * XML form of a sensor event block definition.
 */
public class XmlSensorEventBlockDef {
	public final static int SERIAL_BLOCK_TYPE_DEFAULT_VALUE = -1;

	@XmlAttribute(name = "name")
	public String name = null;

	@XmlAttribute(name = "isSingleEntryBlock")
	public boolean isSingleEntryBlock = false;

	@XmlAttribute(name = "blockType")
	public int blockType = 0;

	/**
	 * Has no initializer, so it is 0 when the attribute is absent, the same as blockType.
	 */
	@XmlAttribute(name = "evEventType")
	public int evEventType;

	@XmlAttribute(name = "ignoredByParser")
	public boolean ignoredByParser = false;

	@XmlElement(name = "SensorDataFieldDef")
	public List<XmlSensorDataFieldDef> sensorDataFieldDefs = new ArrayList<XmlSensorDataFieldDef>();

	public SfDefEventBlock toSfDefEventBlock() {
		Map<String, SfDefEventField> fieldDefs = new HashMap<String, SfDefEventField>();
		int i = 0;
		for (XmlSensorDataFieldDef xmlData : this.sensorDataFieldDefs) {
			// A field without a fieldName attribute is stored under the null key.
			fieldDefs.put(xmlData.fieldName, xmlData.toSfDefEventField());
		}
		return new SfDefEventBlock(name, isSingleEntryBlock, blockType, evEventType, fieldDefs, ignoredByParser);
	}

	public static XmlSensorEventBlockDef fromSfDefEventBlock(SfDefEventBlock blockDef) {
		XmlSensorEventBlockDef xmlBlock = new XmlSensorEventBlockDef();
		xmlBlock.name = blockDef.getName();
		xmlBlock.isSingleEntryBlock = blockDef.isSingleEntryBlock();
		xmlBlock.blockType = blockDef.getBlockType();
		xmlBlock.evEventType = blockDef.getEvEventType();
		xmlBlock.ignoredByParser = blockDef.isIgnoredByParser();
		// A null field map gives a block with no SensorDataFieldDef elements.
		if (blockDef.getFieldDefs() != null) {
			// Order follows HashMap iteration, so a saved file may list fields in a different
			// order from the file that was loaded.
			for (SfDefEventField dataField : blockDef.getFieldDefs().values()) {
				xmlBlock.sensorDataFieldDefs.add(XmlSensorDataFieldDef.fromSfDefEventField(dataField));
			}
		}
		return xmlBlock;
	}

}
