/*
 * Base of the event field types: each field carries an int catalog id, and subclasses supply the
 * value and its display text. Name, index flag and field type are looked up by that id in the
 * shared EvFieldCatalog instance. In this base class, equality and hashing combine the id with the
 * subclass value, so two fields match only when both id and value are equal.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class EvField implements QueryField
{
    private int _id;
    private boolean _isVirtual = false;

    final static EvFieldCatalog _catalog = EvFieldCatalog.getInstance();

	private static Logger logger = LoggerFactory.getLogger(EvField.class);
    
    public EvField(int id)
    {
        this._id = id;
    }

    protected EvField()
    {

    }

    public int getId()
    {
        return _id;
    }
    
    /**
     * Plain event fields are stored under their own id, whereas ReportField adds a type mask in
     * the upper 32 bits.
     */
    public long getStoredId()
    {
        return _id;
    }    

    public void setId(short id)
    {
        _id = id;
    }

    public Object getComparableValue()
    {
        return getValue();
    }

    public abstract String getDisplayString();
    public abstract String getDisplayString(Long eventTypeId);    

    @Override
    public String toString()
    {
        return getFieldName() + "(" + _id + ")=" + getDisplayString();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;
        if(obj != null && obj instanceof EvField)
        {
            EvField e = (EvField)obj;
            if(e._id == _id)
            {
                ret = e.getValue().equals(getValue());
            }
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return _id + getValue().hashCode();
    }

    public int getValueHashCode()
    {
        return getValue().hashCode();
    }

    public String getFieldName()
    {
        String ret = "Unkown";
        try
        {
            // Any exception from the catalog lookup is logged and the fallback name is kept, so
            // the name lookup in toString does not throw.
            ret = _catalog.getEvFieldDef(_id).getName();
        }
        catch (Exception e)
        {
        	logger.error(e.getMessage());
        }
        return ret;
    }

    public boolean isIndexed()
    {
        return _catalog.getEvFieldDef(getId()).isIndexedField();
    }

    public String getIndexIdString()
    {
        // The index key is the id in lowercase hex with no padding, e.g. id 26 gives "1a".
        return Long.toHexString(getId());
    }

    public EvFieldDef.EvFieldType getFieldType()
    {
        return _catalog.getEvFieldDef(getId()).getType();
    }

    /**
     * Returns the long equivalent for this field
     */
    public long defaultLongRepresentation()
    {
        return 1L;
    }

    public boolean isVirtual()
    {
        return _isVirtual;
    }

    public void setVirtual(boolean isVirtual)
    {
        _isVirtual = isVirtual;
    }

    public boolean isDiscarded()
    {
       return false;
    }
}
