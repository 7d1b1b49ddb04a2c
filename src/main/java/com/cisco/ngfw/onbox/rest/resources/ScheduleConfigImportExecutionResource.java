/*
 * Accepts POST requests that start config-import jobs, recording the raw request body through
 * ScheduleConfigImportServiceDelegate.setOriginalRequestPayload before handing a string form of it
 * to the parent's post. A body that is already a StringRepresentation is used as is; any other
 * body is read from its stream as UTF-8 text and rewrapped as JSON.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ScheduleConfigImportServiceDelegate;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * RESTful operations for execution of config-import jobs.
 */
@Component
@Scope("prototype")
public class ScheduleConfigImportExecutionResource
        extends JobExecutionResource<ScheduleConfigImport, ConfigImportJobStatus> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigImportExecutionResource.class);

    /**
     * Initializes scheduler-service.
     *
     * @param jobExecutionService service that schedules and runs jobs
     */
    @Autowired
    public ScheduleConfigImportExecutionResource(JobExecutionService jobExecutionService) {
        super(jobExecutionService);
    }

    @Override
    public Representation post(Representation entity) throws ResourceException {
        StringRepresentation strEntity = null;

        // isAssignableFrom also matches subclasses of StringRepresentation, whose getText supplies
        // the payload directly.
        if (StringRepresentation.class.isAssignableFrom(entity.getClass())) {
            strEntity = (StringRepresentation)entity;
            // The payload is recorded before super.post runs, on both branches.
            ScheduleConfigImportServiceDelegate.setOriginalRequestPayload(strEntity.getText());
        } else {
            // not a string representation: read the stream and assume it to be JSON payload
            String text = null;
            try {
                // lines() strips line terminators and joining restores them as "\n", so "a\r\nb\n"
                // becomes "a\nb".
                text = new BufferedReader(new InputStreamReader(entity.getStream(), StandardCharsets.UTF_8)).lines()
                        .collect(Collectors.joining("\n"));
            } catch (IOException e) {
                String msg = "Error reading request input stream to string";
                LOGGER.error(msg, e);
                // A read failure becomes a 500 response, so no payload is recorded and the parent
                // post never runs.
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL, msg);
            }
            ScheduleConfigImportServiceDelegate.setOriginalRequestPayload(text);
            // Rewrapping means the parent always receives a StringRepresentation.
            strEntity = new StringRepresentation(text, MediaType.APPLICATION_JSON);
        }

        return super.post(strEntity);

    }
}
