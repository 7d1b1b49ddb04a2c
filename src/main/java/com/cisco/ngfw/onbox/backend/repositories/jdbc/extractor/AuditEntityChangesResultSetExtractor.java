/*
 * Rebuilds an audit entity change from one entitychanges row, the reverse of the repository's
 * insert. The type column selects which diff to construct. List columns are decoded with the
 * column mapper, except the map-update column, which is walked here as a JSON tree. The row's id
 * and audit event id are copied onto the result after the diff is built.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditEntityChangesColumnMapper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

@Component
public class AuditEntityChangesResultSetExtractor implements ResultSetExtractor {

    private static final Logger logger = LoggerFactory.getLogger(AuditEntityChangesResultSetExtractor.class);

    @Autowired
    private AuditEntityChangesColumnMapper columnMapper;

    /**
     * Reads the row the result set currently points at and never advances it, so the caller must
     * have positioned the cursor first.
     */
    public Object extractData(ResultSet rs) throws SQLException {
        final String id = rs.getString("id");
        final String auditEventId = rs.getString("audit_event_id");
        final String entityId = rs.getString("entity_id");
        final String entityName = rs.getString("entity_name");
        final String entityType = rs.getString("entity_type");
        final String changeType = rs.getString("type");
        final String referencesAddedString = rs.getString("references_added");
        final String referencesDeletedString = rs.getString("references_deleted");
        final String valuesAddedString = rs.getString("values_added");
        final String valuesDeletedString = rs.getString("values_deleted");
        final String valuesUpdatedString = rs.getString("values_updated");
        final String mapUpdatedString = rs.getString("map_updated");


        final AuditEntityChange entityChange;
        List<ReferenceUpdate> referencesAdded;
        List<ReferenceUpdate> referenceDeleted;
        List<ValueAdd> valuesAdded;
        List<ValueDelete> valuesDeleted;
        List<ValueUpdate> valuesUpdated;
        List<MapUpdate> mapUpdated;

        // A create rebuilds only the added references and values, and a delete only the deleted
        // ones; the columns the insert left null for that type are not read.
        if ("audit_entity_add_change".equals(changeType)) {
            referencesAdded = this.columnMapper.fromColumnValue(referencesAddedString, ReferenceUpdate.class);
            valuesAdded = this.columnMapper.fromColumnValue(valuesAddedString, ValueAdd.class);
            final EntityCreate diff = new EntityCreate(entityId, entityType, entityName, referencesAdded, valuesAdded);
            entityChange = new AuditEntityChange(diff);
        } else if ("audit_entity_remove_change".equals(changeType)) {
            referenceDeleted = this.columnMapper.fromColumnValue(referencesDeletedString, ReferenceUpdate.class);
            valuesDeleted = this.columnMapper.fromColumnValue(valuesDeletedString, ValueDelete.class);
            // This constructor takes deleted values before deleted references, the opposite order
            // from the reads above.
            final EntityDelete diff = new EntityDelete(entityId, entityType, entityName, valuesDeleted, referenceDeleted);
            entityChange = new AuditEntityChange(diff);
        } else if ("audit_entity_update_change".equals(changeType)) {
            referencesAdded = this.columnMapper.fromColumnValue(referencesAddedString, ReferenceUpdate.class);
            referenceDeleted = this.columnMapper.fromColumnValue(referencesDeletedString, ReferenceUpdate.class);
            valuesAdded = this.columnMapper.fromColumnValue(valuesAddedString, ValueAdd.class);
            valuesDeleted = this.columnMapper.fromColumnValue(valuesDeletedString, ValueDelete.class);
            valuesUpdated = this.columnMapper.fromColumnValue(valuesUpdatedString, ValueUpdate.class);
            // Only this column goes through the hand-written parser below instead of the column
            // mapper.
            mapUpdated = parsingMapUpdateData(mapUpdatedString);
            // Arguments follow this constructor's order: added and deleted references, then
            // updated, added and deleted values, then map updates.
            final EntityUpdate diff = new EntityUpdate(entityId, entityType, entityName, referencesAdded, referenceDeleted, valuesUpdated, valuesAdded, valuesDeleted, mapUpdated);
            entityChange = new AuditEntityChange(diff);
        } else {
            // An unrecognised or null type is logged, and the value returned is an
            // ApplicationException instance rather than an AuditEntityChange, with no id or event
            // id set.
            logger.error(
                String.format("Couldn't deserialize AuditChange object. Unrecognized type: %s", changeType)
            );
            return new ApplicationException("GENERAL.unknownError");
        }

        // Set after construction because the diff constructors take no uuid or event id.
        entityChange.setUuid(id);
        entityChange.setAuditEventId(auditEventId);

        return entityChange;
    }

    /**
     * Expects a JSON array of objects, each with fieldName, fieldType and an items array of
     * objects holding fieldName, oldValue and newValue; a top-level value that is not an array
     * yields an empty list.
     */
    private List<MapUpdate> parsingMapUpdateData(String jsonString) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode node = mapper.readTree(jsonString);
            List<MapUpdate> mapUpdates = new ArrayList<>();
            if(node.isArray())
            {
                for(JsonNode objNode: node)
                {
                    // The items node is serialised and parsed again into an equal tree; when it is
                    // not an array, the entry keeps an empty list of value updates.
                    JsonNode intrusionRules = mapper.readTree(objNode.get("items").toString());
                    List<ValueUpdate> valueUpdates = new ArrayList<>();
                    // String.valueOf on a text node gives its JSON form with quotes, which
                    // replaceAll strips, so "alert" becomes alert; quotes inside the value are
                    // removed too, and a missing field becomes the text null.
                    if(intrusionRules.isArray())
                        for(JsonNode intrusionRule: intrusionRules)
                            valueUpdates.add(new ValueUpdate(String.valueOf(intrusionRule.get("fieldName")).replaceAll("\"", ""),
                                                             String.valueOf(intrusionRule.get("oldValue")).replaceAll("\"", ""),
                                                             String.valueOf(intrusionRule.get("newValue")).replaceAll("\"", ""))
                            );
                    // The MapUpdate constructor takes the field name, the value updates and then
                    // the field type.
                    MapUpdate mapUpdate = new MapUpdate(String.valueOf(objNode.get("fieldName")).replaceAll("\"", ""), valueUpdates, String.valueOf(objNode.get("fieldType")).replaceAll("\"", ""));
                    mapUpdates.add(mapUpdate);
                }
            }
            return mapUpdates;
        } catch (IOException ignored) {
        }
        // Input Jackson cannot parse lands here, so malformed stored JSON yields an immutable
        // empty list rather than an error.
        return Collections.emptyList();
    }
}
