/*
 * Turns event-bus messages into immediate out-of-band rule update jobs. The bean registers itself
 * with NGFWEventBus after construction and unregisters before destruction. receiveEvents reacts to
 * messages starting with "ngfw.sru.update" and reads an optional trigger file, named by the event
 * data, to decide whether the update is forced. It then creates the job and deletes the trigger
 * file once creation succeeds.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.data.NGFWApplicationEvent;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SRUUpdateListener {

    private static Logger logger = LoggerFactory.getLogger(SRUUpdateListener.class);

    @Value("${sruCLISyncNotify.location}")
    public String fileToBeWatched;

    @Autowired
    JobExecutionService jobExecutionService;

    @Autowired
    NGFWEventBus eventBus;

    /**
     * A single ServiceParam, built in the constructor, is reused for every job created.
     */
    ServiceParam serviceParam;

    public SRUUpdateListener() {
        serviceParam = new ServiceParam();
    }

    @PostConstruct
    public void register() {
        // Registration is what makes the @Subscribe method below receive events; unregister stops
        // delivery before the bean is destroyed.
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void receiveEvents(NGFWApplicationEvent e) {
        String eventId = e.getMessage();
        // Events without a message, or whose message lacks the update prefix, are ignored.
        if (null == eventId) {
            return;
        }
        if (eventId.startsWith("ngfw.sru.update")) {
            boolean isForcedUpdate = false;
            File triggerFile = null;
            // The update is forced only when the data names an existing file whose contents
            // contain "-f" anywhere; a file holding "-f" forces it, while an empty file or an
            // unreadable one (error logged) leaves it unforced.
            if (e.getData() != null && !e.getData().isEmpty()) {
                triggerFile = new File(e.getData());
                if (triggerFile.exists()) {
                    try {
                        String triggerFileContents = FileUtils.readFileToString(triggerFile);
                        if (triggerFileContents.contains("-f")) {
                            isForcedUpdate = true;
                            logger.info("Rule Update update is forced, this will take a while");
                        }
                    } catch (IOException ioe) {
                        logger.error("Unable to read the trigger file for Rule Update update");
                    }
                }
            }
            try {
                try {
                    logger.info("Creating Rule Update OOB Update task .. check task list for status");
                    SRUUpdateImmediate sruUpdateImmediate = new SRUUpdateImmediate();
                    sruUpdateImmediate.setForceUpdate(isForcedUpdate);
                    sruUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
                    sruUpdateImmediate.setSruImmediateJobType(SRUImmediateJobType.SRU_OOB_UPDATE);
                    jobExecutionService.create(SRUUpdateImmediate.class, sruUpdateImmediate, serviceParam);
                } catch (ApplicationException | NGFWApplicationException nae) {
                    logger.error("Unable to update Rule Update package ", nae);
                    return;
                }
            } catch (ApplicationException ae) {
                logger.error("Unable to update Rule Update package ", ae);
                return;
            }
            //Deleting the sru trigger file
            if( triggerFile != null && triggerFile.exists() ) {
                triggerFile.delete();
            }
        }
    }
}
