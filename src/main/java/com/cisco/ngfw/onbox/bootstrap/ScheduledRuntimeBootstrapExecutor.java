/*
 * Turns a list of bootstrap bean descriptors into one BootstrapImmediate job and submits it
 * through the job execution service, instead of running the bootstraps itself. The caller
 * constructs it with the startup event dispatcher and the job service, may set a job name, and
 * then calls run.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.NgfwAppStartupEventDispatcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BootstrapImmediate;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledRuntimeBootstrapExecutor implements RuntimeBootstrapExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledRuntimeBootstrapExecutor.class);

    private NgfwAppStartupEventDispatcher startupEventDispatcher;
    private JobExecutionService jobExecutionService;
    /**
     * Used as the job name unless setJobName receives a non-empty value.
     */
    private String jobName = "System Setup";


    public ScheduledRuntimeBootstrapExecutor(NgfwAppStartupEventDispatcher startupEventDispatcher, JobExecutionService jobExecutionService) {
        this.startupEventDispatcher = startupEventDispatcher;
        this.jobExecutionService = jobExecutionService;
    }

    public void setJobName(String jobName) {
        if (jobName != null && jobName.length() > 0) {
            this.jobName = jobName;
        }
    }


    /**
     * Submits a {@link BootstrapImmediate} job that runs the components of the given bean descriptors.
     *
     * @param beanDescriptors
     * @param deltaOperation
     */
    @Override
    public void run(List<BootstrapConfigResolver.BootstrapBeanDescriptor> beanDescriptors, boolean deltaOperation) {

        LOGGER.info("run() - Starts: deltaOperation is {}, size of beanDescriptors is {}", deltaOperation, beanDescriptors == null ? 0 : beanDescriptors.size());

        // Null and empty lists return here, before the dispatcher's startup task strategy is
        // changed.
        if (beanDescriptors == null || beanDescriptors.isEmpty()) {
            LOGGER.info("There is no bootstrap bean-descriptor defined to run in a Job");
            return;
        }

        // Installs a strategy that always answers true; this happens only when a job is about to
        // be submitted.
        startupEventDispatcher.setStartupTaskStrategy(() -> true);

        // The job is created on behalf of a fixed system user id and marked as an internal
        // request.
        ServiceParam serviceParam = new ServiceParam()
                .userNameId("system-user")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        /*
         * create a typed job item BootstrapImmediate and populate it with the beans to be executed.
         */
        List<String> beanNames = beanDescriptors.stream().map(b -> b.getComponent().name()).collect(Collectors.toList());
        // The job carries only the name() of each descriptor's component, in list order, not the
        // descriptor objects.
        LOGGER.info("run() - bootstrap bean names: {}", String.join(",",  beanNames));
        BootstrapImmediate bootstrapImmediate = new BootstrapImmediate();
        bootstrapImmediate.setComponents(beanNames);
        // The delta flag and the job name travel with the job item.
        bootstrapImmediate.setDeltaOperation(deltaOperation);
        bootstrapImmediate.setJobName(jobName);


        try {
            jobExecutionService.create(BootstrapImmediate.class, bootstrapImmediate, serviceParam);
            LOGGER.info("Successfully submitted the BootstrapImmediate job");
        } catch (NGFWApplicationException e) {
            LOGGER.error("Failed to schedule the bootstrap job", e);
            // The failure is rethrown unchecked, so it propagates out of run to the caller.
            throw new IllegalArgumentException("Failed to schedule bootstrap job", e);
        }

    }


}
