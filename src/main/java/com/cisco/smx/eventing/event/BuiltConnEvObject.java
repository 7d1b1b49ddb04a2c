/*
 * Stores the fields of a connection-built event on top of the five-tuple. addField routes each
 * incoming EvField by id into a typed member and passes unknown ids to FiveTupleEvObject, while
 * getPrimitiveValueAsEvField and addPrimitiveFieldsToList build fresh EvFields back from those
 * members. For each direction, the mapped hostname and mapped IP share one slot: once a hostname
 * is set, the IP is hidden from both lookup and list output. Ports and direction are narrowed when
 * stored, so values outside their ranges do not round-trip.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.util.List;

/**
 * Connection-built event adding mapped addresses, ports, connection id, direction, user and action
 * to the five-tuple.
 */
public class BuiltConnEvObject extends FiveTupleEvObject {
	
	/**
	 * Raw address bytes from an IpAddressEvField, null until set; with no hostname either, the
	 * list still gets an IpAddressEvField wrapping null.
	 */
	private byte[] mappedSrcIp;
	private byte[] mappedDstIp;
	private byte[] mappedSrcHostname = null;
	private byte[] mappedDstHostname = null;
	/**
	 * Unsigned 16-bit ports; 0 when never set, and still listed as 0.
	 */
	private char mappedSrcPort;
	private char mappedDstPort;
	private long connId;
	/**
	 * Signed byte, so reads of values above 127 come back negative.
	 */
	private byte connDirection;
	/**
	 * Null means absent; of the fields this class lists, only this one is left out of the list
	 * when unset.
	 */
	private byte[] aaaUser = null;
	private int action;

	/**
	 * Sets the type tag that identifies this event kind to CodecManager.
	 */
	public BuiltConnEvObject() {
		_objectType = CodecManager.ObjectType.BUILT_CONN_EV_OBJECT;
	}

	/**
	 * Each id expects one field class, and a field of another class throws ClassCastException. A
	 * repeated id overwrites the earlier value. Setting a hostname does not clear a stored IP; it
	 * only hides it on output.
	 */
	@Override
	public void addField(EvField field)
	{
		int fId = field.getId();		
		switch (fId) {
			case EvFieldCatalogConsts.Flow_MappedSrcIp:
				mappedSrcIp = ((IpAddressEvField) field).getBytes();
				break;
			case EvFieldCatalogConsts.Flow_MappedDstIp:
				mappedDstIp = ((IpAddressEvField) field).getBytes();
				break;
			case EvFieldCatalogConsts.Flow_MappedSrcPort:
				// char keeps the low 16 bits as unsigned, so 443 stays 443 and 65536 becomes 0.
				mappedSrcPort =(char)((IntEvField) field).getIntValue();
				break;
			case EvFieldCatalogConsts.Flow_MappedDstPort:
				mappedDstPort =(char) ((IntEvField) field).getIntValue();
				break;
			case EvFieldCatalogConsts.Flow_ConnId:
				connId = ((LongEvField)field).getLongValue();
				break;
			case EvFieldCatalogConsts.Flow_ConnDirection:
				// Only the low 8 bits are kept.
				connDirection = (byte)((IntEvField) field).getIntValue();
				break;
			case EvFieldCatalogConsts.AAA_User:
				aaaUser = ((StringEvField)field).getBytes();
				break;
			case EvFieldCatalogConsts.Flow_MappedSrcHostName:
				mappedSrcHostname = ((StringEvField)field).getBytes();
				break;
			case EvFieldCatalogConsts.Flow_MappedDstHostName:
				mappedDstHostname = ((StringEvField)field).getBytes();
				break;
			case EvFieldCatalogConsts.Flow_Action:
				action = ((IntEvField) field).getIntValue();
				break;
			default:
				super.addField(field);
				break;
			
		}
	}
	
	/**
	 * Ports, direction, connection id and action are always returned, as 0 when unset. User and
	 * hostnames return null when absent.
	 */
	@Override
	public EvField getPrimitiveValueAsEvField(int id) {
		switch (id) {
		case EvFieldCatalogConsts.Flow_MappedSrcIp:
			// This follows the same rule as the list: when a mapped hostname is set, id 25 returns
			// null even if an IP is stored. Id 26 behaves the same way.
			return mappedSrcHostname == null?new IpAddressEvField(id, mappedSrcIp):null;
		case EvFieldCatalogConsts.Flow_MappedDstIp:
			return mappedDstHostname == null?new IpAddressEvField(id, mappedDstIp):null;
		case EvFieldCatalogConsts.Flow_MappedSrcPort:
			// The char widens to an unsigned int in 0..65535.
			return new IntEvField(id, mappedSrcPort);
		case EvFieldCatalogConsts.Flow_MappedDstPort:
			return new IntEvField(id, mappedDstPort);
		case EvFieldCatalogConsts.Flow_ConnDirection:
			// The byte is sign-extended, so a stored 200 comes back as -56.
			return new IntEvField(id, connDirection);
		case EvFieldCatalogConsts.Flow_ConnId:
			return new LongEvField(id, connId);
		case EvFieldCatalogConsts.AAA_User:
			return aaaUser == null?null:new StringEvField(id, aaaUser);
		case EvFieldCatalogConsts.Flow_MappedSrcHostName:
			return mappedSrcHostname == null?null:new StringEvField(id, mappedSrcHostname);
		case EvFieldCatalogConsts.Flow_MappedDstHostName:
			return mappedDstHostname == null?null:new StringEvField(id, mappedDstHostname);
		case EvFieldCatalogConsts.Flow_Action:
			return new IntEvField(id, action);
		default:
			return super.getPrimitiveValueAsEvField(id);
		
		}
	}
	
