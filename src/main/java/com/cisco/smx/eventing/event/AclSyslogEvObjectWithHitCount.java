/*
 * Extends the ACL syslog event with a hit count, using the same id-based routing for adding and
 * reading fields. Ids it does not handle go to the parent class. The hit count is always listed,
 * with 0 if it was never set.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;

import java.util.List;

public class AclSyslogEvObjectWithHitCount extends AclSyslogEvObject {
	
	// Field id - 40
	private int hitCount;
	
	public AclSyslogEvObjectWithHitCount() {
		// This replaces the tag set by the parent constructor, which runs first.
		_objectType = CodecManager.ObjectType.ACL_SYSLOG_HIT_COUNT_EV_OBJECT;
	}
	
	@Override
	public void addField(EvField field) {
		int fId = field.getId();	
		switch (fId) 
		{
		case EvFieldCatalogConsts.ACL_HitCount:
			hitCount = ((IntEvField) field).getIntValue();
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
		case EvFieldCatalogConsts.ACL_HitCount:
			return new IntEvField(id, hitCount);
		default:
			return super.getPrimitiveValueAsEvField(id);
	   }
	}
	
	@Override
	protected void addPrimitiveFieldsToList(List<EvField> list) {
		super.addPrimitiveFieldsToList(list);
		// The hit count is appended after every parent field.
		list.add(new IntEvField(EvFieldCatalogConsts.ACL_HitCount, hitCount));
	}

	public int getHitCount()
	{
		return hitCount;
	}

	public void setHitCount(int hitCount)
	{
		this.hitCount = hitCount;
	}
}
