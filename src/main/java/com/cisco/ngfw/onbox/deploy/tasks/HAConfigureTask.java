/*
 * Deploys the HA configuration object in four steps under a write lock and one transaction. It
 * marks the object deploying, generates its EDIT CLI through the on-demand handler, writes
 * interface settings for the ssp-platform hardware profile, then marks the object deployed. A
 * failure in the interface step throws before the deployed mark is set. That step collects
 * non-management DeployToSSP interfaces, enables the failover and stateful failover ones, and
 * passes the list with the shared database location to DeployGenerator.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.cli.deployment.OnDemandCliHandler;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeployToSSP;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HAConfigureTask extends FTDDeploymentTask {

    private OnDemandCliHandler onDemandCliHandler;
    private DeployGenerator deployGenerator;

    @Autowired
    public HAConfigureTask(@Autowired(required = false) OnDemandCliHandler onDemandCliHandler, DeployGenerator deployGenerator) {
        this.onDemandCliHandler = onDemandCliHandler;
        this.deployGenerator = deployGenerator;
    }

    @WriteLock(timeout = 30000)
    @Transactional
    @Override
    protected void execute() {
        // The HA configuration is looked up by a fixed UUID, the same one used by every lookup in
        // this class.
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", context.getParam());
        logger.info("Marking HaConfiguration as deploying");
        deploymentRepository.markInstanceDeploying(haConfig, context.getParam());
        // Read again after markInstanceDeploying, so the instance given to the CLI handler and
        // later marked deployed is the one loaded after the mark.
        haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", context.getParam());

        logger.info("Generating CLI for HA Break. Clear Interfaces: {}", context.isForcedDeployment());
        onDemandCliHandler.insertDeployingDeltaCli(haConfig, ActionType.EDIT, context.getParam());

        try {
            // Passes the static location shared by all tasks, so it holds whatever the last
            // setDeployDBLocation call stored, or null if none ran.
            enableInterfacesInKPForHA(deployDBLocation);
        } catch (SQLException e) {
            logger.error("failed to write deploy generator entries for SSP HA join {}", e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            // The SQLException is logged with message and stack trace, then wrapped so it stays
            // attached as the cause.
            throw new DeploymentException("Failed to write deploy generator entries for SSP HA join", e);
        }

        logger.info("Marking HaConfiguration as deployed");
        deploymentRepository.markInstanceDeployed(haConfig, context.getParam());
    }

    private void enableInterfacesInKPForHA(String deployDBLocation) throws SQLException {
        // Returns at once unless the application.hwprofile system property contains ssp-platform;
        // on other profiles no interface config is written.
        if(!((String)System.getProperties().get("application.hwprofile")).contains("ssp-platform")) {
            return;
        }
        // Uses an internal repository parameter, not the deployment context's parameter.
        RepositoryParam<?> param = RepositoryParam.internal();
        //Enable failover and stateful failover interface
        HAConfiguration haConfig = deploymentRepository.getDeployingObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
        // When no deploying copy exists, the deployed copy is read instead.
        if(haConfig == null) {
            logger.warn("deploying HAConfig was null - HA was likely broken from CLI - falling back on deployed HAConfig");
            haConfig = deploymentRepository.getDeployedObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
        }
        // A set, so if failover and stateful failover use the same interface the size logged below
        // is 1 rather than 2.
        Set<String> haInterfaceUuids = new HashSet<>();
        haInterfaceUuids.add(haConfig.getFailoverInterface().getUuid());
        haInterfaceUuids.add(haConfig.getStatefulFailoverInterface().getUuid());

        logger.debug("Interfaces used in HA :" + haInterfaceUuids.size());
        List<InterfaceBase> interfacesForSSP = new ArrayList<>();
        EntityList<InterfaceBase> interfaceBaseList = configurationEntityRepository.getAll(InterfaceBase.class, param);
        for (Iterator<InterfaceBase> it = interfaceBaseList.getEntities().iterator(); it.hasNext();) {
            InterfaceBase intf = it.next();
            // Only interfaces whose runtime class implements DeployToSSP and that are not
            // management interfaces enter the list; the HA ones among them are also enabled, while
            // the rest keep their current enabled state.
            if (DeployToSSP.class.isAssignableFrom(((Object) intf).getClass())) {
                if (!intf.isManagementInterface()) {
                    if (haInterfaceUuids.contains(intf.getUuid())) {
                        intf.setEnabled(true);
                        logger.info("Enabling the physical interface used in HA Configuration: " + intf.getUuid());
                    }
                    interfacesForSSP.add(intf);
                }
            }
        }
        logger.debug("Physicalinterfaces list has "+interfacesForSSP.size()+" elements which is passed to SSP side");
        // A false return only skips the info log; no error is raised.
        if (this.deployGenerator.generateInterfaceConfigForHA(deployDBLocation, interfacesForSSP)) {
            logger.info("Interfaces config for enabling HA interfaces is written to ssp_config");
        }
    }
}
