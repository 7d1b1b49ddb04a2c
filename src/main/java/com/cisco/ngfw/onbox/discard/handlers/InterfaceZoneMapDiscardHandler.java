/*
 * Resets the uncommitted interface-to-zone table to the deployed one on discard. onDiscard reads
 * the interface uuids of both tables and keeps those found only in the uncommitted table. It then
 * refills the uncommitted table from the deployed rows and adds an empty-zone row for each kept
 * uuid. All table access goes through the injected SnortDbOperations and its JDBC template.
 */
package com.cisco.ngfw.onbox.discard.handlers;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.PreparedStatement;
import java.util.List;

import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Interface zone map is stored as a table of "interface_uuid --> zone_uuid". The "DEPLOYED_interface_uuid_zone_uuid_map" has
 * the data from the deployed config, whereas the "interface_uuid_zone_uuid_map" has data from the uncommitted config.
 */
@Component
public class InterfaceZoneMapDiscardHandler implements SnortDeploymentTableDiscardHandler {
    
    private static final String DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME = "DEPLOYED_interface_uuid_zone_uuid_map";

    /**
     * The table name is filled in with String.format; the only callers pass fixed table names.
     */
    private static final String GET_ALL_INTERFACE_UUIDS_FROM_TABLE = "SELECT interface_uuid FROM %s;";
    
    /**
     * REPLACE overwrites a row that clashes on a unique key instead of failing.
     */
    private static final String INSERT_SQL =
            "REPLACE INTO interface_uuid_zone_uuid_map (interface_uuid, zone_uuid) VALUES (?, ?);";

    private final SnortDbOperations dbOperations;

    @Autowired
    public InterfaceZoneMapDiscardHandler(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }
    
    @Override
    public void onDiscard() {
        final List<String> deployedInterfaceUuids = getAllInterfaceUuidsFrom(DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME);
        final List<String> committedInterfaceUuids = getAllInterfaceUuidsFrom("interface_uuid_zone_uuid_map");
        
        // This must be computed before the table is overwritten, since afterwards both tables hold
        // the same uuids and the difference would be empty. Example: uncommitted {A,B,C} and
        // deployed {A,B} give [C].
        final List<String> discardedMappingsToUnmap = Lists.difference(committedInterfaceUuids, deployedInterfaceUuids);
        
        replaceCommittedDataWithDeployed();
        
        // These rows are written after the copy, so they sit alongside the deployed data.
        for(String discardedMappingToUnmap : discardedMappingsToUnmap) {
            insertDeleteRowForInterface(discardedMappingToUnmap);
        }
    }
    
    private void replaceCommittedDataWithDeployed() {
        dbOperations.deleteAllRecordsFrom(Lists.asList("interface_uuid_zone_uuid_map"));
        dbOperations.copyTableData(DEPLOYED_INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME, "interface_uuid_zone_uuid_map");
    }
    
    private List<String> getAllInterfaceUuidsFrom(String tableName) {
        final String template = String.format(GET_ALL_INTERFACE_UUIDS_FROM_TABLE, tableName);
        
        // Each row maps to its interface_uuid string, and an empty table yields an empty list.
        return dbOperations.getTemplate().query(
                template,
                (resultSet, rowNumber) -> resultSet.getString("interface_uuid"));
    }
    
    /** Writes a row with an empty zone uuid for the interface, marking its mapping as removed. */
    private void insertDeleteRowForInterface(final String interfaceUuid) {
        dbOperations.getTemplate().execute(INSERT_SQL, (PreparedStatement ps) -> {
            ps.setString(1, UUIDUtils.toStringForSqliteExport(interfaceUuid));
            ps.setString(2, "");
            return ps.execute();
        });
    }
}
