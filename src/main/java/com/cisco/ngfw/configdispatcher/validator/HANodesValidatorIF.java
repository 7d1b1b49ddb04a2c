package com.cisco.ngfw.configdispatcher.validator;

import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;

/**
 *
 * {@link HANodesValidatorIF} Validator Interface for validating HA nodes
 * within a transaction
 *
 */

public interface HANodesValidatorIF {

    /**
     * @return {@link ValidationResponseType}, for example
     * {@link com.cisco.ngfw.configdispatcher.enums.BaseValidationResponseType#SUCCESS}
     * or custom implementations of {@link ValidationResponseType}
     */

    public ValidationResponseType performValidation(long transactionID) throws Exception;
}
