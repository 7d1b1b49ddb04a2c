package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;

/**
 * This is a strategy that decides from inspection results whether delta CLI generation is bypassed
 * in favour of full CLI.
 */
public interface FullCliInspector {

    /**
     * Indicates whether full CLI generation should be forced for the deployment.
     */
    boolean shouldForceFullCli(DeployEntriesInspector.DeployEntriesInspectResult deployEntriesInspectResult, RepositoryParam repositoryParam);
}
