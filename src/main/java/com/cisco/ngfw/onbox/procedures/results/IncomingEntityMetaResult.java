/*
 * Holds one row of entity metadata as four public fields, with value equality and a matching hash
 * over all four, so equal rows match in hash-based collections.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.Objects;

public class IncomingEntityMetaResult {
    public Number level;
    public Number id;
    public String uuid;
    public String type;

    public IncomingEntityMetaResult(Number level, Number id, String uuid, String type) {
        this.level = level;
        this.id = id;
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IncomingEntityMetaResult that = (IncomingEntityMetaResult) o;

        // All four fields of this object must be non-null here, and Number equality also compares
        // types, so an Integer 1 level never equals a Long 1 level.
        return level.equals(that.level) && id.equals(that.id) && uuid.equals(that.uuid) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, id, uuid, type);
    }
}
