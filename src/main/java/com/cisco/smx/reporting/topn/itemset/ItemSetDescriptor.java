/*
 * Defines how records are grouped and valued for a report and owns the shared bookkeeping: key
 * fields, value descriptors per value field, a totals item set and the value fields due for a
 * prune. Item sets allocated here are inner TotalledItemSets, which add each record to themselves
 * and then to the totals while holding the totals' lock. shouldPrune records full fields, and they
 * stay recorded until clearFullValueFieldIds is called after the prune. blankCopy yields a
 * descriptor with new counters and new totals.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.QueryField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes the item sets of a report: the key fields that group records into item sets and,
 * per value field, the descriptors of the values computed for each item set. It also keeps the
 * totals over all records and knows when the lossy values call for a prune.
 */
public class ItemSetDescriptor {

    /**
     * A key field of a report: records without a MUST key field are not counted; a TRACK key field
     * is taken when present.
     */
    public static class KeyField {

        public enum KeyOccur {
            MUST, TRACK
        }

        private final long id;
        private final KeyOccur occur;

        public KeyField(long id, KeyOccur occur) {
            this.id = id;
            this.occur = occur;
        }

        public long getId() {
            return id;
        }

        public KeyOccur getOccur() {
            return occur;
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers both id and occur, so one field as MUST and as TRACK makes two
            // distinct members of a key set.
            return o instanceof KeyField && ((KeyField) o).id == id && ((KeyField) o).occur == occur;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id) * 31 + occur.hashCode();
        }

