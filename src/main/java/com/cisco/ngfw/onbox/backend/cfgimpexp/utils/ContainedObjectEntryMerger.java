package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This merger class merges and sorts all entries of old and imported children of a parent object
 * to generate a list of instances of ContainedObjectEntry, used for creating config backup zip file
 * and applying import.
 *
 */
@Component
public class ContainedObjectEntryMerger {

    /**
     * Holds one child of a container: its uuid, its 0-based position (-1 means no position) and
     * the action the merge assigns to it.
     */
    public static class ContainedObjectEntry {
        public String uuid = null;
        public int index = -1;
        public ActionType action = null;
        public boolean fromInput = false;// indicate pre(false) or post(true)

        public ContainedObjectEntry(String uuid, Integer indexInteger, String actionStr, boolean fromInput) {
            this.uuid = uuid;
            // A null index maps to -1, which populateEntryMaps treats as un-indexed.
            this.index = indexInteger == null ? -1 : indexInteger;
            // valueOf throws IllegalArgumentException for any string that is not an ActionType
            // constant name.
            this.action = actionStr == null ? null : ActionType.valueOf(actionStr);
            this.fromInput = fromInput;
        }

        @Override
        public String toString() {
            return String.format("[uuid:%s, index:%s, action:%s, fromInput:%s]", uuid, ""+index, ""+action, ""+fromInput);
        }
    }

    /**
     * uuid is a value of ContainedObjectEntry.
     *
     * action value for entries from import input will be overwritten.
     * for entries from DB pre-import, uuid is required not-null and action will be set to null;
     * for entries from import input, uuid is required not-null.
     * Other fields & properties of input entries are not changed.
     *
     *
     * @pre entriesFromDbPreImport is required not-null
     * @param entriesFromImportInput
     * @param entriesFromDbPreImport
     * @return merged list of entries sorted by "index"; but in case mixing of indexed and un-indexed entries, the action could be changed.
     */
    public List<ContainedObjectEntry> mergeEntriesForImport(Class modelClass,
            List<ContainedObjectEntry> entriesFromImportInput,
            List<ContainedObjectEntry> entriesFromDbPreImport) {

        // Both maps are keyed by uuid, so a later entry with a duplicate uuid replaces the earlier
        // one in the map, though every entry is still walked from the lists.
        Map<String, ContainedObjectEntry> uuidToOldEntryMap = null; // keep key-value pair from pre-import DB
        uuidToOldEntryMap = new HashMap<String, ContainedObjectEntry>(entriesFromDbPreImport.size());
        Map<String, ContainedObjectEntry> uuidToInputEntryMap = null; // keep key-value pair from import input
        uuidToInputEntryMap = new HashMap<String, ContainedObjectEntry>(entriesFromImportInput.size());

        List<ContainedObjectEntry> indexedInputEntries = new ArrayList<ContainedObjectEntry>(entriesFromImportInput.size());
        List<ContainedObjectEntry> notIndexedInputEntries = new ArrayList<ContainedObjectEntry>(entriesFromImportInput.size());

        // This step rewrites actions in place: old entries get null, input entries get only DEL or
        // CREATE, so the branches below see no other input action.
        populateEntryMaps(modelClass, entriesFromImportInput,
                entriesFromDbPreImport,
                uuidToOldEntryMap,
                uuidToInputEntryMap,
                indexedInputEntries,
                notIndexedInputEntries);

        List<ContainedObjectEntry> mergedEntries = new ArrayList<ContainedObjectEntry>(entriesFromImportInput.size() + entriesFromDbPreImport.size());

        //
        // handle entries from pre-import DB
        //
        for(ContainedObjectEntry entry : entriesFromDbPreImport) {
            // Old entries keep their DB order here; un-indexed input entries that match by uuid
            // take the old entry's place, and indexed ones are left for the indexed pass below.
            ContainedObjectEntry inputEntry = uuidToInputEntryMap.get(entry.uuid);
            if(inputEntry != null) { // input entry replaces the old one
                if(inputEntry.action != ActionType.DEL
                        && inputEntry.action != ActionType.DEL_CONTAINED ) { // entries with DEL action are dropped

                    // A matched input entry becomes EDIT. An indexed one is placed only by the
                    // indexed pass below.
                    inputEntry.action = ActionType.EDIT;
                    if(inputEntry.index < 0) mergedEntries.add(inputEntry);
                }
                continue;
            }

            // put this old entry into merged list.
            mergedEntries.add(entry);
        }

        //
        // handle the indexed entries from import input, except for DEL
        //
        Comparator<ContainedObjectEntry> comp = new Comparator<ContainedObjectEntry>() {
            @Override
            public int compare(ContainedObjectEntry arg0, ContainedObjectEntry arg1) {
                if(arg0.index < arg1.index) return -1;
                if(arg0.index > arg1.index) return 1;
                return 0;
            }
        };
        // sort out indexedInputEntries
        ContainedObjectEntry[] indexedInputArr = indexedInputEntries.toArray(new ContainedObjectEntry[indexedInputEntries.size()]);
        // Inserting in ascending index order makes each index refer to the list as already built.
        // For example, CREATE entries at 0 and 2 on [A,B] give [X,A,B], then [X,A,Y,B].
        Arrays.sort(indexedInputArr, comp);
        List<ContainedObjectEntry> indexedNotInserted = new ArrayList<ContainedObjectEntry>(indexedInputArr.length);
        for(ContainedObjectEntry inputEntry : indexedInputArr) {
            // The first pass left indexed EDIT entries out of the list, so they are placed here
            // like CREATE entries and no removal shifts an entry already placed at its index.
            if(inputEntry.action == ActionType.CREATE || inputEntry.action == ActionType.EDIT) {
                // An index past the end is deferred, so that un-indexed CREATE entries are
                // appended first and the index can still land inside the list later.
                if(inputEntry.index >= mergedEntries.size()) {
                    indexedNotInserted.add(inputEntry);
                } else {
                    mergedEntries.add(inputEntry.index, inputEntry);
                }
            }
        } // done "for(ContainedObjectEntry inputEntry : indexedInputArr)"

        //
        // handle not-indexed entries from import input
        //
        for(ContainedObjectEntry inputEntry : notIndexedInputEntries) {
            // Un-indexed EDIT entries were already placed in the first loop, and DEL entries are
            // dropped, so only new entries are appended, in input order.
            if(inputEntry.action == ActionType.CREATE) {
                mergedEntries.add(inputEntry);
            }
        }

        //
        // handle indexed-but-not-inserted entries
        //
        for(ContainedObjectEntry inputEntry : indexedNotInserted) {
            // Deferred entries stay in ascending index order. Any that are still too far out are
            // appended, so their final position may be smaller than their index.
            if(inputEntry.index < mergedEntries.size())
                mergedEntries.add(inputEntry.index, inputEntry);
            else
                mergedEntries.add(inputEntry);
        }

        return mergedEntries;
    }

