/*
 * Runs after a successful deploy and deletes interface-to-zone mapping rows whose zone_uuid is
 * empty, from both the deployed table and the committed table. clean reads the empty-zone
 * interface UUIDs from both tables before deleting anything. A UUID found in both tables loses its
 * row in both, every UUID from the deployed table loses its deployed row, and UUIDs found only in
 * the committed table keep their rows. All SQL runs through the template of the injected
 * SnortDbOperations.
 */
package com.cisco.ngfw.onbox.backend.deployment;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;

import java.sql.PreparedStatement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class InterfaceZoneMappingCleaner implements AfterSuccessfulDeployCleaner {
    private static final String DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME = "DEPLOYED_interface_uuid_zone_uuid_map";
    /**
     * The table name is spliced into the SQL with String.format, so only the two fixed table names
     * used in this class reach it. The interface UUID is bound as a statement parameter instead.
     */
    private static final String GET_ALL_DELETE_MAPPINGS_ROWS_FROM_TABLE_QUERY =
            "SELECT interface_uuid FROM %s WHERE zone_uuid='';";
    private static final String DELETE_INTERFACE_ZONE_DELETED_MAPPING_QUERY =
            "DELETE FROM %s WHERE interface_uuid=? AND zone_uuid='';";

    private final SnortDbOperations dbOperations;

    @Lazy
    @Autowired
    public InterfaceZoneMappingCleaner(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }


    @Override
    public void clean() {
        List<String> unmappedDeployedIntfIds = getDeleteInterfaceUuids(DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME);
        List<String> unmappedCommittedIntfIds = getDeleteInterfaceUuids("interface_uuid_zone_uuid_map");
        // For example, deployed {A, B} and committed {B, C}: B is removed from both tables, A only
        // from the deployed table, and C's committed row stays.
        clearDeleteRows(unmappedDeployedIntfIds, unmappedCommittedIntfIds);
        unmappedDeployedIntfIds.forEach(this::removeDeployedDeleteRowForUuid);
    }

    /**
     * Only UUIDs present in both lists are touched here; a committed-only UUID never reaches a
     * delete.
     */
    private void clearDeleteRows(List<String> deployedUuids, List<String> committedUuids) {
        committedUuids.stream()
                .filter(deployedUuids::contains)
                .forEach(committedUuid -> {
                    removeDeployedDeleteRowForUuid(committedUuid);
                    removeCommittedDeleteRowForUuid(committedUuid);
                });
    }

    private void removeCommittedDeleteRowForUuid(String interfaceUuid) {
        removeDeletedInterfaceZoneMapping("interface_uuid_zone_uuid_map", interfaceUuid);
    }

    private void removeDeployedDeleteRowForUuid(String interfaceUuid) {
        removeDeletedInterfaceZoneMapping(DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME, interfaceUuid);
    }

    private List<String> getDeleteInterfaceUuids(String tableName) {
        return dbOperations.getTemplate().query(
                String.format(GET_ALL_DELETE_MAPPINGS_ROWS_FROM_TABLE_QUERY, tableName),
                (result, rowNumber) -> result.getString("interface_uuid"));
    }

    /**
     * The query matches only rows with an empty zone_uuid, so a mapping of the same interface to a
     * real zone is left in place.
     */
    private void removeDeletedInterfaceZoneMapping(String tableName, String interfaceUuid) {
        dbOperations.getTemplate().execute(
                String.format(DELETE_INTERFACE_ZONE_DELETED_MAPPING_QUERY, tableName),
                (PreparedStatement ps) -> {
                    ps.setString(1, interfaceUuid);
                    return ps.execute();
                });
    }

}
