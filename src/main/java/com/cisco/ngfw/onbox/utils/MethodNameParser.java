package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.relations.ActionType;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

/**
 * This class is responsible for parsing the method name to determine action type.
 */
@Component
public class MethodNameParser {

    /**
     * action type getter for a given method.
     *
     * @param methodName the name of the method
     * @return {@link ActionType} for given method, {@link ActionType#UNDEFINED} if the method is not one of expected
     *         methods
     */
    public ActionType extractMethodActionType(@NotNull String methodName) {
        // Matching is exact and case-sensitive, and any other name, including null, stays
        // UNDEFINED. "update" and "delete" map to EDIT and DEL.
        ActionType action = ActionType.UNDEFINED;

        if ("create".equals(methodName)) {
            action = ActionType.CREATE;
        } else if ("createContained".equals(methodName)) {
            action = ActionType.CREATE_CONTAINED;
        } else if ("update".equals(methodName)) {
            action = ActionType.EDIT;
        } else if ("updateContained".equals(methodName)) {
            action = ActionType.EDIT_CONTAINED;
        } else if ("delete".equals(methodName)) {
            action = ActionType.DEL;
        } else if ("deleteContained".equals(methodName)) {
            action = ActionType.DEL_CONTAINED;
        }

        return action;
    }
}
