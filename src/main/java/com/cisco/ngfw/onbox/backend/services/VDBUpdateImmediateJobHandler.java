/*
 * Holds the configuration repository, the management repository and the job execution service, all
 * injected by Spring through the constructor. It declares no methods of its own. Unlike the other
 * handlers here, it does not implement JobRestore.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * TARGET_CLASS makes Spring inject a class-based proxy of this bean instead of the instance
 * itself.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateImmediateJobHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VDBUpdateImmediateJobHandler.class);

    private ConfigurationEntityRepository configurationEntityRepository;
    private ManagementEntityRepository managementEntityRepository;
    private JobExecutionService jobExecutionService;

    /**
     * The constructor stores all three dependencies as given and does no checks.
     */
    @Autowired
    public VDBUpdateImmediateJobHandler(ConfigurationEntityRepository configurationEntityRepository,
                                        ManagementEntityRepository managementEntityRepository,
                                        JobExecutionService jobExecutionService) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
        this.jobExecutionService = jobExecutionService;
    }
}
