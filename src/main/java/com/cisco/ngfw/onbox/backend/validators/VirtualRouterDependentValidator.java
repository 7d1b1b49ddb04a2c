/*
 * Lets another feature add its own findings to a virtual router's validation: each implementation
 * returns the messages to report for that router.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.List;

/**
 * A check that a virtual router's save depends on, from another feature's side.
 */
public interface VirtualRouterDependentValidator {

    List<MessageData> validateVRFWithSnort3(VirtualRouter virtualRouter, BaseValidationContext context);

}
