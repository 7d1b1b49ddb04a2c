package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.store.LuceneContext;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.ByteEvField;
import com.cisco.smx.eventing.event.fields.CompoundEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.regenerate.EventTypeSpecificInterface;
import com.cisco.smx.eventing.event.regenerate.EventTypeSpecificMethodManager;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event whose core values live in member fields rather than in the field list; the remaining
 * fields are kept in insertion order plus an id map of the latest occurrence.
 */
public class Event implements QueryRecord
{
    private static VirtualFieldPopulator _virtualFieldPopulator = null;
    
    private static Logger logger = LoggerFactory.getLogger(Event.class);
    
    // By default all events are passed on for reporting; cleared via setIncludeInReport(false).
    private boolean includeInReport = true;

    /**
     * Primitive fields are stored as member variables. This is for reasons of efficiency and ease
     * of access. If fields that are primitive are queried for over and over again, time taken to get
     * at field object and traverse the field list etc would be substantial
     */
    public static HashMap<Integer, Integer> _primitiveFieldIdMap = new HashMap<Integer, Integer>();

    /**
     * Keys only; the null values are never read. getAllFields iterates these keys, so every event
     * reports all six primitives even when unset.
     */
    static
    {
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_Id, null);  // event id
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_TypeId, null);  // event type id
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_Severity, null);  // severity
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_RecvTime, null);  // receive time
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_SrcId, null);  // event source id
        _primitiveFieldIdMap.put(EvFieldCatalogConsts.Ev_MetaData, null); // metadata
    }

    protected static final int INITIAL_FIELD_SIZE = 10;
    /**
     * Default severity 6 normalizes to 9.
     */
    protected byte severity = 6;
    protected long recvTime;
    protected long eventSrcId;
    protected ArrayList<EvField> fields = new ArrayList<EvField>(INITIAL_FIELD_SIZE);
    protected Map<Integer, EvField> fieldIdMap = new HashMap<Integer, EvField>();
    protected ArrayList<Integer> externalFields;
    protected boolean containsExtendedFields = false;
    protected boolean containsIPv6Address = false;
    public CodecManager.ObjectType _objectType;
    protected long id;
    protected long eventTypeId;
    protected byte evMetaData = 0;

    /**
     * Field catalog used by this event
     */
    private EvFieldCatalog _catalog;

    /**
     * Constructs an event with the specified catalog instance and object type
     */
    public Event(EvFieldCatalog catalog, CodecManager.ObjectType objectType)
    {
        _objectType = objectType;
        _catalog = catalog;
    }

    public Event()
    {
        this(EvFieldCatalog.getInstance(), CodecManager.ObjectType.EV_OBJECT);
    }

    public Event(EvFieldCatalog catalog)
    {
        this(catalog, CodecManager.ObjectType.EV_OBJECT);
    }

    /**
     * Protected constructor for sub classes
     */
    protected Event(CodecManager.ObjectType objectType)
    {
        this(EvFieldCatalog.getInstance(), objectType);
    }

    /**
     * @return Catalog
     */
    public EvFieldCatalog getCatalog()
    {
        return _catalog;
    }

    /**
     * Returns a unique evId provided by the system.
     * 
     * @return long
     */
    public long getId()
    {
        return id;
    }

    public void setId(long evId)
    {
        this.id = evId;
    }

    public void setEventTypeId(long eventTypeId)
    {
        this.eventTypeId = eventTypeId;
    }

    public long getEventTypeId()
    {
        return eventTypeId;
    }

    public EvType getEvType()
    {
        return EvTypeIdUtils.getType(eventTypeId);
    }

    @Override
    public long getTimestamp()
    {
        return recvTime;
    }

    /**
     * @return Receive time in milliseconds
     */
    public long getRecvTime()
    {
        return recvTime;
    }

    public void setRecvTime(long recvTime)
    {
        this.recvTime = recvTime;
    }

    /**
     * @return EventID of the source of the event.
     */
    public long getEventSrcId()
    {
        return eventSrcId;
    }

    public void setEventSrcId(long eventSrcId)
    {
        this.eventSrcId = eventSrcId;
    }

    /**
     * @return Severity mapped to a normalized level: up to 3 gives 8, up to 6 gives 9, 7 gives 10;
     *         higher values are returned unchanged.
     */
    public byte getNormalizedSeverity()
    {
        byte ret = severity;
        // Negative severities also fall into the first branch and give 8.
        if (severity <= 3)
            ret = 8;
        else if (severity <= 6)
            ret = 9;
        else if (severity <= 7)
            ret = 10;
        return ret;
    }

    public byte getSeverity()
    {
        return severity;
    }

    public void setSeverity(byte severity)
    {
        this.severity = severity;
    }

    public byte getEvMetaData()
    {
        return evMetaData;
    }

    public void setEvMetaData(byte md)
    {
        this.evMetaData = md;
    }

    /**
     * @param id
     * @return True if the event has one or more occurrences of the specified field. This method is
     *         mainly provided to speed up test for existence.
     */
    @Override
    public boolean hasField(int id)
    {

        // Primitive ids always count as present, even if never set; ids 8 and 9 are not keys here
        // and are only found if stored in the list.
        if (_primitiveFieldIdMap.containsKey(id))
            return true;

        synchronized (fields)
        {

            if (getLastIndexOfField(id, fields) != -1)
                return true;
            return false;
        }
    }

    /**
     * Returns all instances of all fields that have been set on this event. If a field has a value,
     * and that value has been set multiple times, all instances are returned.
     * 
     * @return
     */
    @Override
    public List<EvField> getAllFields()
    {

        List<EvField> ret = new ArrayList<EvField>();
        addPrimitiveFieldsToList(ret);

        synchronized (fields)
        {
            ret.addAll(fields);
        }
        return ret;
    }

    protected void addPrimitiveFieldsToList(List<EvField> list)
    {
        for (int fieldId : _primitiveFieldIdMap.keySet())
        {
            list.add(getPrimitiveValueAsEvField(fieldId));
        }
    }

    /**
     * Sets capacity of fields list to current number of fields.
     */
    public void compactEv()
    {
        synchronized (fields)
        {
            fields.trimToSize();
        }
        if (externalFields != null)
            externalFields.trimToSize();
    }

    protected boolean doneVirtualField = false;

    private VirtualFieldPopulator getVFP()
    {
        // Lazily cached across all events; unsynchronized, so concurrent first calls may each look
        // up the component, and a null result is retried on every call.
        if (_virtualFieldPopulator == null)
        {
            _virtualFieldPopulator = (VirtualFieldPopulator) EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
        }
        return _virtualFieldPopulator;
    }
    
    /**
     * return the event type of this event
     * 
     * @return event type
     */
    @Override
    public EventType getEventType() {
        VirtualFieldPopulator vfp = getVFP();
        if (vfp == null)
            return null;
        // Calls getVFP again; non-null here because the cache was set by the check above.
        XMLEventTypeCatalog typeCatalog = getVFP().getCatalog();
        EventType type = null;

        type = typeCatalog.getEventTypeFromID(getEventTypeId());

        return type;
    }

    /**
     * return the field. A returned field is assumed to be permanent. i.e. it doesn't automatically
     * disappear
     * 
     * @param lid
     * @return field or null
     */
    @Override
    public EvField getField(long lid)
    {
        EvField ret = getConcreteField(lid);
        if (ret == null)
        {
            // Field ids are ints; the upper 32 bits of lid are discarded.
            int id = (int) lid;
            synchronized (fields)
            {
                VirtualFieldPopulator vfp = getVFP();
                // Virtual fields are computed on demand only until populateVirtualFields has run;
                // afterwards a missing field stays null.
                if (vfp != null && vfp.isVirtualField(this, id) && !doneVirtualField)
                {
                    ret = vfp.populateVirtualField(this, id);
                }
            }
        }

        return ret;
    }

    private EvField getConcreteField(long lid)
    {
        int id = (int) lid;
        EvField ret = getPrimitiveValueAsEvField(id);

        if (ret == null)
        {
            synchronized (fields)
            {
                // Returns only the most recently added instance of the id; use getFields for all
                // occurrences.
                ret = fieldIdMap.get(new Integer(id));
            }
        }

        return ret;
    }

    @Override
    public EvField getPopulatedVirtualField(long lid)
    {
        return getConcreteField(lid);
    }

    public void populateVirtualFields()
    {
        if (!doneVirtualField)
        {
            VirtualFieldPopulator vfp = getVFP();
            if (vfp != null)
            {
                vfp.processEvent(this);
            }
        }
        // Set even when no populator exists, so a populator registered later is never applied to
        // this event.
        doneVirtualField = true;
    }

    /**
     * @param id
     * @return A list of all fields in insetion order of specified id, or null if none exists.
     */
    public List<EvField> getFields(int id)
    {

        // Primitive ids yield exactly one synthesized field; compound sub-fields are searched
        // recursively below.
        List<EvField> ret = new ArrayList<EvField>();
        EvField f = getPrimitiveValueAsEvField(id);

        if (f != null)
        {
            ret.add(f);
            return ret;
        }

        synchronized (fields)
        {
            findFieldInList(fields, id, ret);
        }
        // An empty result is reported as null, never as an empty list.
        return ret.size() == 0 ? null : ret;
    }

    private static void findFieldInList(List<EvField> srcList, int id, List<EvField> results)
    {
        if (srcList != null)
        {
            for (EvField field : srcList)
            {
                if (field.getId() == id)
                {
                    results.add(field);
                }
                if (field instanceof CompoundEvField)
                {
                    CompoundEvField cField = (CompoundEvField) field;
                    findFieldInList(cField.getSubFields(), id, results);
                }
            }
        }
    }

    /**
     * Get a primitive field as EvField type. Add to this list of primitives as required
     */
    public EvField getPrimitiveValueAsEvField(int id)
    {

        // Each call creates a new field object, so changes to the returned field do not reach the
        // event.
        switch (id)
        {
        case EvFieldCatalogConsts.Ev_TypeId: // event type id
        {
            return new LongEvField(id, getEventTypeId());
        }
        case EvFieldCatalogConsts.Ev_Id: // event id
        {
            return new LongEvField(id, getId());
        }
        case EvFieldCatalogConsts.Ev_Severity: // severity
        {
            return new ByteEvField(id, getSeverity());
        }
        case EvFieldCatalogConsts.Ev_RecvTime: // receive time
        {
            return new LongEvField(id, getRecvTime());
        }
        case EvFieldCatalogConsts.Ev_SrcId: // event source id
        {
            return new LongEvField(id, getEventSrcId());
        }
        case EvFieldCatalogConsts.Ev_Priority: // normalized severity
        {
            return new ByteEvField(id, getNormalizedSeverity());
        }
        case EvFieldCatalogConsts.Ev_HasExtFields: // has extended fields
        {
            return new BooleanEvField(id, hasExtendedFields());
        }
        case EvFieldCatalogConsts.Ev_MetaData: // metadata
        {
            return new ByteEvField(id, getEvMetaData());
        }
        }

        return null;
    }

    /**
     * Adds the specified field to the event.
     * 
     * @param field
     *            Field to be added to object
     */
    @Override
    public void addVirtualField(EvField field)
    {
        addField(field);
    }
    
    public void addField(EvField field)
    {
        int fId = field.getId();
        // getEvFieldDef must return a definition for every added id; the flag is only ever raised
        // here, never cleared except by field 9.
        if (!hasExtendedFields() && _catalog.getEvFieldDef(fId).isExtendedField())
        {
            setHasExtendedFields(true);
        }

        // Check if required field is primitive and set it using setter methods
        switch (fId)
        {
        case EvFieldCatalogConsts.Ev_Id: // event id
        {
            setId(((LongEvField) field).getLongValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_TypeId: // event type id
        {
            setEventTypeId(((LongEvField) field).getLongValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_Severity: // severity
        {
            setSeverity(((ByteEvField) field).getByteValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_RecvTime: // receive time
        {
            setRecvTime(((LongEvField) field).getLongValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_SrcId: // event source id
        {
            setEventSrcId(((LongEvField) field).getLongValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_HasExtFields: // has extended fields
        {
            setHasExtendedFields(((BooleanEvField) field).getBooleanValue());
            break;
        }
        case EvFieldCatalogConsts.Ev_MetaData: // metadata
        {
          setEvMetaData(((ByteEvField) field).getByteValue());
          break;
        }
        default:
        {
            // Append to the end of the list; the id map keeps the latest occurrence
            synchronized (fields)
            {
                fields.add(field);
                fieldIdMap.put(field.getId(), field);
            }
        }
        }
    }

    /**
     * @return type of object (primary event, filogic, ..).
     */
    public byte getEvObjectTypeCode()
    {
        return _objectType.getTypeCode();
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(getAllFields().toString());

        return b.toString();
    }

    /**
     * SimpleDateFormat is not thread safe and this instance is shared by all events.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss SSS");

    protected String getRecvTimeDisplayString()
    {
        return timeFormat.format(new Date(recvTime));
    }

    /**
     * Search backward, for most recently added field.
     */
    private static int getLastIndexOfField(int id, List<EvField> list)
    {
        if (list == null)
            return -1;
        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (list.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    protected final void addIfNotNull(List<EvField> list, EvField fld)
    {
        if (fld != null)
            list.add(fld);
    }

    public List<Integer> getExternalFieldIDs()
    {
        // Null until the first setExternalFieldID call.
        return externalFields;
    }

    public void setExternalFieldID(int id)
    {
        if (externalFields == null)
            externalFields = new ArrayList<Integer>();
        externalFields.add(id);
    }

    public boolean hasExtendedFields()
    {
        return containsExtendedFields;
    }

    private void setHasExtendedFields(boolean val)
    {
        containsExtendedFields = val;
    }

    public void setHasIPv6Address(boolean val)
    {
        containsIPv6Address = val;
    }

    public boolean hasIPv6Address()
    {
        return containsIPv6Address;
    }

    @Override
    public byte[] toBytes() throws IOException
    {
        return _objectType.getCodec().encode(this);
    }

    @Override
    public List<QueryField> getIndexableFields()
    {

        List<QueryField> fields = new ArrayList<QueryField>();
        for (EvField field : getAllFields())
        {
            if (field.isIndexed())
                fields.add(field);
        }
        return fields;
    }

    @Override
    public boolean includeInReports()
    {
        if (!includeInReport)
        {
            return false;
        }
        
        VirtualFieldPopulator vfp = getVFP();
        XMLEventTypeCatalog typeCatalog = vfp == null ? null : vfp.getCatalog();
        
        // check in the XML event catalog whether the event type is to be excluded from reports
        if (vfp != null)        
            return !typeCatalog.shouldExcludeFromReports(eventTypeId);
        else
            return true;
    }

    public void setIncludeInReport(boolean includeInReport)
    {
        this.includeInReport = includeInReport;
    }

    @Override
    public HashMap<String, String> asDisplayableRec()
    {
        logger.trace("asDisplayableRec - starts");
        HashMap<String, String> ret = new HashMap<String, String>();
        EvFieldCatalog catalog = this.getCatalog();
        //force virtual fields
        this.populateVirtualFields();
        logger.trace("asDisplayableRec - after populating virtual fields");
        List<EvField> fds = this.getAllFields();
        boolean isDescFieldExist = false;
        // getAllFields includes primitives, so the type id (3) is always present and rewritten to
        // its id half.
        for (EvField evF : fds)
        {
            // 11 is the description field
            if (evF.getId() == EvFieldCatalogConsts.Ev_Description)
                isDescFieldExist = true;

            String name = catalog.getEvFieldDef(evF.getId()).getName();

            // 3 is the event type id field; show only the original id part
            if (evF.getId() == EvFieldCatalogConsts.Ev_TypeId)
            {
                int origId = EvTypeIdUtils.getId(getEventTypeId());
                ret.put(name, String.valueOf(origId));
                continue;
            }
            ret.put(name, evF.getDisplayString(getEventTypeId()));
        }

        if(!isDescFieldExist)
        {
            EventTypeSpecificMethodManager eventMethodMgr = (EventTypeSpecificMethodManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.EVENT_REGENERATE_MANAGER);
            // Description is derived only when no field 11 exists; a missing manager component
            // throws NullPointerException here.
            EventTypeSpecificInterface inf = eventMethodMgr.getInterface(EvTypeIdUtils.getType(this.getEventTypeId()));
            if (inf != null)
            {
                String desc = inf.getDescription(this);
                ret.put(catalog.getEvFieldDef(EvFieldCatalogConsts.Ev_Description).getName(),desc);
            }
        }
        logger.trace("asDisplayableRec - ends");
        return ret;
    }

   @Override
   public org.apache.lucene.document.Document convertToDocument()
    {
        // Document and Field objects come from a per-thread context and are reused between calls,
        // so the returned document is overwritten by the next conversion on the same thread.
        org.apache.lucene.document.Document document = Store.luceneContext.get().getLuceneDocument();
        HashMap<Integer, Field> documentFields = Store.luceneContext.get().getLuceneFields();
        
        document.getFields().clear();
        List<QueryField> fields = this.getIndexableFields();
        
        // Keyed by id, so only one value per field id is indexed, the last one in getAllFields
        // order.
        HashMap<Integer, QueryField>  fieldMap = new HashMap<Integer, QueryField>();
        for( QueryField field : fields )
        {
            fieldMap.put(field.getId(), field);
        }
        
        EvFieldCatalog catalog = EvFieldCatalog.getInstance();
        for( QueryField f : fieldMap.values() )
        {
            QueryField field = f;
            // Virtual fields are not indexed; they are recomputed when needed.
            if (((EvField) field).isVirtual())
                continue;
            
            Field docField = documentFields.get(field.getId());
            
            if( docField!= null )
            {
                EvFieldDef fieldDef = catalog.getEvFieldDef(field.getId());
                EvFieldIndexer indexer = fieldDef.getIndexer();           
                indexer.setIndexFieldValue(fieldDef.getType(), field.getValue(), docField);
                document.add(docField);

            }
           else
            {
                logger.error("Lucene document Field not found : "+ field.getFieldName());
            }
         
        }
        byte[] data = null;
        try
        {
            // On encode failure the document is still returned, without a data field.
            data = this.toBytes();

        }
        catch (IOException e)
        {
            logger.error("exception in encode: "+e.getMessage());
        }
        if(data != null)
        {
            Field dataField = documentFields.get(Partition.DATA_FIELD_ID);
            if(dataField != null)
            {
                dataField.setBytesValue(data);
                document.add(dataField);
            }
        }

        return document;
    }

    @Override
    public QueryRecord.Type getRecordType()
    {
        return QueryRecord.Type.EVENT;
    }
 
    // Replacing the data field with the offset line field in the lucene document.
    public org.apache.lucene.document.Document convertToDocument(String dataOffset)
    {
        org.apache.lucene.document.Document doc = convertToDocument();
        
        // Removes the encoded event bytes so the stored "data" holds only the given offset string.
        doc.removeField("data");
        
        Field dataField = new Field("data", dataOffset ,
                Field.Store.YES, Field.Index.NO);
        
        doc.add(dataField);
            
        return doc;
        
    }
    
    public static org.apache.lucene.document.Document convertToDocument( String superDocId,
            byte[] superDocData)
    {
        org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();

        Field fable;

        // DocId
        fable = new Field("evDocID", superDocId, Field.Store.NO,
            Field.Index.NOT_ANALYZED_NO_NORMS);
        doc.add(fable);

        // data
        fable = new Field("data", superDocData, 0, superDocData.length);
        doc.add(fable);

        return doc;
    }
    
    @Override
    public long getPartitionTimestamp()
    {
        // events do not carry a partition timestamp
        return 0;
    }

    @Override
    public void setPartitionTimestamp(long timestamp)
    {
        // events do not carry a partition timestamp
    }
    
    /**
     * This method can be used to associate properties with an event.
     * Any property can be added including objects. Properties will
     * not be persisted.
     * 
     * @param key
     * @return an object for this request's property, or
     *         <code>null</code> if not defined
     */
    public Object getProperty( Object key )
    {
        return properties.get( key );
    }

    /**
     * This method can be used to associate properties with an event.
     * Any property can be added including objects. Properties will
     * not be persisted.
     * 
     * @param key
     * @param value
     * @return previous value or null if not set
     */
    public Object setProperty( Object key, Object value )
    {
        return properties.put( key, value );
    }
    
    /**
     * Declared after use but initialised per instance before any constructor body runs; not thread
     * safe and not encoded by toBytes.
     */
    protected Map<Object,Object> properties = new HashMap<Object,Object>();

}
