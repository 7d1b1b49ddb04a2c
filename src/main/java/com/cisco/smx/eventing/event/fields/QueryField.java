/*
 * Common view of event fields and report fields for querying: id, stored id, value forms and index
 * key. Its Type enum packs a kind mask into the upper 32 bits of a stored id.
 */
package com.cisco.smx.eventing.event.fields;

import java.util.HashMap;

public interface QueryField
{

    public int getId();

    public String getFieldName();

    public long getStoredId();

    public Object getComparableValue();

    public Object getValue();

    public String getIndexIdString();

    public boolean isIndexed();


    public String getDisplayString();

    public int getValueHashCode();

    public enum Type
    {
        EVENT_CATALOG_FIELD (0),
        KEY (1),
        SUM (2),
        COUNT (4),
        REPORT_ID(8),
        MIN(22),
        MAX(50),
        AVG(100);


        private int _upperBitMask;

        Type(int upperBitMask)
        {
            _upperBitMask = upperBitMask;
        }

        static private HashMap<Integer, Type> maskMap = new HashMap<Integer, Type>();

        static
        {
            for(Type type : Type.values())
            {
                maskMap.put(type._upperBitMask, type);
            }
        }

        static public Type getTypeFromId(long id)
        {
            // Reads back the upper 32 bits of a stored id; a mask not in the table returns null.
            int mask = (int)(id >> 32);
            return maskMap.get(mask);
        }

        public long convertIdToStoredId(int id)
        {
            // The int id fills the low 32 bits, e.g. SUM (mask 2) with id 5 gives 0x200000005.
            long ret = id;
            long upperBits = _upperBitMask;
            ret |= upperBits << 32;
            return ret;
        }

        public int getMask()
        {
            return _upperBitMask;
        }


    }
}
