package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.ScheduledInterface;
import com.cisco.ngfw.onbox.models.JobExecution;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * To trigger the future Job schedules available in system at the time of Application start up
 */
@Component("FutureJobExecutor")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(99999)
public class FutureJobExecutor implements ScheduledInterface {

    /**
     * Runs once at startup through orderedPostConstruct, with 99999 returned by order() so it
     * comes after the lower-ordered startup hooks such as the geolocation repositories (6 and 8).
     */
    private static final Logger logger = LoggerFactory.getLogger(FutureJobExecutor.class);

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    ManagementEntityFactory managementEntityFactory;

    @Override
    public int order() {
        return 99999;
    }

    @Override
    public void orderedPostConstruct() {
        logger.info("Triggering future jobs if any, as Application is starting");
        triggerFutureJobs();
    }

    /**
     * Retrieve the future jobs from the database and trigger them.  Once the future job is triggered, delete it from the database
     */
    private void triggerFutureJobs() {
        // Starts empty so the loop below does nothing if no future jobs are stored.
        List<? extends JobExecution> futureJobsList = new ArrayList<>();
        // Jobs re-created at startup are attributed to "system-user" and marked as not coming from
        // a client request.
        RepositoryParam param = new RepositoryParam<>().userName("system-user").fromClientRequest(false);
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        // The read runs in its own short transaction, committed before any job is re-created, so
        // the create calls below run outside it.
        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
        try {
            futureJobsList =  JobExecutionRepository.getAllFutureJobSchedules(template);
            txManager.commit(txStatus);
        }
        catch(Exception e) {
            // On failure the transaction is rolled back and the exception is rethrown, so startup
            // processing stops before any job is scheduled.
            txManager.rollback(txStatus);
            throw e;
        }
        for(JobExecution jobExecution: futureJobsList) {
            String uuid = jobExecution.getUuid();

            //The future job schedule is being processed now, so it no longer needs to run on app startup
            jobExecution.setExecuteOnAppStartup(false);

            //The creation of Future Job schedule will trigger the schedule and will return the schedule entity associated to that
            Class jobExecutionEntityClass = jobExecution.getClass();

            logger.info("A Future Job is present of type: "+jobExecution.getClass()+" uuid: "+uuid+" ....scheduling it.");

            // The repository is looked up by the concrete runtime class of each job, so mixed job
            // types in the list each reach their own repository.
            JobExecution executableSchedule = managementEntityFactory.getRepository(jobExecutionEntityClass).create(jobExecutionEntityClass, jobExecution, param);
            // A null result means nothing was scheduled; the stored record is then left in place.
            if(null != executableSchedule) {
                logger.info("Successfully triggered Future Job : " + jobExecution.getJobName());
                //Future Job schedule is triggered, so delete this future job schedule from database
                txDefinition = new DefaultTransactionDefinition();
                // Each delete gets its own transaction, so a failing delete rolls back only that
                // delete, and earlier deletes stay committed.
                txStatus = txManager.getTransaction(txDefinition);
                try {
                    managementEntityFactory.getRepository(jobExecutionEntityClass).delete(jobExecutionEntityClass, uuid, param);
                    logger.info("Successfully deleted the Future Job schedule: " + jobExecution.getJobName());
                    txManager.commit(txStatus);
                }
                catch(Exception e) {
                    txManager.rollback(txStatus);
                    logger.info("Unable to delete the Future Job schedule: "+e.getMessage());
                    // Rethrowing here aborts the loop, so later future jobs in the list are
                    // neither scheduled nor deleted.
                    throw e;
                }
            }
        }
    }

}
