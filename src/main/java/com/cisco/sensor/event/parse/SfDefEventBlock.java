/*
 * Immutable description of one block type, whose values are set once at construction and exposed
 * through getters.
 */
package com.cisco.sensor.event.parse;

import java.util.Map;

/**
 * Definition of one sensor event block type: its name, block type number, the event type it
 * yields and its data fields by name.
 */
public class SfDefEventBlock {

    private final String name;
    private final boolean singleEntryBlock;
    private final int blockType;
    private final int evEventType;
    /**
     * Keyed by field name. The map is neither copied nor wrapped, so later changes made by the
     * caller show through getFieldDefs.
     */
    private final Map<String, SfDefEventField> fieldDefs;
    private final boolean ignoredByParser;

    public SfDefEventBlock(String name, boolean singleEntryBlock, int blockType, int evEventType,
            Map<String, SfDefEventField> fieldDefs, boolean ignoredByParser) {
        this.name = name;
        this.singleEntryBlock = singleEntryBlock;
        this.blockType = blockType;
        this.evEventType = evEventType;
        this.fieldDefs = fieldDefs;
        this.ignoredByParser = ignoredByParser;
    }

    public String getName() {
        return name;
    }

    public boolean isSingleEntryBlock() {
        return singleEntryBlock;
    }

    public int getBlockType() {
        return blockType;
    }

    public int getEvEventType() {
        return evEventType;
    }

    public Map<String, SfDefEventField> getFieldDefs() {
        return fieldDefs;
    }

    public boolean isIgnoredByParser() {
        return ignoredByParser;
    }
}
