/*
 * Declares the hooks a workflow step implements: preProcess with its context, phaseExecute reached
 * through execute, onError and postProcess. As an EventListener, a phase receives device events,
 * which by default are logged and ignored.
 */
package com.cisco.ngfw.cd.api;

import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public interface Phase<T extends Context> extends EventListener {

    static Logger logger = Logger.getLogger(Phase.class);
    
    void preProcess(final T context);

    default boolean execute() {
        return phaseExecute();
    }

  /**
    * Phase execution method
    */
    boolean phaseExecute();

    void onError(final String message, final T context);

    void postProcess();

    @Override
    default void handleFtdEvent(MessageType msg) {
        logger.info("Ignoring event " + msg);
    }
    
    
    /**
     * By default a failed phase rolls back with one workflow, DEFAULT_ROLLBACK. Phases that need
     * other rollback workflows override this.
     */
    default Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        Map<String, List<Phase>> rollbackWfToPhaseListMap = new HashMap<>();
        List<Phase> phaseList =  RegistryUtil.getInstance().getWorkflowHelper().getPhases("DEFAULT_ROLLBACK");
        rollbackWfToPhaseListMap.put("DEFAULT_ROLLBACK",phaseList);
        return rollbackWfToPhaseListMap;
    }
    
    default void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        
    }
}
