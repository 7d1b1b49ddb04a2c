/*
 * Hands out FQDN ids from one counter record in the management entity repository by loading it,
 * advancing its current value, saving it and returning the new value, with synchronization keeping
 * concurrent callers on this bean from getting the same value.
 */
package com.cisco.ngfw.onbox.utils.repositories;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FQDNId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FQDNIdManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(FQDNIdManager.class);

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    /**
     * Assigns the next FQDN id. The validation of whether this FQDN id is already assigned to another resource is not
     * done here.
     */
    public synchronized long assignNextFQDNId(RepositoryParam repositoryParam) {
        // The counter is a single record under a fixed uuid, and when it is absent the method logs
        // and throws rather than returning an id.
        FQDNId fqdnId = managementEntityRepository.getObjectByUuid(FQDNId.class,
                "00000010-0000-0000-0000-000000000001", repositoryParam);
        if (null != fqdnId) {
            long nextFqdnId = assignNextFQDNId(fqdnId.getCurrentFqdnId());
            fqdnId.setCurrentFqdnId(nextFqdnId);
            // Saving before returning makes the next call start from this value.
            managementEntityRepository.update(FQDNId.class, fqdnId, repositoryParam);
            return nextFqdnId;
        }

        LOGGER.error("Unable to assign the FQDN id to the FQDN network object");
        throw new ApplicationException("VAL.fqdnIdAssignmentFailure", new String[0]);
    }

    private long assignNextFQDNId(long currentFqdnId) {
        long nextFqdnId = currentFqdnId;
        // Values below the bound step by one, so 1001 becomes 1002, while 4294967295 wraps back to
        // 1001.
        if (currentFqdnId < 4294967295L) {
            nextFqdnId++;
        } else {
            LOGGER.info("All FQDN IDs have been assigned between 1001 and 4294967295. So starting from 1001"
                    + " again. We should not ideally get into this state.");
            nextFqdnId = 1001L;
        }

        return nextFqdnId;
    }

}
