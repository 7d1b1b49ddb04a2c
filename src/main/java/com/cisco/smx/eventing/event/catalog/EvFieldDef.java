/*
 * Describes one event field in the catalog: its numeric id, name and value type, and how it is
 * encoded, indexed, shown and filtered. The nested EvFieldType enum builds field values: each
 * constant turns a raw value into the matching EvField subclass, and its one-argument form
 * supplies a type-specific default before delegating to the two-argument form. getInstance on a
 * definition passes a raw value through the definition's own type with its own id. getIndexField
 * hands the hexadecimal id to the configured indexer to build a Lucene field. All state is set
 * through setters after construction, so type and indexer must be set before those two calls.
 */
package com.cisco.smx.eventing.event.catalog;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.event.codec.EvFieldCodec;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.ByteEvField;
import com.cisco.smx.eventing.event.fields.CompoundEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.FloatEvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.fields.TimeEvField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Field;

public class EvFieldDef {

    private String name;
    private int id;
    private String description;
    private EvFieldType type;

    /**
     * Each constant pairs a default value with a conversion; numeric constants accept either a
     * Number or a base-10 integer String via asNumber, while the others cast the value and throw
     * ClassCastException on any other type.
     */
    public enum EvFieldType {
        BYTE {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Integer.valueOf(0));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                // Narrowing keeps only the low 8 bits, so 300 (given as 300 or "300") becomes 44
                // and 128 becomes -128.
                return new ByteEvField(id, asNumber(val).byteValue());
            }
        },
        INT {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Integer.valueOf(0));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new IntEvField(id, asNumber(val).intValue());
            }
        },
        LONG {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Long.valueOf(0L));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new LongEvField(id, asNumber(val).longValue());
            }
        },
        TIME {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Long.valueOf(0L));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new TimeEvField(id, asNumber(val).longValue());
            }
        },
        FLOAT {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Double.valueOf(0.0));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                // Strings go through Long.parseLong, so a String such as "1.5" throws
                // NumberFormatException here; only Number inputs can carry a fraction.
                return new FloatEvField(id, asNumber(val).floatValue());
            }
        },
        BOOLEAN {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, Boolean.valueOf(false));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                // The value must already be a Boolean; a String such as "true" is not converted.
                return new BooleanEvField(id, (Boolean) val);
            }
        },
        IP_ADDRESS {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, "0.0.0.0");
            }

            @Override
            public EvField getInstance(int id, Object val) {
                // Accepts the address either as raw bytes or as its text form; this constant's
                // default uses the text form.
                if (val instanceof byte[]) {
                    return new IpAddressEvField(id, (byte[]) val);
                } else {
                    return new IpAddressEvField(id, (String) val);
                }
            }
        },
        STRING {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, "");
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new StringEvField(id, (String) val);
            }
        },
        COMPOUND {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, new ArrayList<EvField>(0));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                // Unchecked raw cast: the list's elements are not checked here.
                return new CompoundEvField(id, (List) val);
            }
        },
        /**
         * Both wildcard constants build the same StringEvField as STRING; only the type tag
         * differs.
         */
        WILDCARD {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, "");
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new StringEvField(id, (String) val);
            }
        },
        IFC_WILDCARD {
            @Override
            public EvField getInstance(int id) {
                return getInstance(id, "");
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new StringEvField(id, (String) val);
            }
        },UUID {
            @Override
            public EvField getInstance(int id) {
                // The default is Util's zero UUID constant converted from hex text to bytes, so
                // the two-argument form receives the byte[] it requires.
                return getInstance(id, Util.convertToBytesFromHexString(Util.ZERO_UUID_STR));
            }

            @Override
            public EvField getInstance(int id, Object val) {
                return new UUIDEvField(id, (byte[]) val);
            }
        };

        public abstract EvField getInstance(int id);

        public abstract EvField getInstance(int id, Object val);

    }

    public static enum UsedIn {

        DEVICE_EVENTS,AUDIT, SYSTEM_EVENTS,ALERTS,ASA,CX,AUTH

    }

    /**
     * Starts empty; getUsedIn returns this same set and setUsedIn replaces the reference, so
     * callers share one mutable set.
     */
    private Set<UsedIn> uses=new HashSet<EvFieldDef.UsedIn>();
    private boolean extendedField;
    private EvFieldCodec codec;
    private boolean indexedField;
    private EvFieldIndexer indexer;
    /**
     * Defaults: shown in the UI, left out of syslog, filterable.
     */
    private boolean excludeFromUi = false;
    private boolean includeInSyslog = false;
    private boolean filterable = true;
    private String label;
    private String values;
    private String discardFilter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The index field name is the id in lower-case hex, e.g. 255 gives "ff"; the int is widened to
     * long first, so -1 gives sixteen f digits.
     */
    public String getIndexIdString() {
        return Long.toHexString(getId());
    }

    public boolean isExcludeFromUi() {
        return excludeFromUi;
    }

    public void setExcludeFromUi(boolean excludeFromUi) {
        this.excludeFromUi = excludeFromUi;
    }

    public boolean isIncludedInSyslog() {
        return includeInSyslog;
    }

    public void setIncludeInSyslog(boolean includeInSyslog) {
        this.includeInSyslog = includeInSyslog;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EvFieldType getType() {
        return type;
    }

    public Set<UsedIn> getUsedIn(){
    	return uses;
    }
    public void setUsedIn(Set<UsedIn> u){
    	uses=u;
    }

    public void setType(EvFieldType type) {
        this.type = type;
    }

    public boolean isExtendedField() {
        return extendedField;
    }

    public void setExtendedField(boolean extendedField) {
        this.extendedField = extendedField;
    }

    public EvFieldCodec getCodec() {
        return codec;
    }

    public void setCodec(EvFieldCodec codec) {
        this.codec = codec;
    }

    public boolean isIndexedField() {
        return indexedField;
    }

    public void setIndexedField(boolean indexField) {
        this.indexedField = indexField;
    }

    public EvFieldIndexer getIndexer() {
        return indexer;
    }

    public void setIndexer(EvFieldIndexer indexer) {
        this.indexer = indexer;
    }

    /**
     * Hiding a field from the UI also makes it unfilterable regardless of the flag:
     * filterable=true with excludeFromUi=true returns false.
     */
    public boolean getFilterable() {
        return !excludeFromUi && filterable;
    }


    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValues(){
        return values;
    }

    /**
     * Builds a value for this field with its own id; the type must be set.
     */
    public EvField getInstance(Object val){
        return getType().getInstance(getId(), val);
    }

    public void setValues(String values) {
        this.values = values;
    }

    public void setDiscardFilter(String discardFilter) {
        this.discardFilter=discardFilter;
    }
    public String getDiscardFilter() {
        return discardFilter;
    }


    /**
     * Strings are parsed as base-10 longs, so "0x10" or " 5" throw NumberFormatException; any
     * other value is cast to Number, and the caller narrows it to the target width.
     */
    private static Number asNumber(Object val){
        if (val instanceof String){
            return Long.parseLong((String)val, 10);
        }
        else{
            return ((Number)val);
        }
    }

    @Override
    public String toString() {
        // Capacity covers the name plus the fixed labels and a short id; StringBuilder grows if
        // the id is longer.
        final StringBuilder b = new StringBuilder(getName().length() + 12);
        b.append("Name=").append(getName());
        b.append(" Id=").append(getId());
        return b.toString();

    }

    /**
     * The indexer must be set; the Lucene field is keyed by getIndexIdString, so the index uses
     * the hex id rather than the name.
     */
    public Field getIndexField(Field.Store storeType,Field.Index indexType) {
        return this.indexer.getIndexField(this.getIndexIdString(),storeType,indexType);
    }

}