	/**
	 * Own fields follow the parent's in a fixed order: source address slot, destination address
	 * slot, the two ports, direction, connection id, action, then the user. With a source hostname
	 * set and no user, this adds 7 entries: hostname, destination IP, two ports, direction, id and
	 * action.
	 */
	@Override
	protected void addPrimitiveFieldsToList(List<EvField> list) {
		super.addPrimitiveFieldsToList(list);
		
		// a mapped hostname, when present, replaces the mapped IP
		if(mappedSrcHostname != null)
			list.add(new StringEvField(EvFieldCatalogConsts.Flow_MappedSrcHostName, mappedSrcHostname));
		else
			list.add(new IpAddressEvField(EvFieldCatalogConsts.Flow_MappedSrcIp, mappedSrcIp));
		
		if(mappedDstHostname != null)
			list.add(new StringEvField(EvFieldCatalogConsts.Flow_MappedDstHostName, mappedDstHostname));
		else
			list.add(new IpAddressEvField(EvFieldCatalogConsts.Flow_MappedDstIp, mappedDstIp));
		
		// Both ports widen from char, so a stored 443 is listed as 443.
		list.add(new IntEvField(EvFieldCatalogConsts.Flow_MappedSrcPort, mappedSrcPort));
		list.add(new IntEvField(EvFieldCatalogConsts.Flow_MappedDstPort, mappedDstPort));
		// The byte direction is sign-extended here too, matching the lookup path.
		list.add(new IntEvField(EvFieldCatalogConsts.Flow_ConnDirection, connDirection));
		list.add(new LongEvField(EvFieldCatalogConsts.Flow_ConnId, connId));
		list.add(new IntEvField(EvFieldCatalogConsts.Flow_Action, action));
		
		// The user is added only when present, unlike the other fields, which are always added.
		if(aaaUser!=null)
			list.add(new StringEvField(EvFieldCatalogConsts.AAA_User, aaaUser));
	}

	/**
	 * The accessors are final, so subclasses cannot change how these members are read or written.
	 */
	public final byte[] getMappedSrcIp()
	{
		return mappedSrcIp;
	}

	/**
	 * Setters store the given array reference as is, and unlike addField they do not route through
	 * field ids.
	 */
	public final void setMappedSrcIp(byte[] mappedSrcIp)
	{
		this.mappedSrcIp = mappedSrcIp;
	}

	public final byte[] getMappedDstIp()
	{
		return mappedDstIp;
	}

	public final void setMappedDstIp(byte[] mappedDstIp)
	{
		this.mappedDstIp = mappedDstIp;
	}

	public final byte[] getMappedSrcHostname()
	{
		return mappedSrcHostname;
	}
	
	public final void setMappedSrcHostname(byte[] mappedSrcHostname)
	{
		this.mappedSrcHostname = mappedSrcHostname;
	}

	public final byte[] getMappedDstHostname()
	{
		return mappedDstHostname;
	}

	public final void setMappedDstHostname(byte[] mappedDstHostname)
	{
		this.mappedDstHostname = mappedDstHostname;
	}

	public final char getMappedSrcPort()
	{
		return mappedSrcPort;
	}

	/**
	 * A char is taken directly, so this path does no narrowing from int.
	 */
	public final void setMappedSrcPort(char mappedSrcPort)
	{
		this.mappedSrcPort = mappedSrcPort;
	}

	public final char getMappedDstPort()
	{
		return mappedDstPort;
	}

	public final void setMappedDstPort(char mappedDstPort)
	{
		this.mappedDstPort = mappedDstPort;
	}

	public final long getConnId()
	{
		return connId;
	}

	public final void setConnId(long connId)
	{
		this.connId = connId;
	}

	public final byte getConnDirection()
	{
		return connDirection;
	}

	/**
	 * Takes a byte, so any int source must be narrowed by the caller, as addField does.
	 */
	public final void setConnDirection(byte connDirection)
	{
		this.connDirection = connDirection;
	}

	public final byte[] getAaaUser()
	{
		return aaaUser;
	}

	public final void setAaaUser(byte[] aaaUser)
	{
		this.aaaUser = aaaUser;
	}

	public final int getAction()
	{
		return action;
	}

	public final void setAction(int action)
	{
		this.action = action;
	}
}
