/*
 * A Neo4j node base whose subclasses keep their own state field behind the abstract accessors,
 * while the timestamp lives here.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base of the deployed-data caches kept in the database. Each cache is in one state and carries the
 * time it was written, so the most recent deployed cache can be picked and old historic ones purged.
 */
@NodeEntity
public abstract class DbCacheEntityBase extends ManagementEntity {

    /**
     * DEPLOYING while a deployment builds the cache, DEPLOYED once it is the one in force,
     * HISTORIC after a newer cache replaced it.
     */
    public enum DbCacheState {
        DEPLOYING,
        DEPLOYED,
        HISTORIC
    }

    /**
     * A long that is 0 until set; comparing it orders caches by when they were written.
     */
    private long timestamp;

    /**
     * Each subclass stores the state itself.
     */
    public abstract DbCacheState getState();

    public abstract void setState(DbCacheState state);

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
