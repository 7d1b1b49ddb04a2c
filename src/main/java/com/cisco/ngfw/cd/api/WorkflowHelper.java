/*
 * Supplies the phases that make up a workflow, looked up by its name.
 */
package com.cisco.ngfw.cd.api;

import java.util.List;

public interface WorkflowHelper {

    public List<Phase> getPhases(String workFlow);

}
