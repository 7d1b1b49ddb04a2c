/*
 * Decides which multi-device deploy type applies and writes it into the deploy db. It reads the HA
 * status twice, once from the repository and once as the last status kept on the context, and
 * combines that with the context's SSP and lina-only flags. getDeployType applies a fixed
 * precedence to these inputs, and the result is exported; any SQL failure becomes a
 * DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.MultiDeviceDeployTypeExporter;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ExportMultiDeviceDeployTask extends FTDDeploymentTask {

    @Autowired
    private MultiDeviceDeployTypeExporter multiDeviceDeployTypeExporter;

    @Autowired
    private HAStatusRepository haStatusRepository;

    /**
     * Exports the multi-device deploy type to the deploy db.
     *
     * @throws DeploymentException if the export to SQLite fails
     */
    @Override
    protected void execute() throws DeploymentException {
        HAStatus haStatus = haStatusRepository.getEntity("default",
                new RepositoryParam());
        boolean hasSSPConfig = context.hasSspConfig();
        // The node counts as HA-active if either the current repository status or the context's
        // last HA status is HA_ACTIVE_NODE. A null status on either side simply counts as not
        // active.
        boolean isHaActive  = (haStatus != null && HANodeState.HA_ACTIVE_NODE.equals(haStatus.getNodeState()))
                || (context.getLastHAStatus() != null
                && HANodeState.HA_ACTIVE_NODE.equals(context.getLastHAStatus().getNodeState()));

        MultiDeviceDeployType deployType = getDeployType(hasSSPConfig, isHaActive, context.isLinaOnlyDeployment());

        try {
            multiDeviceDeployTypeExporter.exportMultiDeviceDeployTypeToSqliteFile(context.getDeployDbLocation(),
                    deployType, "");
            return;
        } catch (SQLException e) {
            throw new DeploymentException("Multi-Device Deploy export to SQLite failed: ", e);
        }
    }

    /**
     * The precedence runs from a type already on the context, to lina-only, to SSP with HA active,
     * to SSP alone, and finally to the ASA default. For example, with SSP config present, HA not
     * active and not lina-only, the result is SSP_DEPLOY_TYPE. Lina-only wins over SSP even when
     * HA is active.
     */
    private MultiDeviceDeployType getDeployType(final boolean hasSSPConfig, final boolean isHaActive, final boolean isLinaOnlyDeployment) {

        // a deploy type already set on the context takes precedence
        if (null != context.getMultiDeviceDeployType()) {
            return context.getMultiDeviceDeployType();
        }

        if (isLinaOnlyDeployment) {
            return MultiDeviceDeployType.LINA_ONLY_DEPLOYMENT;
        }

        if (hasSSPConfig && isHaActive) {
            return MultiDeviceDeployType.SSP_HA_DEPLOY_TYPE;
        }
        if (hasSSPConfig) {
            return MultiDeviceDeployType.SSP_DEPLOY_TYPE;
        }
        return MultiDeviceDeployType.ASA_DEPLOY_TYPE;
    }
}
