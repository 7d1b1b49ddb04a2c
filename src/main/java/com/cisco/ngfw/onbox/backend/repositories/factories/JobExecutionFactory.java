/*
 * Resolves the repository bean that serves a given job entity class. The entity's simple name is
 * turned into a repository class name, that class is looked up, and the bean of that type is
 * fetched from the injected Spring application context. Any failure along the way surfaces as one
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.factories;

import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.JobExecutionCron;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("JobExecutionFactory")
public class JobExecutionFactory extends AbstractEntityFactory <JobExecutionRepository<JobExecutionCron>> {

    private static final String REPOSITORY_PKG = "com.cisco.ngfw.onbox.backend.repositories";
    private static final String FORMATTER_STR = "%s.%sRepository";
    private static Logger logger = LoggerFactory.getLogger(JobExecutionFactory.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public JobExecutionRepository getRepository(@NotNull Class<?> entityClass) {
        Class<?> jobRepoClass = null;
        try {
            // Only the simple name is used, so entity classes with the same simple name in
            // different packages resolve to the same repository.
            jobRepoClass = getRepositoryClassForEntity(entityClass.getSimpleName());
            logger.info("Job Repo class is " + jobRepoClass);
            // Looking a bean up by type needs exactly one matching bean; none or several makes
            // Spring throw, which the catch below wraps.
            JobExecutionRepository jobRepo = (JobExecutionRepository) applicationContext.getBean(jobRepoClass);
            if (null == jobRepoClass) {
                logger.error("Job Repository class is not found for the JobExecutionCron type: " +
                        entityClass.getSimpleName());
            } else {
                logger.info("Job Repository found " + jobRepoClass.getSimpleName() +
                        " for JobExecutionCron type: " + entityClass.getSimpleName());
            }
            return jobRepo;
        }
        catch (Exception ex) {
            logger.error("Error finding the JobRepository for JobExecutionCron of type; " +
                    entityClass.getSimpleName());
            // Every exception from the lookup or getBean is rethrown with the generic error key,
            // keeping the cause attached.
            throw new ApplicationException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected String getAbsolutePathForRepository(final String entityClassName) {

        // Example: an entity named XCron yields
        // "com.cisco.ngfw.onbox.backend.repositories.XCronRepository"; only that one package is
        // searched.
        String absolutePath = String.format(FORMATTER_STR,REPOSITORY_PKG,entityClassName);
        return absolutePath;
    }
}
