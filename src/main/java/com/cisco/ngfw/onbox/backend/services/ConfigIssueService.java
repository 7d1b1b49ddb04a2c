/*
 * Returns the single ConfigIssue stored under the id default, read from ConfigIssueRepository with
 * the caller's parameters.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigIssueRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigIssue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigIssueService {

    @Autowired
    private ConfigIssueRepository configIssueRepository;

    /**
     * The cast needs the passed ServiceParam to be a RepositoryParam at runtime, or it throws
     * ClassCastException.
     */
    public ConfigIssue getConfigIssue(ServiceParam param) {
        return configIssueRepository.getEntity("default", (RepositoryParam) param);
    }
}
