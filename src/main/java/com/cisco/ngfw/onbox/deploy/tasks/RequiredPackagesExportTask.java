/*
 * Exports required package entries into the deployment SQLite file at the path on the deployment
 * context, unless the deployment is Lina-only with no Snort objects, in which case it logs and
 * does nothing.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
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
public class RequiredPackagesExportTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequiredPackagesExportTask.class);

    @Autowired
    private RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Override
    protected void execute() {
        // The skip check comes first, so a skipped run never touches the SQLite file.
        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            LOGGER.info("Skipping execution as isLinaOnlyDeployment is true " +
                        "and there is no snort objects.");
            return;
        }

        try {
            requiredPackagesDeployExporter.insertToSqliteFile(
                    context.getDeployDbLocation());
        } catch (SQLException e) {
            // SQL errors are wrapped with the cause kept; other runtime exceptions pass through
            // unchanged.
            throw new DeploymentException("Required Packages Deploy export to SQLite failed: ", e);
        }
    }
}