    private void populateEntryMaps(Class modelClass,
            List<ContainedObjectEntry> entriesFromImportInput,
            List<ContainedObjectEntry> entriesFromDbPreImport,
            Map<String, ContainedObjectEntry> uuidToOldEntryMap,
            Map<String, ContainedObjectEntry> uuidToInputEntryMap,
            List<ContainedObjectEntry> indexedInputEntries,
            List<ContainedObjectEntry> notIndexedInputEntries) {

        // Every old entry must have a non-empty uuid; the merge matches entries by uuid.
        for(ContainedObjectEntry entry : entriesFromDbPreImport) {
            if(StringUtils.isEmpty(entry.uuid))
                throw new IllegalArgumentException("Field uuid is empty in pre-import-DB-entry");
            // Resetting these fields means the caller's values on DB entries are ignored.
            entry.fromInput = false;
            entry.action = null;// overwrite action
            uuidToOldEntryMap.put(entry.uuid, entry);
        }
        for(ContainedObjectEntry entry : entriesFromImportInput) {
            // Marked before the uuid check, so an entry that throws has still been flagged as
            // input.
            entry.fromInput = true;
            if(StringUtils.isEmpty(entry.uuid))
                throw new IllegalArgumentException("Field uuid is empty in input-entry");
            uuidToInputEntryMap.put(entry.uuid, entry);
            // Only non-negative indexes count as positions; -1 from a null index goes to the
            // un-indexed list.
            if(entry.index >= 0) {
                indexedInputEntries.add(entry);
            } else {
                notIndexedInputEntries.add(entry);
            }
            // Both delete actions become DEL, and every other action, null included, becomes
            // CREATE. An input entry's action on entry to this method only decides delete or not.
            if(entry.action == ActionType.DEL || entry.action == ActionType.DEL_CONTAINED) {
                entry.action = ActionType.DEL;// always change entry with DEL action
            } else {
                entry.action = ActionType.CREATE;
            }
        }

    }


}
