/*
 * An event object for ACL syslog traffic that adds an ACL name, an action and two optional hash
 * values on top of the five-tuple fields. addField routes each incoming field by its catalog id
 * into a typed member and hands unknown ids to the superclass. getPrimitiveValueAsEvField and
 * addPrimitiveFieldsToList turn those members back into fields in the same way. The two hashes are
 * treated as optional: they are left out or returned as null when unset.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.util.List;

public class AclSyslogEvObject extends FiveTupleEvObject {
	
	/**
	 * ACL name is the ACL that handled this traffic. For example,
	 * "inside_access_out". Field id - 47
	 */
	private byte[] aclName;
	/**
	 * Action is "denied" or "permitted". For example, "permitted". Field id -
	 * 71
	 */
	private int action;
	/**
	 * Network defined hash for the Matching ACE. Field id - 36
	 */
	private byte[] hash1;
	/**
	 * Global ACE Hash by userspace. Field id - 37
	 */
	private byte[] hash2;
	
	public AclSyslogEvObject() {
		// The object type tag is set here so that codec handling can tell this subclass apart.
		_objectType = CodecManager.ObjectType.ACL_SYSLOG_EV_OBJECT;
	}
	
	@Override
	public void addField(EvField field) {
		int fId = field.getId();	
		// Each id expects a matching field class; for example, an ACL_Name field that is not a
		// StringEvField causes a ClassCastException.
		switch (fId) 
		{
		case EvFieldCatalogConsts.ACL_Name:
			aclName = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.Flow_Action:
			action = ((IntEvField) field).getIntValue();
			break;
		case EvFieldCatalogConsts.ACL_Hashcode1:
			hash1 = ((StringEvField) field).getBytes();
			break;
		case EvFieldCatalogConsts.ACL_Hashcode2:
			hash2 = ((StringEvField) field).getBytes();
			break;	
		default:
			super.addField(field);
			break;
	   }
	}
	
	@Override
	public EvField getPrimitiveValueAsEvField(int id) {
		switch (id) 
		{
		case EvFieldCatalogConsts.ACL_Name:
			// Unlike the hashes, the name and action are always wrapped, even when the name is
			// null or the action has its default of 0.
			return new StringEvField(id, aclName);
		case EvFieldCatalogConsts.Flow_Action:
			return new IntEvField(id, action);
		case EvFieldCatalogConsts.ACL_Hashcode1:
			return hash1 == null? null: new StringEvField(id, hash1);
		case EvFieldCatalogConsts.ACL_Hashcode2:
			return hash2 == null? null: new StringEvField(id, hash2);
		default:
			return super.getPrimitiveValueAsEvField(id);
	   }
	}
	
	@Override
	protected void addPrimitiveFieldsToList(List<EvField> list) {
		// The superclass fields come first, and this class's fields are appended after them in a
		// fixed order.
		super.addPrimitiveFieldsToList(list);
		list.add(new StringEvField(EvFieldCatalogConsts.ACL_Name, aclName));
		list.add(new IntEvField(EvFieldCatalogConsts.Flow_Action, action));
		// Null hashes are omitted, so the list size varies between two and four added entries.
		if(hash1 != null){ list.add(new StringEvField(EvFieldCatalogConsts.ACL_Hashcode1, hash1)); }
		if(hash2 != null){ list.add(new StringEvField(EvFieldCatalogConsts.ACL_Hashcode2, hash2)); }
	}
	
	@Override
	public boolean includeInReports()
	{
		return true;
	}

	public byte[] getAclName()
	{
		return aclName;
	}

	public void setAclName(byte[] aclName)
	{
		this.aclName = aclName;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}
	
	public byte[] getHash1() {
		return hash1;
	}

	public void setHash1(byte[] hash1) {
		this.hash1 = hash1;
	}

	public byte[] getHash2() {
		return hash2;
	}

	public void setHash2(byte[] hash2) {
		this.hash2 = hash2;
	}

}
