/*
 * Supplies an HA nodes validator that runs no checks: it logs the transaction ID and reports
 * success for every transaction.
 */
package com.cisco.ngfw.configdispatcher.validator;

import com.cisco.ngfw.configdispatcher.enums.BaseValidationResponseType;
import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;

import org.apache.log4j.Logger;

/**
 * {@link DefaultHANodesValidator} default implementation of validator, that by default returns Success
 *
 */

public class DefaultHANodesValidator implements HANodesValidatorIF {

    private static Logger logger = Logger.getLogger(DefaultHANodesValidator.class);

    /**
     * Declares no checked exception, unlike the interface method, so callers using this class
     * directly need not catch Exception.
     */
    @Override
    public ValidationResponseType performValidation(long transactionId) {
        logger.info("Default Validator Invoked with Transaction ID: " + transactionId);
        // Any ID passes, including zero or negative ones.
        return BaseValidationResponseType.SUCCESS;
    }
}
