/*
 * JAXB-bound XML form of one field definition, converted to and from SfDefEventField. fixedLength
 * selects the subtype: a positive value gives a fixed-length field and any other value a
 * variable-length one. The reverse conversion writes 0 for variable-length fields.
 */
package com.cisco.sensor.event.parse;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSensorDataFieldDef {
	@XmlAttribute(name = "fieldName")
	public String fieldName = null;

	@XmlAttribute(name = "catalogFieldName")
	public String catalogFieldName = null;

	/**
	 * A value of 0 or below makes hasFixedLength false, so the field is read as variable length.
	 */
	@XmlAttribute(name = "fixedLength")
	public int fixedLength = 0; // no fixed length by default

	@XmlAttribute(name = "rawType")
	public String rawType = null;

	@XmlAttribute(name = "transformMode")
	public String transformMode = null;

	public boolean hasFixedLength() {
		return this.fixedLength > 0;
	}

	/**
	 * Enum.valueOf needs the exact constant name. It throws IllegalArgumentException for an
	 * unknown name and NullPointerException when the attribute is absent.
	 */
	public SfDefEventField.FieldRawType getRawTypeEnum() {
		return SfDefEventField.FieldRawType.valueOf(rawType);
	}

	public SfDefEventField.FieldTransformMode getTransformModeEnum() {
		return SfDefEventField.FieldTransformMode.valueOf(transformMode);
	}

	/**
	 * Bad rawType or transformMode values fail only here, which means while the catalog is being
	 * converted.
	 */
	public SfDefEventField toSfDefEventField() {
		if (hasFixedLength()) {
			return new SfDefEventFixedLengthField(fieldName, catalogFieldName, fixedLength,
					this.getRawTypeEnum(), this.getTransformModeEnum());
		} else {
			return new SfDefEventVariableLengthField(fieldName, catalogFieldName,
					this.getRawTypeEnum(), this.getTransformModeEnum());
		}
	}

	public static XmlSensorDataFieldDef fromSfDefEventField(SfDefEventField fieldDef) {
		XmlSensorDataFieldDef xmlDataField = new XmlSensorDataFieldDef();
		xmlDataField.fieldName = fieldDef.getFieldName();
		xmlDataField.catalogFieldName = fieldDef.getCatalogFieldName();
		xmlDataField.rawType = fieldDef.getRawType().name();
		xmlDataField.transformMode = fieldDef.getTransformMode().name();
		if (fieldDef instanceof SfDefEventFixedLengthField) {
			SfDefEventFixedLengthField fixedLenField = (SfDefEventFixedLengthField) fieldDef;
			xmlDataField.fixedLength = fixedLenField.getFixedLength();
		} else if (fieldDef instanceof SfDefEventVariableLengthField) {
			xmlDataField.fixedLength = 0;
		} else {
			// Any other subtype would have no XML form, so it is rejected rather than written as
			// variable length.
			throw new RuntimeException("Unknown SfDefEventField sub-type: "
					+ fieldDef.getClass().getName());
		}
		return xmlDataField;
	}
}
