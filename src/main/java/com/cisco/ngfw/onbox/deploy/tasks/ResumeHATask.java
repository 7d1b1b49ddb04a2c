/*
 * Asks the HA action service to resume high availability on behalf of an internal system user,
 * logging and swallowing any NGFWApplicationException so a failed resume does not fail this task.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.ha.HAActionService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResumeHATask extends FTDDeploymentTask {

    private static Logger logger =  LoggerFactory.getLogger(ResumeHATask.class);

    @Autowired
    HAActionService haActionService;
    @Override
    protected void execute() {
        logger.info("Executing ResumeHATask ");
        // Marks the request as internal and names the system user as its issuer.
        ServiceParam param = new ServiceParam().userName("system-user")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        try {
            haActionService.resumeHA(param);
        } catch (NGFWApplicationException nae) {
            // Logged at info level with only the message; no stack trace is kept.
            logger.info("Exception occurred while executing ResumeHATask - "+nae.getMessage());
        }
    }
}