        @Override
        public String toString() {
            return id + ":" + occur;
        }
    }

    private final Set<KeyField> keyFields;
    private final Map<Long, List<ItemDescriptor>> valueDescriptors;
    /**
     * Filled by shouldPrune and emptied only by clearFullValueFieldIds, always under this object's
     * monitor.
     */
    private final Set<Long> fullValueFieldIds = new HashSet<Long>();
    private final ItemSet totals;

    public ItemSetDescriptor(Set<KeyField> keyFields, Map<Long, List<ItemDescriptor>> valueDescriptors) {
        this.keyFields = keyFields;
        this.valueDescriptors = valueDescriptors;
        // the totals count every value exactly
        Map<Long, List<ItemDescriptor>> accurate = new HashMap<Long, List<ItemDescriptor>>();
        // Each descriptor is mirrored by a new accurate one, so the totals never prune and share
        // no counters with the report's items.
        for (Map.Entry<Long, List<ItemDescriptor>> entry : valueDescriptors.entrySet()) {
            List<ItemDescriptor> descs = new ArrayList<ItemDescriptor>();
            for (ItemDescriptor desc : entry.getValue()) {
                descs.add(new AccurateItemDescriptor(desc.getFieldId(), desc.drivingField(), desc.getOperator()));
            }
            accurate.put(entry.getKey(), descs);
        }
        // The private constructor gives the totals' own descriptor a null totals, which keeps
        // construction from recursing. The totals set is a plain ItemSet, so records added to it
        // go nowhere else.
        this.totals = new ItemSet(new ItemSetDescriptor(keyFields, accurate, null), new HashSet<QueryField>());
    }

    private ItemSetDescriptor(Set<KeyField> keyFields, Map<Long, List<ItemDescriptor>> valueDescriptors, ItemSet totals) {
        this.keyFields = keyFields;
        this.valueDescriptors = valueDescriptors;
        this.totals = totals;
    }

    public static Set<KeyField> mustOccurFields(Collection<Long> fieldIds) {
        return keyFields(fieldIds, KeyField.KeyOccur.MUST);
    }

    public static Set<KeyField> trackOccurFields(Collection<Long> fieldIds) {
        return keyFields(fieldIds, KeyField.KeyOccur.TRACK);
    }

    private static Set<KeyField> keyFields(Collection<Long> fieldIds, KeyField.KeyOccur occur) {
        // The LinkedHashSet keeps the caller's field order and drops duplicate ids.
        Set<KeyField> ret = new LinkedHashSet<KeyField>();
        for (Long id : fieldIds) {
            ret.add(new KeyField(id, occur));
        }
        return ret;
    }

    public Set<KeyField> getKeyFields() {
        return keyFields;
    }

    public Map<Long, List<ItemDescriptor>> getValueDescriptorMap() {
        return valueDescriptors;
    }

    public List<ItemDescriptor> getValueDescriptor(long fieldId) {
        return valueDescriptors.get(fieldId);
    }

    public Set<Long> getValueFieldIds() {
        return valueDescriptors.keySet();
    }

    /**
     * @return the value fields whose lossy counting reached a bucket boundary
     */
    public synchronized Set<Long> getFullValueFieldIds() {
        // Returns a copy, so the caller can iterate while another thread adds to the set.
        return new HashSet<Long>(fullValueFieldIds);
    }

    public synchronized void clearFullValueFieldIds() {
        fullValueFieldIds.clear();
    }

    /**
     * @return true when a lossy value reached a bucket boundary, so the item sets are to be pruned
     */
    public synchronized boolean shouldPrune() {
        // Each full descriptor marks its value field. A field stays marked after its descriptor
        // takes the next value and is no longer full, until the set is cleared.
        for (Map.Entry<Long, List<ItemDescriptor>> entry : valueDescriptors.entrySet()) {
            for (ItemDescriptor desc : entry.getValue()) {
                if (desc.isFull()) {
                    fullValueFieldIds.add(entry.getKey());
                }
            }
        }
        return !fullValueFieldIds.isEmpty();
    }

    /**
     * @return a new item set of these keys; its records also count in the totals
     */
    public ItemSet allocateItemSet(Set<? extends QueryField> keys) {
        // A boost of 0 makes getBoost return 0 whatever threshold it is given.
        return new TotalledItemSet(keys, 0f);
    }

    /**
     * @return a new item set of keys that were in the report before: it is kept at a prune as long
     *         as the boost allows
     */
    public ItemSet allocateAlumniItemSet(Set<? extends QueryField> keys, float boost) {
        return new TotalledItemSet(keys, boost);
    }

    public ItemSet getTotals() {
        return totals;
    }

    /**
     * @return a descriptor of the same keys and values with nothing counted
     */
    public ItemSetDescriptor blankCopy() {
        // Key fields are shared with the copy; only the value descriptors are renewed, and the
        // public constructor builds new totals for it.
        Map<Long, List<ItemDescriptor>> copy = new HashMap<Long, List<ItemDescriptor>>();
        for (Map.Entry<Long, List<ItemDescriptor>> entry : valueDescriptors.entrySet()) {
            List<ItemDescriptor> descs = new ArrayList<ItemDescriptor>();
            for (ItemDescriptor desc : entry.getValue()) {
                descs.add(desc.blankCopy());
            }
            copy.put(entry.getKey(), descs);
        }
        return new ItemSetDescriptor(keyFields, copy);
    }

    @Override
    public String toString() {
        return "ItemSetDescriptor [keys=" + keyFields + ", values=" + valueDescriptors.keySet() + "]";
    }

    /**
     * Non-static, so each item set reaches the totals of the descriptor that allocated it.
     */
    private class TotalledItemSet extends ItemSet {

        private final float boost;

        TotalledItemSet(Set<? extends QueryField> keys, float boost) {
            super(ItemSetDescriptor.this, keys);
            this.boost = boost;
        }

        @Override
        protected float getBoost(float thresholdBoost) {
            // The stored boost is scaled by the caller's threshold: a boost of 0.5 with a
            // threshold of 0.4 gives 0.2.
            return boost * thresholdBoost;
        }

        @Override
        public void addRecord(QueryRecord record) {
            // The item set's own values are updated first, then the totals. The lock on totals
            // serialises the many item sets that feed that one set.
            super.addRecord(record);
            synchronized (totals) {
                totals.addRecord(record);
            }
        }
    }
}
