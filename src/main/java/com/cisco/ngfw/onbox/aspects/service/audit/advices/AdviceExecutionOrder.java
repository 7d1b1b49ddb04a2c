/*
 * When an advice's execute runs relative to the intercepted call.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

public enum AdviceExecutionOrder {
    BEFORE,
    AFTER,
    CATCH
}
