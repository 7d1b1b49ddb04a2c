package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.JobExecution;

/**
 * Defines the ability to restore a job execution.
 * Implementers should override {@link JobRestore#getJobExecutionClass } to define the job execution entity class.
 */
public interface JobRestore {


    /**
     * Restores job executions of the type given by getJobExecutionClass.
     */
    void restore();

    /**
     * Determines whether an interrupted job instance should be cancelled, default is true
     * @return a boolean indicating whether to cancel or resume the execution of the interrupted job
     */
    default boolean shouldCancelInterruptedJob() {
        // Interrupted jobs are cancelled unless an implementation overrides this.
        return true;
    }

    /**
     * Defines the job execution class
     *
     * @return the job execution class.
     */
    Class<? extends JobExecution> getJobExecutionClass();

}
