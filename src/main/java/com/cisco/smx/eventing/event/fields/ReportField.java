/*
 * Numeric report value tied to a catalog field id and to a QueryField.Type that sets the upper
 * bits of its stored id. It is built either from a separate id and type or from a packed stored
 * id, whose low 32 bits become the id and whose upper bits become the type. It is never indexed,
 * and it orders by value and then by catalog field name.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

public class ReportField implements NumericField, AssignableField, Comparable<ReportField>
{

    private long _value;
    private int _id;

    final static EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
    private Type _type;

    public Type get_type() {
		return _type;
	}


	public void set_type(Type _type) {
		this._type = _type;
	}


	public ReportField(int id, Type type, long value)
    {
        this._id = id;
        this._type = type;
        _value = value;
    }

    /**
     * E.g. 0x200000005 yields id 5 and type SUM; a mask that is not in the table leaves the type
     * null.
     */
    public ReportField(long id, long value)
    {
        this._id = (int)id;
        this._type = Type.getTypeFromId(id);
        _value = value;
    }

    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public int hashCode()
    {
        // The long value is added into an int, so only the low 32 bits of the sum affect the hash.
        int ret = _id + _type.getMask();
        ret += _value;
        return ret;
    }

    @Override
    public String getFieldName()
    {
        return _catalog.getEvFieldDef(_id).getName();
    }

    @Override
    public long getStoredId()
    {
        return _type.convertIdToStoredId(_id);
    }

    @Override
    public void incrementValue(long value)
    {
        _value += value;
    }

    @Override
    public void setValue(long value)
    {
        _value = value;
    }

    @Override
    public long getLongValue()
    {
        return _value;
    }

    @Override
    public Object getComparableValue()
    {
        return getValue();
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public String getIndexIdString()
    {
        return Long.toHexString(getStoredId());
    }

    @Override
    public boolean isIndexed()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getFieldName() + "(" + _type + ")(" + _id + ")=" + _value;
    }

    @Override
    public String getDisplayString()
    {
        return Long.toString(_value);
    }

    public int compareTo(ReportField field)
    {
        int ret = Long.valueOf(_value).compareTo(Long.valueOf(field.getLongValue()));

        if(ret == 0)
        {
            // Equal values fall back to name order, which looks up both ids in the catalog.
            ret = getFieldName().compareTo(field.getFieldName());
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof ReportField))
        {
            return false;
        }
        ReportField field = (ReportField)obj;

        // Two fields first have to share a stored id, so the same id under different types is
        // unequal, and only then are their values compared.
        if(field.getStoredId() != getStoredId())
        {
            return false;
        }

        return this.getValue().equals(field.getValue());
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        this._value = value.getLongValue();
    }

	@Override
	public int getValueHashCode() {
		return getValue().hashCode();
	}
}
