package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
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
	
	private byte[] mappedSrcIp;
	private byte[] mappedDstIp;
	private byte[] mappedSrcHostname = null;
	private byte[] mappedDstHostname = null;
	private char mappedSrcPort;
	private char mappedDstPort;
	private long connId;
	private byte connDirection;
	private byte[] aaaUser = null;
	private int action;

	public BuiltConnEvObject() {
		_objectType = CodecManager.ObjectType.BUILT_CONN_EV_OBJECT;
	}

	@Override
	public void addField(EvField field)
	{
		int fId = field.getId();		
		switch (fId) {
			case 25:
				mappedSrcIp = ((IpAddressEvField) field).getBytes();
				break;
			case 26:
				mappedDstIp = ((IpAddressEvField) field).getBytes();
				break;
			case 27:
				// char keeps the low 16 bits as unsigned, so 443 stays 443 and 65536 becomes 0.
				mappedSrcPort =(char)((IntEvField) field).getIntValue();
				break;
			case 28:
				mappedDstPort =(char) ((IntEvField) field).getIntValue();
				break;
			case 31:
				connId = ((LongEvField)field).getLongValue();
				break;
			case 32:
				// Only the low 8 bits are kept.
				connDirection = (byte)((IntEvField) field).getIntValue();
				break;
			case 34:
				aaaUser = ((StringEvField)field).getBytes();
				break;
			case 58:
				mappedSrcHostname = ((StringEvField)field).getBytes();
				break;
			case 59:
				mappedDstHostname = ((StringEvField)field).getBytes();
				break;
			case 71:
				action = ((IntEvField) field).getIntValue();
				break;
			default:
				super.addField(field);
				break;
			
		}
	}
	
	@Override
	public EvField getPrimitiveValueAsEvField(int id) {
		switch (id) {
		case 25:
			// This follows the same rule as the list: when a mapped hostname is set, id 25 returns
			// null even if an IP is stored. Id 26 behaves the same way.
			return mappedSrcHostname == null?new IpAddressEvField(id, mappedSrcIp):null;
		case 26:
			return mappedDstHostname == null?new IpAddressEvField(id, mappedDstIp):null;
		case 27:
			// The char widens to an unsigned int in 0..65535.
			return new IntEvField(id, mappedSrcPort);
		case 28:
			return new IntEvField(id, mappedDstPort);
		case 32:
			// The byte is sign-extended, so a stored 200 comes back as -56.
			return new IntEvField(id, connDirection);
		case 31:
			return new LongEvField(id, connId);
		case 34:
			return aaaUser == null?null:new StringEvField(id, aaaUser);
		case 58:
			return mappedSrcHostname == null?null:new StringEvField(id, mappedSrcHostname);
		case 59:
			return mappedDstHostname == null?null:new StringEvField(id, mappedDstHostname);
		case 71:
			return new IntEvField(id, action);
		default:
			return super.getPrimitiveValueAsEvField(id);
		
		}
	}
	
	@Override
	protected void addPrimitiveFieldsToList(List<EvField> list) {
		super.addPrimitiveFieldsToList(list);
		
		// a mapped hostname, when present, replaces the mapped IP
		if(mappedSrcHostname != null)
			list.add(new StringEvField(58, mappedSrcHostname));
		else
			list.add(new IpAddressEvField(25, mappedSrcIp));
		
		if(mappedDstHostname != null)
			list.add(new StringEvField(59, mappedDstHostname));
		else
			list.add(new IpAddressEvField(26, mappedDstIp));
		
		list.add(new IntEvField(27, mappedSrcPort));
		list.add(new IntEvField(28, mappedDstPort));
		list.add(new IntEvField(32, connDirection));
		list.add(new LongEvField(31, connId));
		list.add(new IntEvField(71, action));
		
		// The user is added only when present, unlike the other fields, which are always added.
		if(aaaUser!=null)
			list.add(new StringEvField(34, aaaUser));
	}

	public final byte[] getMappedSrcIp()
	{
		return mappedSrcIp;
	}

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
