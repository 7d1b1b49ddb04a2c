/*
 * Holds a network flow's endpoints (source and destination IP or hostname, ports, protocol and
 * interfaces) on top of the shared Event fields. Fields arrive one at a time through addField,
 * which routes each known catalog ID to a typed member and passes every other ID to Event.
 * getPrimitiveValueAsEvField and addPrimitiveFieldsToList turn those members back into EvField
 * objects. On each side a hostname, when present, replaces the IP on the way out, so an event
 * given both keeps both but reports only the hostname.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.util.List;

public class FiveTupleEvObject extends Event {

	private static final long serialVersionUID = 1L;

	public FiveTupleEvObject () {
		super();
		// Records the object type that Event keeps for this subclass.
		_objectType = CodecManager.ObjectType.FIVETUPLE_EV_OBJECT;
		_dstIp = null;
		_srcIp = null;
	}

	@Override
	public void addField(EvField field) {   
		// Each known ID is cast to the EvField subclass its case expects, so a field with one of
		// these IDs but of another class throws ClassCastException.
		int fId = field.getId(); 
		switch (fId) {
		case EvFieldCatalogConsts.Flow_SrcIfc:
			_srcIfc = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.Flow_DstIfc:
			_dstIfc = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.Flow_SrcIp:
			_srcIp = ((IpAddressEvField) field).getBytes();
			// any address type other than 1 (IPv4) marks the event as IPv6
			if (((IpAddressEvField) field).getType() != 1)
				_hasIPv6Address = true;
			break;
		case EvFieldCatalogConsts.Flow_DstIp:
			_dstIp = ((IpAddressEvField) field).getBytes();
			// The flag is only raised here and never lowered, so one non-IPv4 address on either
			// side keeps it true until setHasIPv6Address clears it.
			if (((IpAddressEvField) field).getType() != 1)
				_hasIPv6Address = true;
			break;
		case EvFieldCatalogConsts.Flow_SrcHostName:
			_srcHostname = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.Flow_DstHostName:
			_dstHostname = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.Flow_Protocol:
			// The int is narrowed to a 16-bit char, keeping its low 16 bits: 6 stays 6, while
			// 70000 becomes 4464 (70000 - 65536).
			_protocol = (char) ((IntEvField) field).getIntValue();
			break;
		case EvFieldCatalogConsts.Flow_SrcPort:
			_srcPort = (char) ((IntEvField) field).getIntValue();
			break;
		case EvFieldCatalogConsts.Flow_DstPort:
			_dstPort = (char) ((IntEvField) field).getIntValue();
			break;
		default:
			super.addField(field);
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.event.Event#getPrimitiveValueAsEvField(int)
	 */
	@Override
	public EvField getPrimitiveValueAsEvField(int id) {
		EvField value = null;
		switch (id) {
		case EvFieldCatalogConsts.Flow_SrcIfc:
			value = (_srcIfc == null) ? null :
				new StringEvField(id, _srcIfc);
			break;
		case EvFieldCatalogConsts.Flow_DstIfc:
			value = (_dstIfc == null) ? null :
				new StringEvField(id, _dstIfc);
			break;
		case EvFieldCatalogConsts.Flow_SrcIp:
			// An IP is reported only when the same side has no hostname. With no hostname, the
			// field is built around _srcIp even if no IP was ever added, unlike the interface and
			// hostname cases, which return null when unset.
			value = (_srcHostname != null) ? null : 
				new IpAddressEvField(id, _srcIp);
			break;
		case EvFieldCatalogConsts.Flow_DstIp:
			value = (_dstHostname != null) ? null :
				new IpAddressEvField(id, _dstIp);
			break;
		case EvFieldCatalogConsts.Flow_SrcHostName:
			value = (_srcHostname == null) ? null : 
				new StringEvField(id, _srcHostname);
			break;
		case EvFieldCatalogConsts.Flow_DstHostName:
			value = (_dstHostname == null) ? null : 
				new StringEvField(id, _dstHostname);
			break;
		case EvFieldCatalogConsts.Flow_Protocol:
			// Protocol and ports are char primitives, so they are always returned, and an unset
			// one yields 0.
			value = new IntEvField(id, _protocol);
			break;
		case EvFieldCatalogConsts.Flow_SrcPort:
			value = new IntEvField(id, _srcPort);
			break;
		case EvFieldCatalogConsts.Flow_DstPort:
			value = new IntEvField(id, _dstPort);
			break;
		default:
			value = super.getPrimitiveValueAsEvField(id);
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.event.Event#addPrimitiveFieldsToList(java.util.List)
	 */
	@Override
	protected void addPrimitiveFieldsToList(List<EvField> fieldsList) {
		// Event's fields go first, then one address field per side, then the three numeric fields,
		// then each interface only when set. For example, a source hostname, a destination IP and
		// no interfaces add Flow_SrcHostName, Flow_DstIp, Flow_Protocol, Flow_SrcPort and
		// Flow_DstPort after the parent's fields.
		super.addPrimitiveFieldsToList(fieldsList);
		if (_srcHostname != null) {
			fieldsList.add(new StringEvField(EvFieldCatalogConsts.Flow_SrcHostName, _srcHostname));
		} else {
			fieldsList.add(new IpAddressEvField(EvFieldCatalogConsts.Flow_SrcIp, _srcIp));
		}
		if (_dstHostname != null) {
			fieldsList.add(new StringEvField(EvFieldCatalogConsts.Flow_DstHostName, _dstHostname));
		}else {
			fieldsList.add(new IpAddressEvField(EvFieldCatalogConsts.Flow_DstIp, _dstIp));
		}
		fieldsList.add(new IntEvField(EvFieldCatalogConsts.Flow_Protocol, _protocol));
		fieldsList.add(new IntEvField(EvFieldCatalogConsts.Flow_SrcPort, _srcPort));
		fieldsList.add(new IntEvField(EvFieldCatalogConsts.Flow_DstPort, _dstPort));
		if (_srcIfc != null) {
			fieldsList.add(new StringEvField(EvFieldCatalogConsts.Flow_SrcIfc, _srcIfc));
		}
		if (_dstIfc != null) {
			fieldsList.add(new StringEvField(EvFieldCatalogConsts.Flow_DstIfc, _dstIfc));
		}
	}

	/**
	 * @return the _srcIp
	 */
	public final byte[] getSrcIp() {
		// Returns the stored array itself rather than a copy, so a caller that changes it changes
		// this event; every byte[] getter and setter here works the same way.
		return _srcIp;
	}

	/**
	 * @param srcIp the _srcIp to set
	 */
	public final void setSrcIp(byte[] srcIp) {
		// Leaves _hasIPv6Address unchanged; only addField and setHasIPv6Address change it.
		_srcIp = srcIp;
	}

	/**
	 * @return the _srcHostname
	 */
	public final byte[] getSrcHostname() {
		return _srcHostname;
	}

	/**
	 * @param srcHostname the _srcHostname to set
	 */
	public final void setSrcHostname(byte[] srcHostname) {
		// A non-null hostname hides the source IP from both field builders without clearing
		// _srcIp.
		_srcHostname = srcHostname;
	}

	/**
	 * @return the _dstIp
	 */
	public final byte[] getDstIp() {
		return _dstIp;
	}

	/**
	 * @param dstIp the _dstIp to set
	 */
	public final void setDstIp(byte[] dstIp) {
		_dstIp = dstIp;
	}

	/**
	 * @return the _dstHostname
	 */
	public final byte[] getDstHostname() {
		return _dstHostname;
	}

	/**
	 * @param dstHostname the _dstHostname to set
	 */
	public final void setDstHostname(byte[] dstHostname) {
		_dstHostname = dstHostname;
	}

	/**
	 * @return the _srcPort
	 */
	public final char getSrcPort() {
		return _srcPort;
	}

	/**
	 * @param srcPort the _srcPort to set
	 */
	public final void setSrcPort(char srcPort) {
		_srcPort = srcPort;
	}

	/**
	 * @return the _dstPort
	 */
	public final char getDstPort() {
		return _dstPort;
	}

	/**
	 * @param dstPort the _dstPort to set
	 */
	public final void setDstPort(char dstPort) {
		_dstPort = dstPort;
	}

	/**
	 * @return the _protocol
	 */
	public final char getProtocol() {
		return _protocol;
	}

	/**
	 * @param protocol the _protocol to set
	 */
	public final void setProtocol(char protocol) {
		_protocol = protocol;
	}

	/**
	 * @return the _srcIfc
	 */
	public final byte[] getSrcIfc() {
		return _srcIfc;
	}

	/**
	 * @param srcIfc the _srcIfc to set
	 */
	public final void setSrcIfc(byte[] srcIfc) {
		_srcIfc = srcIfc;
	}

	/**
	 * @return the _dstIfc
	 */
	public final byte[] getDstIfc() {
		return _dstIfc;
	}

	/**
	 * @param dstIfc the _dstIfc to set
	 */
	public final void setDstIfc(byte[] dstIfc) {
		_dstIfc = dstIfc;
	}

	/**
	 * @return the _hasIPv6Address
	 */
	public final boolean isHasIPv6Address() {
		return _hasIPv6Address;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.event.Event#setHasIPv6Address(boolean)
	 */
	@Override
	public final void setHasIPv6Address(boolean hasIPv6Address) {
		this._hasIPv6Address = hasIPv6Address;
	}

	/**
	 * @return the serialversionuid
	 */
	public static final long getSerialversionuid() {
		return serialVersionUID;
	}

	private byte[] _srcIp;
	/**
	 * When non-null, takes the place of _srcIp in the fields this event reports.
	 */
	private byte[] _srcHostname = null;
	private byte[] _dstIp;
	private byte[] _dstHostname = null;
	private char _srcPort;
	private char _dstPort;
	private char _protocol;
	private byte[] _srcIfc = null;
	private byte[] _dstIfc = null;
	private boolean _hasIPv6Address = false;
}
