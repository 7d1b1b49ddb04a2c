/*
 * Writes Lina configuration tables into the deployment SQLite file whose path is held on the
 * shared deployment context, by handing that context to an injected table populator. A SQL failure
 * is logged with the task name and rethrown as a DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.LinaDbTablePopulator;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PushLinaToDbTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushLinaToDbTask.class);

    @Autowired
    private LinaDbTablePopulator linaDbTablePopulator;

    @Override
    protected void execute() throws DeploymentException {
        try {
            LOGGER.info("DeployDBLocation should be policy_deployment.db =========> {}",
                    context.getDeployDbLocation());
            // The populator receives the whole context, not only the path logged above.
            linaDbTablePopulator.populateLinaTablesInSqliteFile(context);
        } catch (SQLException e) {
            LOGGER.error(getTaskName() + " failed: " + e.getMessage());
            // Keeps the SQLException as the cause so its stack trace survives.
            throw new DeploymentException("", e);
        }
    }
}
