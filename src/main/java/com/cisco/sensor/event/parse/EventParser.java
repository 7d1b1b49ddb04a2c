/*
 * Gives concrete parsers helpers that look up catalog definitions and append typed fields to an
 * Event. Each parser's parseEvent calls them for the values it decodes and returns an id from
 * eventTypeId. The numeric helpers look up the definition by name and log a warning when it is
 * missing. The string, address and hex helpers take a definition already looked up and return
 * silently on a null definition or empty input. addUserSourceIpField must run after the initiator
 * address has been added, since it copies that field.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the sensor event parsers: copies the values of one decoded sensor event into the
 * catalog fields of a generic Event. A field the catalog does not define, and an empty value,
 * are left out.
 */
public abstract class EventParser<T> {
	private static Logger logger = LoggerFactory.getLogger(EventParser.class);

	/**
	 * Fills the event from the decoded sensor event.
	 *
	 * @param eventType the block type the event came in
	 * @return the event type id of the event
	 */
	public abstract Long parseEvent(T sensorEvent, Event event, EvFieldCatalog catalog, int eventType)
			throws InvalidDataFormatException, UnknownHostException;

	/**
	 * @return the event type id of a sensor event of the given block type
	 */
	protected long eventTypeId(int eventType) {
		// Combines the sensor event type with the block type, so each block type gets its own id.
		return EvTypeIdUtils.getEvTypeId(EvType.SENSOR_EVENT, eventType);
	}

	private void addNumberField(Event event, String name, EvFieldDef def, Number value) {
		if (def == null) {
			logger.warn("Field not in the catalog: {}", name);
			return;
		}
		// The field instance comes from the definition's own type, fed the boxed number.
		event.addField(def.getType().getInstance(def.getId(), value));
	}

	protected void addlongField(Event event, String name, EvFieldCatalog catalog, long value) {
		// The long is boxed to Long before it reaches addNumberField.
		addNumberField(event, name, catalog.getEvFieldDefByName(name), value);
	}

	protected void addintField(Event event, String name, EvFieldCatalog catalog, int value) {
		// The int is boxed to Integer, so the field type receives a different Number subclass than
		// from addlongField.
		addNumberField(event, name, catalog.getEvFieldDefByName(name), value);
	}

	protected void addStringFieldToEvent(Event event, EvFieldDef def, EvFieldCatalog catalog, String value) {
		if (def == null || value == null || value.isEmpty()) {
			return;
		}
		event.addField(new StringEvField(def.getId(), value));
	}

	/**
	 * Adds an address given as its 4 (IPv4) or 16 (IPv6) bytes.
	 */
	protected void addIPAddressFieldToEvent(Event event, EvFieldDef def, EvFieldCatalog catalog, ByteBuffer address)
			throws UnknownHostException {
		if (def == null || address == null || !address.hasRemaining()) {
			return;
		}
		// Reads every remaining byte and moves the buffer's position to its limit. A byte count
		// other than 4 or 16 makes getByAddress throw UnknownHostException.
		byte[] bytes = new byte[address.remaining()];
		address.get(bytes);
		event.addField(new IpAddressEvField(def.getId(), InetAddress.getByAddress(bytes)));
	}

	/**
	 * Adds the first length bytes as a hex string.
	 */
	protected void addRawHexStringField(Event event, EvFieldDef def, EvFieldCatalog catalog, ByteBuffer value, int length) {
		if (def == null || value == null || length <= 0) {
			return;
		}
		// Takes at most what remains: e.g. length 16 with 6 bytes remaining reads only those 6.
		// The buffer's position advances past them.
		byte[] bytes = new byte[Math.min(length, value.remaining())];
		value.get(bytes);
		event.addField(new StringEvField(def.getId(), Util.convertToHexStringFromBytes(bytes)));
	}

	/**
	 * Copies the initiator address into the source address field (SF_Source_IP) that the user and
	 * source reports are keyed by.
	 */
	protected void addUserSourceIpField(Event event, EvFieldCatalog catalog) {
		// The definition is looked up by name, and -1 is passed as the id when the catalog has no
		// initiator field.
		EvField initiatorIp = event.getField(catalog.getEvFieldDefByName("SF_Initiator_IP") == null ? -1
				: catalog.getEvFieldDefByName("SF_Initiator_IP").getId());
		EvFieldDef sourceIpDef = catalog.getEvFieldDefByName("SF_Source_IP");
		if (initiatorIp == null || sourceIpDef == null) {
			return;
		}
		// The source field is built from its own definition's type but the initiator field's
		// value, so both types must accept the same value.
		event.addField(sourceIpDef.getType().getInstance(sourceIpDef.getId(), initiatorIp.getValue()));
	}

	/**
	 * @return "country|continent", the country alone when the continent is unknown, or null when
	 *         the country is unknown
	 */
	protected String getCountryAndContinent(String country, String continent) {
		if (country == null || country.isEmpty()) {
			return null;
		}
		if (continent == null || continent.isEmpty()) {
			return country;
		}
		// E.g. ("FR", "EU") gives "FR|EU", and ("FR", "") gives "FR".
		return String.format("%s|%s", country, continent);
	}
}
