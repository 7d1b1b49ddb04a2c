/*
 * Fixes one message and one pass flag for each validation outcome between HA nodes: only SUCCESS
 * passes, while internal errors and license, version or model mismatches fail.
 */
package com.cisco.ngfw.configdispatcher.enums;

public enum BaseValidationResponseType implements ValidationResponseType {
    SUCCESS("All Validations Passed", true),
    INTERNAL_ERROR("Validation Failed due to Internal Error", false),
    LICENSE_MISMATCH("License Mismatch between Primary and Secondary Node", false),
    VERSION_MISMATCH("FTD Version Mismatch between Primary and Secondary Node", false),
    MODEL_MISMATCH("Device Model Mismatch between Primary and Secondary Node", false);

    private String validationResponseDetails;
    private boolean validationStatus;

    /**
     * The Boolean argument is unboxed into a primitive field, so a null would fail at enum load;
     * every constant passes a literal.
     */
    private BaseValidationResponseType(String details, Boolean status) {
        this.validationResponseDetails = details;
        this.validationStatus = status;
    }

    @Override
    public Boolean isSuccess() {
        return this.validationStatus;
    }

    @Override
    public String getDetails() {
        return this.validationResponseDetails;
    }
}
