package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.List;

/**
 * Interface to be used by classes that would like to check whether upgrade can be performed.
 *
 */
public interface UpgradeReadinessValidator {
    /**
     * An empty list means upgrade can proceed; each message names a blocking condition.
     */
    public List<MessageData> validate(ServiceParam param);
}
