/*
 * Turns a connection event into a generic Event and decides which event type id the event is
 * reported under. parseEvent first copies each source field through the base-class helpers, with
 * the catalog supplying field definitions. It then runs derived steps that read those copied
 * fields back from the same Event: connection counters and report inclusion, the combined zone
 * name and the country names. checkForSecurityIntelligence may set an SI type id on the event and
 * overwrite the rule name. parseEvent returns that id when it is non-zero and otherwise the id
 * mapped from the caller's eventType.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Copies every field of a connection event into a generic Event, adds derived fields and works out
 * its event type id.
 */
public class ConnectionEventParser extends EventParser<ConnectionEvent> {
	private static Logger logger = LoggerFactory.getLogger(ConnectionEventParser.class);
	private static final String clazz = ConnectionEventParser.class.getName();
	/**
	 * Type name looked up in the XML event type catalog to get the numeric id used for SI events.
	 */
	private static final String SI_EVENT = "Security Intelligence";

	/**
	 * Nothing here catches exceptions, so a checked exception from a helper propagates unchanged
	 * and leaves the fields added before it on the event.
	 */
	@Override
	public Long parseEvent(ConnectionEvent connectionEvent, Event event, EvFieldCatalog catalog, int eventType)
			throws InvalidDataFormatException, UnknownHostException {

		// Packet times arrive in seconds and are stored in milliseconds, e.g. 1700 becomes
		// 1700000.
		addlongField(event, "SF_First_Pkt_Second", catalog, connectionEvent.FirstPacketSecond() * 1000L);
		// The long literal makes the multiplication long, so a large seconds value cannot wrap
		// around as an int product would.
		addlongField(event, "SF_Last_Pkt_Second", catalog, connectionEvent.LastPacketSecond() * 1000L);
		// String fields resolve their definition by name here, while the numeric helpers take the
		// field name and do the lookup themselves.
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Application_Name"), catalog, connectionEvent.Application());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Web_Application_Name"), catalog,
				connectionEvent.WebApplication());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Rule_Action_Name"), catalog, connectionEvent.ACRuleAction());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Policy_Name"), catalog, connectionEvent.FirewallPolicy());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Connection_Rule_Name"), catalog,
				connectionEvent.FirewallRule());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_User_Name"), catalog, connectionEvent.UserName());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_URL_Category_Name"), catalog, connectionEvent.URLCategory());
		// Addresses are passed as raw byte buffers, and the helper builds the field value from the
		// bytes.
		addIPAddressFieldToEvent(event, catalog.getEvFieldDefByName("SF_Initiator_IP"), catalog,
				connectionEvent.InitiatorIPAsByteBuffer());
		addIPAddressFieldToEvent(event, catalog.getEvFieldDefByName("SF_Responder_IP"), catalog,
				connectionEvent.ResponderIPAsByteBuffer());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Ingress_Zone_Name"), catalog,
				connectionEvent.IngressZone());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Egress_Zone_Name"), catalog, connectionEvent.EgressZone());
		// Byte and packet counts go through the long helper; ports, TCP flags and the HTTP
		// response code use the int helper.
		addlongField(event, "SF_Initiator_Bytes", catalog, connectionEvent.InitiatorBytes());
		addlongField(event, "SF_Responder_Bytes", catalog, connectionEvent.ResponderBytes());
		addIPAddressFieldToEvent(event, catalog.getEvFieldDefByName("SF_Original_Client_IP"), catalog,
				connectionEvent.OriginalInitiatorIPAsByteBuffer());
		addIPAddressFieldToEvent(event, catalog.getEvFieldDefByName("SF_LOCATION_IP"), catalog,
				connectionEvent.UserLocationIPAsByteBuffer());
		addintField(event, "SF_Initiator_Port", catalog, connectionEvent.InitiatorPort());
		addintField(event, "SF_Responder_Port", catalog, connectionEvent.ResponderPort());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_ICMP_Type_Name"), catalog, connectionEvent.ICMPType());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_ICMP_Code_Name"), catalog, connectionEvent.ICMPCode());
		addintField(event, "SF_TCP_Flags", catalog, connectionEvent.TCPFlags());
		addintField(event, "SF_HTTP_RESPONSE", catalog, connectionEvent.HTTPResponse());
		addlongField(event, "SF_Initiator_Pkts", catalog, connectionEvent.InitiatorPackets());
		addlongField(event, "SF_Responder_Pkts", catalog, connectionEvent.ResponderPackets());
		addlongField(event, "SF_Initiator_Packets_Dropped", catalog, connectionEvent.InitiatorPacketsDropped());
		addlongField(event, "SF_Responder_Packets_Dropped", catalog, connectionEvent.ResponderPacketsDropped());
		addlongField(event, "SF_Initiator_Bytes_Dropped", catalog, connectionEvent.InitiatorBytesDropped());
		addlongField(event, "SF_Responder_Bytes_Dropped", catalog, connectionEvent.ResponderBytesDropped());
		addlongField(event, "SF_DNS_TTL", catalog, connectionEvent.DNSTTL());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Flow_Flags_Name"), catalog,
				connectionEvent.SSLFlowFlags());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Flow_Messages_Name"), catalog,
				connectionEvent.SSLFlowMessages());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Flow_Error_Name"), catalog,
				connectionEvent.SSLFlowError());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_URL"), catalog, connectionEvent.URL());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Client_Version"), catalog,
				connectionEvent.ClientApplicationVersion());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_DNS_QUERY"), catalog, connectionEvent.DNSQuery());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Rule_Reason_Name"), catalog,
				connectionEvent.ACRuleReason());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Protocol_Name"), catalog, connectionEvent.Protocol());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Client_Application_Name"), catalog,
				connectionEvent.ClientApplication());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_URL_Reputation_Name"), catalog,
				connectionEvent.URLReputation());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Actual_Action_Name"), catalog,
				connectionEvent.SSLActualAction());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Expected_Action_Name"), catalog,
				connectionEvent.SSLExpectedAction());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Flow_Status_Name"), catalog,
				connectionEvent.SSLFlowStatus());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Ingress_Intf_Name"), catalog,
				connectionEvent.IngressInterface());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Egress_Intf_Name"), catalog,
				connectionEvent.EgressInterface());
		// Only the first SI category entry is copied.
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SI_Category_Name_1"), catalog,
				connectionEvent.SICategory(0));
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Policy_Name"), catalog, connectionEvent.SSLPolicy());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Rule_Name"), catalog, connectionEvent.SSLRule());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Cipher_Suite_Name"), catalog,
				connectionEvent.SSLCipherSuite());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Version_Name"), catalog,
				connectionEvent.SSLVersion());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_Server_Cert_Status_Name"), catalog,
				connectionEvent.SSLServerCertStatus());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SSL_URL_Category_Name"), catalog,
				connectionEvent.SSLURLCategory());
		// The hex helpers get an explicit length alongside the buffer, which tells them how many
		// bytes of the SSL identifier or fingerprint to render.
		addRawHexStringField(event, catalog.getEvFieldDefByName("SF_SSL_Session_Id"), catalog,
				connectionEvent.SSLSessionIDAsByteBuffer(), connectionEvent.SSLSessionIDLength());
		addRawHexStringField(event, catalog.getEvFieldDefByName("SF_SSL_Ticket_Id"), catalog,
				connectionEvent.SSLTicketIDAsByteBuffer(), connectionEvent.SSLTicketIDLength());
		addRawHexStringField(event, catalog.getEvFieldDefByName("SF_SSL_Cert_Fingerprint"), catalog,
				connectionEvent.SSLCertFingerprintAsByteBuffer(), connectionEvent.SSLCertFingerprintLength());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_SECURITY_GROUP_NAME"), catalog,
				connectionEvent.SecurityGroup());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_DNS_RECORD_TYPE_NAME"), catalog,
				connectionEvent.DNSRecordType());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_DNS_RESPONSE_TYPE_NAME"), catalog,
				connectionEvent.DNSResponseType());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_ENDPOINT_PROFILE_NAME"), catalog,
				connectionEvent.EndpointProfile());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Source_SecurityGroupTag_Name"), catalog,
				connectionEvent.SourceSecurityGroup());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Destination_SecurityGroupTag_Name"), catalog,
				connectionEvent.DestinationSecurityGroup());
		// Security group tags are copied as numbers next to their name fields copied just above.
		addlongField(event, "SF_Source_SecurityGroupTag", catalog, connectionEvent.SourceSecurityGroupTag());
		addlongField(event, "SF_Destination_SecurityGroupTag", catalog, connectionEvent.DestinationSecurityGroupTag());

		// These derived fields read fields set above, so they must stay after the plain copies.
		addUserSourceIpField(event, catalog);
		// Needs SF_Rule_Action_Name and SF_Last_Pkt_Second on the event. If it ran before those
		// copies, the action lookup would return null and both counters would stay 0.
		addConnectionCountEvents(event, catalog);
		// Reads the ingress and egress zone names copied earlier. If it ran first, the result
		// would be "NA|NA".
		addIngressEgressZoneField(event, catalog);
		// Each country name is built from the country and continent values of the same side of the
		// connection.
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Initiator_Country_Name"), catalog,
				getCountryAndContinent(connectionEvent.InitiatorCountry(), connectionEvent.InitiatorContinent()));
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Responder_Country_Name"), catalog,
				getCountryAndContinent(connectionEvent.ResponderCountry(), connectionEvent.ResponderContinent()));
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Original_Client_Country_Name"), catalog,
				getCountryAndContinent(connectionEvent.OriginalInitiatorCountry(), connectionEvent.OriginalInitiatorContinent()));

		// VRF fields
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Ingress_VRF"), catalog,
				connectionEvent.IngressVRF());
		addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Egress_VRF"), catalog,
				connectionEvent.EgressVRF());

		// An SI category overrides the connection event type; 0 means there is no SI data.
		long si_event_type_id = checkForSecurityIntelligence(event, catalog, connectionEvent);
		// The connection type id is computed even when an SI id is found, and in that case it is
		// discarded.
		long con_event_type_id = eventTypeId(eventType);
		if (si_event_type_id != 0) {
			return si_event_type_id;
		}
		return con_event_type_id;
	}

	/**
	 * Check the connection event for SI data
	 * If it contains SI data, need to change eventTypeId 
	 * to SI event Id. Add SF_Connection_Rule_Name field and set value
	 * to the SI Category Name for filtering in reports
	 * 
	 * @param event
	 * @param catalog
	 * @param connectionEvent parsed event object
	 * @return the SI event type id, or 0 if the event has no SI data
	 */
	private Long checkForSecurityIntelligence(Event event, EvFieldCatalog catalog, ConnectionEvent connectionEvent) throws InvalidDataFormatException {
		// Precedence is IP reputation, then DNS, then URL category; the first non-empty one wins.
		String siCategory = null;
		// A value of 0 tells the caller that no SI type applies.
		long eventTypeId = 0;
		// StringUtils.isEmpty treats both null and "" as empty. An IP category of "" with a
		// non-empty DNS category therefore selects the DNS one.
		if(!StringUtils.isEmpty(connectionEvent.IPReputationSICategory())) {
			siCategory = connectionEvent.IPReputationSICategory();
		} else if (!StringUtils.isEmpty(connectionEvent.DNSSICategory())) {
			siCategory = connectionEvent.DNSSICategory();
		} else if (!StringUtils.isEmpty(connectionEvent.URLSICategory())) {
			siCategory = connectionEvent.URLSICategory();
		}
		if (siCategory != null) {
			// The populator comes from the event system singleton, not from this parser. The cast
			// goes through Object before narrowing to VirtualFieldPopulator.
			VirtualFieldPopulator virtualFieldPopulator = (VirtualFieldPopulator) (Object) EvEventSystem.getInstance()
					.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
			if (virtualFieldPopulator != null) {
				XMLEventTypeCatalog xmlEventTypeCatalog = virtualFieldPopulator.getCatalog();
				// Without a virtual field populator the event type stays 0, so parseEvent falls
				// back to the connection type id.
				eventTypeId = xmlEventTypeCatalog.getFalconEventTypeId(SI_EVENT);
				// The SI id is written onto the event here and also returned, so the event carries
				// it even before parseEvent picks the return value.
				event.setEventTypeId(eventTypeId);

			} else {
				logger.warn(clazz, "No VirtualFieldPopulator for security intelligence event");
			}
			// Overwrites the rule name copied earlier with the SI category, so reports can filter
			// on it.
			addStringFieldToEvent(event, catalog.getEvFieldDefByName("SF_Connection_Rule_Name"), catalog, siCategory);
		}
		// Returns 0 when no category is set or the populator is missing.
		return eventTypeId;
	}

	/**
	 * Adds allowed and denied counters, both starting at 0, and marks the event excluded from
	 * reports unless the action sets one of them to 1.
	 */
	public void addConnectionCountEvents(Event event, EvFieldCatalog catalog) {
		// Each counter is created through its definition's field type with an initial value of 0,
		// so both counters are always on the event, whatever the action.
		EvFieldDef allowedEvFieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.SF_Allowed_Connection);
		EvField allowedCountField = allowedEvFieldDef.getType().getInstance(allowedEvFieldDef.getId(), 0);
		event.addField(allowedCountField);
		EvFieldDef deniedEvFieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.SF_Denied_Connection);
		EvField deniedCountField = deniedEvFieldDef.getType().getInstance(deniedEvFieldDef.getId(), 0);
		event.addField(deniedCountField);
		// Exclusion is the starting state. Only the Allow/Trust and block branches below turn
		// inclusion back on.
		event.setIncludeInReport(false);
		
		EvFieldDef actionEvFieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.SF_Rule_Action_Name);
		// The action is read back by id from the event. When no action field is present, both
		// counters stay 0 and the event stays excluded.
		EvField actionField = event.getField(actionEvFieldDef.getId());
		if (actionField != null) {
			// The action field is assumed to hold a String; a null value would make the switch
			// throw NullPointerException.
			String action = (String) actionField.getValue();
			// Matching is exact and case-sensitive, so "allow" in lower case falls to the default
			// branch.
			switch (action) {
			case "Allow":
			case "Trust":
				// For example, action "Allow" with a last packet time of 1700 seconds, stored as
				// 1700000, sets allowed to 1 and includes the event. A stored value of 0 leaves
				// allowed at 0 and the event excluded.
				EvFieldDef lastPktSecondEvFieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.SF_Last_Pkt_Second);
	            EvField lastPktSecondField = event.getField(lastPktSecondEvFieldDef.getId());
	            // Allow and Trust count only once the last packet time is known and non-zero;
	            // otherwise the event stays out of reports.
	            if ((lastPktSecondField != null) && ((Long) lastPktSecondField.getValue()).longValue() != 0L) {
					((NumericField) allowedCountField).setValue(1L);
					event.setIncludeInReport(true);
	            }
				break;
	        	// All block, DNS not-found and sinkhole actions count as denied and are always
	        	// reported.
	        	case "Block":
				case "Block With Reset":
				case "Interactive Block":
				case "Interactive Block With Reset":
				case "Domain Not Found":
				case "Sinkhole":
					((NumericField) deniedCountField).setValue(1L);
					event.setIncludeInReport(true);
					break;
				// Any other action leaves both counters at 0 and the event excluded from reports.
				default:
					break;
			}
		}

	}

	/**
	 * Builds one combined "ingress|egress" zone field, with "NA" for a missing side, e.g.
	 * "inside|NA".
	 */
	private void addIngressEgressZoneField(Event event, EvFieldCatalog catalog) {
		
		// Zones are looked up by catalog constant. The cast assumes that any zone field present is
		// a StringEvField.
		StringEvField ingressZone = (StringEvField) event.getField(EvFieldCatalogConsts.SF_Ingress_Zone_Name);
		StringEvField egressZone = (StringEvField) event.getField(EvFieldCatalogConsts.SF_Egress_Zone_Name);
		// A missing ingress zone becomes "NA". An egress zone of "outside" then gives
		// "NA|outside".
		String ingressZoneName = ingressZone == null ? "NA" : ingressZone.getStringValue();
		String egressZoneName = egressZone == null ? "NA" : egressZone.getStringValue();
		EvFieldDef synthFieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.SF_INGRESS_EGRESS_ZONE_NAMES);
		// The combined value always has exactly one "|" separator, built from the two names as
		// they are.
		EvField ingressEgressZone = new StringEvField(synthFieldDef.getId(), String.format("%s|%s", ingressZoneName, egressZoneName));
		// The derived field is added to the event alongside the two separate zone fields, which
		// stay as they are.
		event.addField(ingressEgressZone);

	}
}
