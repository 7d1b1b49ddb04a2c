/*
 * Repository parameters carrying an object state for importers to force. The fluent forcedState
 * and setForcedState both set the same field.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.relations.ObjectState;

public class ImporterParam  extends RepositoryParam {

    /**
     * Null until one of the setters runs.
     */
    private ObjectState forcedState;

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

}
