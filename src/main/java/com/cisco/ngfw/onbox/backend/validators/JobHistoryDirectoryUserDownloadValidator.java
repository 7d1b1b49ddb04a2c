/*
 * Registers a Spring validator for job history directory user download records that adds no checks
 * of its own. Create, update and delete each return null instead of a list of violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserDownload;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JobHistoryDirectoryUserDownloadValidator
        extends ManagementEntityValidator<JobHistoryDirectoryUserDownload> {

    /**
     * Each of the three hooks here performs no validation and returns null as its result.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, JobHistoryDirectoryUserDownload entity,
            ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, JobHistoryDirectoryUserDownload entity,
            ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, JobHistoryDirectoryUserDownload entity,
            ManagementEntityValidationContext context) {
        return null;
    }
}
