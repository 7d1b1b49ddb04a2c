package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

/**
 * An instance of this class represents the immediate enabling of
 * management from Cisco Defense Orchestrator.
 */
public class DefenseOrchestratorEnablingImmediate extends JobExecutionImmediate<DefenseOrchestratorEnablingJobHistory> {

    /**
     * Each instance is fixed to immediate scheduling when it is built.
     */
    public DefenseOrchestratorEnablingImmediate() {
        this.setScheduleType(JobExecutionType.IMMEDIATE);
    }

    /**
     * @inheritDoc
     *
     * @return "Enabling of Defense Orchestrator"
     */
    @Override
    public String getJobName() {
        return "Enabling of Defense Orchestrator";
    }

    /**
     * @inheritDoc
     *
     * @return DefenseOrchestratorEnablingJobHistory.class
     */
    @Override
    public Class<DefenseOrchestratorEnablingJobHistory> getJobHistoryEntityClass() { return DefenseOrchestratorEnablingJobHistory.class; }

}
