package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service to populate interface_uuid_zone_uuid_map table.
 *
 * For every deploy of a security zone, the associated interface uuids are marked for that zone, in a map.
 * The zone being deployed could either be new, or it could be a case where the security zone is being updated
 * with a different set of interfaces. To capture this difference, the set of interfaces being added and removed
 * are captured.
 *
 * The interface uuids for every deployment for a security zone and the interface uuids that being added or removed
 * to the security zone for that deployment are thread specific.
 */
@Component
public class InterfaceZoneUUIDMapInfoExporter {

    private static Logger logger = LoggerFactory.getLogger(InterfaceZoneUUIDMapInfoExporter.class);
    /**
     * Each deploy thread keeps its own map and sets, so concurrent deploys do not mix zone data;
     * setup must run on a thread before the getters return non-null.
     */
    private ThreadLocal<Map<String, String>> interfaceToZoneMap = new ThreadLocal<>();
    private ThreadLocal<Set<String>> addedInterfaces = new ThreadLocal<>();
    private ThreadLocal<Set<String>> removedInterfaces = new ThreadLocal<>();

    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS interface_uuid_zone_uuid_map " +
            "(interface_uuid BINARY, zone_uuid BINARY, PRIMARY KEY (interface_uuid))";

    private static final String INSERT_SQL = "INSERT INTO interface_uuid_zone_uuid_map (interface_uuid, zone_uuid) VALUES (?, ?)";

    public void setup() {
        this.interfaceToZoneMap.set(new HashMap<>());
        this.addedInterfaces.set(new HashSet<>());
        this.removedInterfaces.set(new HashSet<>());
    }

    /**
     * Removing before setting up again drops the old per-thread state so the next deploy on this
     * thread starts empty.
     */
    public void resetInterfaceZoneMap() {
        this.interfaceToZoneMap.remove();
        this.addedInterfaces.remove();
        this.removedInterfaces.remove();
        this.setup();
    }

    public Map<String, String> getInterfaceToZoneMap() {
        return interfaceToZoneMap.get();
    }

    public Set<String> getAddedInterfaces() {
        return addedInterfaces.get();
    }

    public Set<String> getRemovedInterfaces() {
        return removedInterfaces.get();
    }

    public void updateInterfaceToZoneMap(SecurityZone deployingEntity, DeployRuntime deployRuntime, ActionType
            action) {
        //only deployingEntity should populate this data. Ignore getting called otherwise.
        if (deployingEntity.getObjectState() != ObjectState.DEPLOYING) return;

        Set<String> deployingEntityInterfaces = new LinkedHashSet<>();
        Set<String> deployedEntityInterfaces = new LinkedHashSet<>();
        // The previous interface set is read only for update and delete, since a newly created
        // zone has no deployed version.
        if (action != ActionType.CREATE) {
            SecurityZone deployedEntity = deployRuntime.getDeployedEntityByUuid(deployingEntity.getUuid());
            deployedEntityInterfaces = getReferencedInterfacesUuids(deployedEntity, deployRuntime, false);
        }

        // A deleted zone keeps an empty new set, so all its old interfaces count as removed.
        if (action != ActionType.DEL) {
            deployingEntityInterfaces = getReferencedInterfacesUuids(deployingEntity, deployRuntime, true);
        }

        // Example: deployed {a,b} and deploying {b,c} give removed {a} and added {c}; b is mapped
        // again but not re-exported.
        Sets.SetView<String> removed = Sets.difference(deployedEntityInterfaces, deployingEntityInterfaces);
        Sets.SetView<String> added = Sets.difference(deployingEntityInterfaces, deployedEntityInterfaces);
        removedInterfaces.get().addAll(removed);
        addedInterfaces.get().addAll(added);
        // Later zones overwrite earlier entries, so an interface moved between zones ends up under
        // the last zone processed.
        for (String uuid : deployingEntityInterfaces) {
            interfaceToZoneMap.get().put(uuid, deployingEntity.getUuid());
        }
    }

    private Set<String> getReferencedInterfacesUuids(SecurityZone zone, DeployRuntime deployRunTime,
                                                  boolean isForDeploying) {
        Set<String> uuids = new HashSet<>();
        if (zone.getInterfaces() == null) {
            return uuids;
        }

        for(InterfaceBase iface : zone.getInterfaces()) {
            // Each interface reference is resolved against the deploying or the deployed view,
            // matching the version of the zone being read.
            uuids.add(deployRunTime.resolveReferencedEntity(iface, isForDeploying).getUuid());
        }
        return uuids;
    }

    public void populateInterfaceZoneMappingInfo(Connection connection) throws SQLException {
        try {
            createTable(connection);
            insertMapEntries(connection);
        }
        finally {
            // The per-thread state is cleared even when the insert fails, so a failed export does
            // not leak into the next deploy.
            this.resetInterfaceZoneMap();
        }
    }

    private void insertMapEntries(Connection connection) throws SQLException {

        PreparedStatement statement = connection.prepareStatement(INSERT_SQL);
        Set<String> addedIfaces = addedInterfaces.get();

        // Only added interfaces are written; interfaces whose zone did not change get no row.
        for(String interfaceUuid : addedIfaces) {
            logger.info("interface uuid {}", interfaceUuid);
            logger.info("security zone uuid {}", interfaceToZoneMap.get().get(interfaceUuid));
            statement.setString(1, UUIDUtils.toStringForSqliteExport(interfaceUuid));
            statement.setString(2, UUIDUtils.toStringForSqliteExport(interfaceToZoneMap.get().get(interfaceUuid)));
            statement.execute();
        }

        // interfaces removed from a zone and not added to another get an empty zone uuid
        for(String interfaceUuid : removedInterfaces.get()) {
            // An interface moved to another zone appears in both sets; its added row already holds
            // the new zone, and a second insert would collide with the primary key.
            if (!addedIfaces.contains(interfaceUuid)) {
                statement.setString(1, UUIDUtils.toStringForSqliteExport(interfaceUuid));
                statement.setString(2, "");
                statement.execute();
            }
        }
    }

    private void createTable(Connection connection) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(CREATE_TABLE_SQL);
            statement.execute();
            logger.info("Created table interface_uuid_zone_uuid_map");
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
