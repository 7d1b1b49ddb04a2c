/*
 * Keeps the virtual router interface table in step with router changes: create inserts a row,
 * delete removes rows by UUID, update does both, each followed by enabling Snort object deployment
 * through the configurator. All three handlers skip the global virtual router, so it never gets a
 * row and never sets the flag. All SQL runs through the JdbcTemplate from SnortDbOperations.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.util.VirtualRouterUtils;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class VirtualRouterToInterfaceSnortMapper implements CustomSnortMapper<VirtualRouter> {
    /**
     * Table and columns must match the schema manager's table; the placeholders are bound as name,
     * UUID, interface list.
     */
    private static final String INSERT_SQL = "INSERT INTO NGFW_VRF_INTERFACE_DATA (VRF_NAME, UUID, INTERFACES)" +
                                             " VALUES (?, ?, ?)";
    /**
     * Removes every row with the router's UUID, not just one.
     */
    private static final String REMOVE_VR_SQL = "DELETE FROM NGFW_VRF_INTERFACE_DATA WHERE UUID = ?";
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualRouterToInterfaceSnortMapper.class);

    private final SnortDbOperations dbOperations;
    private final NextDeploymentConfigurator deploymentConfigurator;

    @Autowired
    public VirtualRouterToInterfaceSnortMapper(SnortDbOperations dbOperations,
                                               NextDeploymentConfigurator deploymentConfigurator) {
        this.dbOperations = dbOperations;
        this.deploymentConfigurator = deploymentConfigurator;
    }

    @Override
    public void handleUpdate(VirtualRouter entity, DeltaGenContext context) {
        if (VirtualRouterUtils.isGlobalVirtualRouter(entity)) {
            return;
        }
        // Deleting before inserting leaves one current row per router and drops the old interface
        // list; inserting first would keep the stale row next to the new one.
        removeVRFEntries(entity);
        insertVRFEntries(entity);
        // Runs only after both writes; an exception from JdbcTemplate skips the flag and the log
        // line.
        markSnortDeploymentRequired();
        LOGGER.info("Successfully populated NGFW_VRF_INTERFACE_DATA table.");
    }

    @Override
    public void handleDelete(VirtualRouter entity, DeltaGenContext context) {
        if (VirtualRouterUtils.isGlobalVirtualRouter(entity)) {
            return;
        }
        // No insert follows, so the router leaves the table.
        removeVRFEntries(entity);
        markSnortDeploymentRequired();
    }

    @Override
    public void handleCreate(VirtualRouter entity, DeltaGenContext context) {
        if (VirtualRouterUtils.isGlobalVirtualRouter(entity)) {
            return;
        }
        insertVRFEntries(entity);
        markSnortDeploymentRequired();
    }

    private void insertVRFEntries(VirtualRouter entity) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        String interfaceUuids = getInterfaceUuids(entity);

        jdbcTemplate.update(INSERT_SQL, ps -> {
                                    ps.setString(1, entity.getName());
                                    ps.setString(2, entity.getUuid());
                                    ps.setString(3, interfaceUuids);
                                }
        );
    }

    private void removeVRFEntries(VirtualRouter entity) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        jdbcTemplate.update(REMOVE_VR_SQL, ps -> ps.setString(1, entity.getUuid()));
    }

    /**
     * Joins interface UUIDs in the router's interface order; interfaces with UUIDs a1 and b2 are
     * stored as "a1,b2".
     */
    private String getInterfaceUuids(VirtualRouter entity) {
        return entity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.joining(","));
    }

    /**
     * Called after each handler's table writes, so every non-global router change enables Snort
     * object deployment.
     */
    private void markSnortDeploymentRequired() {
        deploymentConfigurator.enableSnortObjectsDeployment();
    }

}
