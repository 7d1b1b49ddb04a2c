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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IncomingEntityMetadata that = (IncomingEntityMetadata) o;
        // Fields are compared with equals directly, so a null field here throws
        // NullPointerException.
        return level.equals(that.level) && 
               type.equals(that.type) && 
               id.equals(that.id) && 
               uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, type, id, uuid);
    }
}
