/*
 * Holds an event as encoded bytes plus extra user fields, and answers every Event query by handing
 * it to a decoded Event that is built on first use. getDecodedObj decodes rawData once through the
 * EV_OBJECT codec, adds each user field with addField, and caches the result in a transient field.
 * Every overridden accessor, and setId too, goes through that method. After deserialization the
 * cache is empty again, so the next call decodes from the serialized bytes once more.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.fields.EvField;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StoredEvObject is simple container for EvObject that has been encoded. The Event remains
 * in encoded form until it is first accessed; it is then decoded and the user fields are added.
 * 
 * THIS CLASS IS NOT THREAD SAFE
 * 
 */
public class StoredEvObject extends Event implements Serializable
{

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(StoredEvObject.class);

    public StoredEvObject(byte[] aRawData, EvField[] auserFields)
    {
        rawData = aRawData;
        userFields = auserFields;
    }

    @Override
    public String toString()
    {
        return getDecodedObj().toString();
    }

    @Override
    public List<EvField> getAllFields()
    {
        return getDecodedObj().getAllFields();
    }

    @Override
    public long getEventSrcId()
    {
        return getDecodedObj().getEventSrcId();
    }

    @Override
    public byte getSeverity()
    {
        return getDecodedObj().getSeverity();

    }

    @Override
    public long getEventTypeId()
    {
        return getDecodedObj().getEventTypeId();
    }

    @Override
    public EvField getField(long e)
    {
        return getDecodedObj().getField(e);
    }

    @Override
    public List<EvField> getFields(int id)
    {
        return getDecodedObj().getFields(id);
    }

    @Override
    public long getId()
    {
        return getDecodedObj().getId();
    }

    @Override
    public long getTimestamp()
    {
        // Returns the decoded event's receive time, so getTimestamp and getRecvTime always give
        // the same value.
        return getDecodedObj().getRecvTime();
    }

    @Override
    public long getRecvTime()
    {
        return getDecodedObj().getRecvTime();
    }

    @Override
    public boolean hasField(int id)
    {
        return getDecodedObj().hasField(id);
    }

    @Override
    public void setId(long i)
    {
        // The new id is set only on the cached decoded event, not in rawData, so it is not kept
        // after serialization and a fresh decode.
        getDecodedObj().setId(i);
    }

    @Override
    public List<Integer> getExternalFieldIDs()
    {
        return getDecodedObj().getExternalFieldIDs();
    }

    @Override
    public byte getNormalizedSeverity()
    {
        return getDecodedObj().getNormalizedSeverity();
    }

    @Override
    public byte getEvObjectTypeCode()
    {
        return getDecodedObj().getEvObjectTypeCode();
    }

    @Override
    public byte getEvMetaData()
    {
        return getDecodedObj().getEvMetaData();
    }

    /*
     * this function lazily populates decodedObj. Meaning it only does it once, and only on call of
     * getDecodedObj();
     */
    private Event getDecodedObj()
    {
        // Null means not yet decoded; because decodedObj is transient, it is also null after
        // deserialization.
        if (decodedObj == null)
        {
            try
            {
                decodedObj = (Event) CodecManager.ObjectType.EV_OBJECT.getCodec().decode(rawData);
            }
            catch (Exception e)
            {
                logger.error("Failed while decoding EvObject:" + e, StoredEvObject.class);
            }
            // User fields are added on top of the decoded fields, and only during the decode that
            // fills the cache; a null array adds nothing.
            if (userFields != null)
            {
                for (EvField field : userFields)
                {
                    decodedObj.addField(field);
                }
            }
        }
        return decodedObj;
    }

    /**
     * The encoded event, kept for the object's whole life and serialized with it as the source for
     * any later decode.
     */
    private byte[] rawData = null;

    private EvField[] userFields = null;

    /**
     * Transient, so the decoded Event is never serialized and is rebuilt on demand from rawData
     * and userFields.
     */
    private transient Event decodedObj = null;
}
