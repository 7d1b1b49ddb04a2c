/*
 * Immutable holder for an entity's level, type, numeric id and UUID, with value equality over all
 * four fields so instances can serve as hash keys or set members.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import java.util.Objects;

/**
 * Represents an entity with 
 * level->Entity level
 * type->Entity type
 * id->ID
 * uuid->UUID
 * 
 */
public class IncomingEntityMetadata {
    /**
     * All fields are final and set only in the constructor, which does no checks, so any of them
     * may be null.
     */
    private final Integer level;
    private final String type;
    private final Long id;
    private final String uuid;

    public IncomingEntityMetadata(Integer level, String type, Long id, String uuid) {
        this.level = level;
        this.type = type;
        this.id = id;
        this.uuid = uuid;
    }

    public Integer getLevel() {
        return level;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base-class instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IncomingEntityMetadata that = (IncomingEntityMetadata) o;
        // Fields are compared with Objects.equals, so a null field here is
        // handled without throwing.
        return Objects.equals(level, that.level) && 
               Objects.equals(type, that.type) && 
               Objects.equals(id, that.id) && 
               Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes; a
        // null field contributes zero.
        return Objects.hash(level, type, id, uuid);
    }
}
