/*
 * Extends the five-tuple event with three teardown attributes (connection id, duration and
 * reason), kept as plain members rather than as generic fields. addField routes fields with these
 * catalog ids into the members and passes every other id to the superclass.
 * getPrimitiveValueAsEvField and addPrimitiveFieldsToList build EvField wrappers from the members
 * when asked. Reason is optional and is only wrapped or listed when set, while connection id and
 * duration are always produced.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.util.List;

public class TearDownConnEvObject extends FiveTupleEvObject {

    private long connId;
    private byte[] duration;
    private byte[] reason;

    public TearDownConnEvObject() {
        // Marks this object with the TEARDOWN_CONN_EV_OBJECT codec type from CodecManager.
        _objectType = CodecManager.ObjectType.TEARDOWN_CONN_EV_OBJECT;
    }

    @Override
    public void addField(EvField field) {
        int fId = field.getId();
        switch (fId) {
        case EvFieldCatalogConsts.Flow_ConnId:
            // Each cast assumes the field for that id has the matching subclass; a field of
            // another type throws ClassCastException.
            connId = ((LongEvField) field).getLongValue();
            break;
        case EvFieldCatalogConsts.AAA_ConnDuration:
            duration = ((StringEvField) field).getBytes();
            break;
        case EvFieldCatalogConsts.Flow_Reason:
            reason = ((StringEvField) field).getBytes();
            break;
        default:
            super.addField(field);
        }
    }

    @Override
    public EvField getPrimitiveValueAsEvField(int id) {
        switch (id) {
        case EvFieldCatalogConsts.Flow_ConnId:
            // connId is a primitive long, so an id that was never set comes back as 0 rather than
            // null.
            return new LongEvField(id, connId);

        case EvFieldCatalogConsts.AAA_ConnDuration:
            // Unlike reason, a null duration is still wrapped into a field instead of returning
            // null.
            return new StringEvField(id, duration);

        case EvFieldCatalogConsts.Flow_Reason:
            return (reason == null) ? null : (EvField) new StringEvField(id, reason);
        default:
            return super.getPrimitiveValueAsEvField(id);
        }
    }

    @Override
    protected void addPrimitiveFieldsToList(List<EvField> refList) {
        // Superclass fields come first, then connection id, then duration, then reason only if it
        // is non-null.
        super.addPrimitiveFieldsToList(refList);
        refList.add(new LongEvField(EvFieldCatalogConsts.Flow_ConnId, connId));
        refList.add(new StringEvField(EvFieldCatalogConsts.AAA_ConnDuration, duration));
        if (reason != null) {
            refList.add(new StringEvField(EvFieldCatalogConsts.Flow_Reason, reason));
        }
    }

    @Override
    public boolean includeInReports() {
        return true;
    }

    public final long getConnId() {
        return connId;
    }

    public final void setConnId(long connId) {
        this.connId = connId;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it are seen by this object;
     * setDuration likewise keeps the array it is given.
     */
    public final byte[] getDuration() {
        return duration;
    }

    public final void setDuration(byte[] duration) {
        this.duration = duration;
    }

    public final byte[] getReason() {
        return reason;
    }

    public final void setReason(byte[] reason) {
        this.reason = reason;
    }

}
