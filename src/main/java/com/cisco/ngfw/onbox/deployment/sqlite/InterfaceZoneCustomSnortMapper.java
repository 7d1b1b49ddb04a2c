/*
 * Mirrors security zone membership into the interface_uuid_zone_uuid_map table, one row per
 * interface. Create writes a row for each interface in the zone. Update compares the zone's
 * interfaces with the rows already pointing at it, links the new interfaces and blanks the removed
 * ones. Delete blanks every row pointing at the zone. Blanking sets the zone column to the empty
 * string instead of deleting the row, and uuids are converted to UUIDUtils' SQLite string form on
 * the way in and converted back on the way out.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class InterfaceZoneCustomSnortMapper implements CustomSnortMapper<SecurityZone> {

    /**
     * One statement both links and unlinks an interface, depending on the zone value passed in.
     */
    private static final String INSERT_SQL = "REPLACE INTO interface_uuid_zone_uuid_map (interface_uuid, zone_uuid) VALUES (?, ?)";

    private static final String GET_ALL_INTERFACE_UUIDS_MAPPED_TO_ZONE_QUERY =
        "SELECT interface_uuid FROM interface_uuid_zone_uuid_map WHERE zone_uuid=?;";

    private static final String UNMAP_INTERFACE_UUIDS_FOR_ZONE_QUERY =
            "UPDATE interface_uuid_zone_uuid_map SET zone_uuid = '' WHERE zone_uuid =?;";

    /**
     * An empty string marks an interface as having no zone; insert stores this value without
     * conversion.
     */
    public static final String ZONE_UUID_TO_UNMAP_INTERFACE = "";

    private final SnortDbOperations dbOperations;

    @Autowired
    public InterfaceZoneCustomSnortMapper(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public void handleCreate(SecurityZone securityZone, DeltaGenContext context) {

        Map<String, String> interfaceZoneMap = new HashMap<>();
        // A null interface set is treated as empty, as on update.
        Optional.ofNullable(securityZone.getInterfaces()).orElse(Collections.emptySortedSet()).forEach(i -> {
            // The map is keyed by interface uuid, so each interface gets one write.
            String s = interfaceZoneMap.put(i.getUuid(), securityZone.getUuid());
        });
        interfaceZoneMap.forEach(this::insert);
    }

    @Override
    public void handleUpdate(SecurityZone securityZone, DeltaGenContext context) {

        Map<String, String> interfaceZoneMap = new HashMap<>();

        Set<String> committedInterfaceUuids = getAllCommittedSecurityZoneInterfaceUuids(securityZone);
        // Reads back the rows whose zone matches and converts them from SQLite form, so they can
        // be compared with the committed uuids.
        Set<String> mappedInterfaceIds = getInterfaceUuidsMappedTo(securityZone);

        // For example, committed {A,B} and mapped {B,C} give added {A} and unmapped {C}; B is left
        // untouched.
        Sets.SetView<String> addedInterfaces = Sets.difference(committedInterfaceUuids, mappedInterfaceIds);
        Sets.SetView<String> interfacesToUnmap = Sets.difference(mappedInterfaceIds, committedInterfaceUuids);

        addedInterfaces.forEach(i -> {
            String s = interfaceZoneMap.put(i, securityZone.getUuid());
        });
        // The two differences cannot share a member, so no interface is both linked and blanked.
        interfacesToUnmap.forEach(i -> {
            String s = interfaceZoneMap.put(i, ZONE_UUID_TO_UNMAP_INTERFACE);
        });

        interfaceZoneMap.forEach(this::insert);
    }

    @Override
    public void handleDelete(SecurityZone securityZone, DeltaGenContext context) {
        // A zone without a uuid has no rows to blank, so nothing runs.
        if (null != securityZone.getUuid()) {
            String zoneUuidSqliteFormat = UUIDUtils.toStringForSqliteExport(securityZone.getUuid());
            // Blanks all matching rows in one statement, instead of the per-interface REPLACE used
            // by the other paths.
            dbOperations.getTemplate().update(UNMAP_INTERFACE_UUIDS_FOR_ZONE_QUERY, zoneUuidSqliteFormat);
        }
    }

    /**
     * Blanks the zone of a single interface, for callers outside the create, update and delete
     * hooks.
     */
    public void unmapInterface(String interfaceUuid) {
        insert(interfaceUuid, ZONE_UUID_TO_UNMAP_INTERFACE);
    }

    private static Set<String> getAllCommittedSecurityZoneInterfaceUuids(SecurityZone securityZone) {
        // Collects the uuids into a set so that update can compare them with Sets.difference.
        return Optional
                .ofNullable(securityZone.getInterfaces())
                .orElse(Collections.emptySortedSet())
                .stream()
                .map(IdEntity::getUuid)
                .collect(Collectors.toSet());
    }

    private Set<String> getInterfaceUuidsMappedTo(SecurityZone securityZone) {
        List<String> interfaceIdsMappedToZone = dbOperations.getTemplate().queryForList(GET_ALL_INTERFACE_UUIDS_MAPPED_TO_ZONE_QUERY,
                String.class, UUIDUtils.toStringForSqliteExport(securityZone.getUuid()));
        return interfaceIdsMappedToZone.stream().map(UUIDUtils::fromSqliteUuidString).collect(Collectors.toSet());
    }

    private void insert(String interfaceUuid, String zoneUuid) {
        // An empty zone uuid unmaps the interface and is stored as is
        String zoneEntry = StringUtils.isEmpty(zoneUuid)? zoneUuid : UUIDUtils.toStringForSqliteExport(zoneUuid);
        // Binds the interface and then the zone, in the order of the REPLACE columns.
        dbOperations.getTemplate().execute(INSERT_SQL, (PreparedStatementCallback<Boolean>) ps -> {
            ps.setString(1, UUIDUtils.toStringForSqliteExport(interfaceUuid));
            ps.setString(2, zoneEntry);
            return ps.execute();
        });
    }
}
