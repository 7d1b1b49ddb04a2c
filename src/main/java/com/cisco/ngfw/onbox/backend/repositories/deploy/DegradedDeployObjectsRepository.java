package com.cisco.ngfw.onbox.backend.repositories.deploy;

import java.util.Set;

public interface DegradedDeployObjectsRepository {

    /**
     * Get the uuids of the objects that should be considered for a degraded state for deployment.
     *
     * @return a set with the uuids of objects that should be considered degraded
     */
    Set<String> getCurrentlyDegradedObjectUuids();

    /**
     * Whether deployment has to be forced to a full deployment because of some reason.
     *
     * @return true if forcing a full deployment is required, false otherwise
     */
    default Boolean checkIfFullDeploymentIsRequired() {
        // By default no full deployment is forced. Implementations override this when their own
        // state needs one.
        return false;
    }
}
