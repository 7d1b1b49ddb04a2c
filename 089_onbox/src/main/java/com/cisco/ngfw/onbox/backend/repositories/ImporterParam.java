package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.relations.ObjectState;

/**
 * @see RepositoryParam
 *
 * This class represent all the params that will be passed
 * to the repository APIs which will do the actual reading from Neo4j and 
 * writing to Neo4j
 */

public class ImporterParam extends RepositoryParam {

    /**
     * Null means no state is forced.
     */
    private ObjectState forcedState; // used during import


    /**
     * Chained setter to set the forcedState field and return the param object
     * @param forcedState the state to force
     * @return this param object
     */
    public ImporterParam forcedState(ObjectState forcedState) {
        this.forcedState = forcedState;
        return this;
    }

    public void setForcedState(ObjectState forcedState) {
        this.forcedState = forcedState;
    }

    public ObjectState getForcedState() {
        return forcedState;
    }
    /**
     * Key for storing the Neo4j transaction handle in the param's custom values.
     */
    public static final String TXHANDLE_CUSTOM_KEY = "NEO4JTRANSACTIONHANDLE";

}
