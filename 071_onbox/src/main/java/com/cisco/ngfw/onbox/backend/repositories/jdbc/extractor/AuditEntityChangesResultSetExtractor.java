/*
 * Turns a row of the entitychanges table back into an AuditEntityChange, reversing the
 * repository's prepareInsert. The type column picks which diff class to build. Only the list
 * columns that kind of diff uses are decoded through the column mapper into typed lists; the other
 * columns are read but ignored. The row's id and audit_event_id are copied onto the result after
 * it is built.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditEntityChangesColumnMapper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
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

    @Override
    public Object extractData(ResultSet rs) throws SQLException {
        // All eleven columns are read up front by name, so the query feeding this extractor must
        // select every one of them, as the repository's SELECT statements do; a missing column
        // makes getString throw SQLException.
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

        AuditEntityChange entityChange;
        // The tag strings must match those written by prepareInsert. A null type matches none of
        // them, because equals is called on the literal.
        if ("audit_entity_add_change".equals(changeType)) {
            final List<ReferenceUpdate> referencesAdded = columnMapper.fromColumnValue(referencesAddedString, ReferenceUpdate.class);
            final List<ValueAdd> valuesAdded = columnMapper.fromColumnValue(valuesAddedString, ValueAdd.class);
            // EntityCreate takes its references before its values.
            final EntityCreate diff = new EntityCreate(entityId, entityType, entityName, referencesAdded, valuesAdded);
            entityChange = new AuditEntityChange(diff);
        } else if ("audit_entity_remove_change".equals(changeType)) {
            final List<ReferenceUpdate> referencesDeleted = columnMapper.fromColumnValue(referencesDeletedString, ReferenceUpdate.class);
            final List<ValueDelete> valuesDeleted = columnMapper.fromColumnValue(valuesDeletedString, ValueDelete.class);
            // EntityDelete takes values before references, the reverse of EntityCreate, so the
            // lists are passed in that order here.
            final EntityDelete diff = new EntityDelete(entityId, entityType, entityName, valuesDeleted, referencesDeleted);
            entityChange = new AuditEntityChange(diff);
        } else if ("audit_entity_update_change".equals(changeType)) {
            final List<ReferenceUpdate> referencesAdded = columnMapper.fromColumnValue(referencesAddedString, ReferenceUpdate.class);
            final List<ReferenceUpdate> referenceDeleted = columnMapper.fromColumnValue(referencesDeletedString, ReferenceUpdate.class);
            final List<ValueAdd> valuesAdded = columnMapper.fromColumnValue(valuesAddedString, ValueAdd.class);
            final List<ValueDelete> valuesDeleted = columnMapper.fromColumnValue(valuesDeletedString, ValueDelete.class);
            final List<ValueUpdate> valuesUpdated = columnMapper.fromColumnValue(valuesUpdatedString, ValueUpdate.class);
            // EntityUpdate's argument order is references added, references deleted, values
            // updated, values added, values deleted. Swapping the two reference lists would still
            // compile, since both have the same type.
            final EntityUpdate diff = new EntityUpdate(entityId, entityType, entityName, referencesAdded, referenceDeleted, valuesUpdated, valuesAdded, valuesDeleted);
            entityChange = new AuditEntityChange(diff);
        } else {
            logger.error(String.format("Couldn't deserialize AuditChange object. Unrecognized type: %s", changeType));
            return new ApplicationException("GENERAL.unknownError");
        }

        // Identity fields are set after construction because the diff-based constructor takes only
        // the diff.
        entityChange.setUuid(id);
        entityChange.setAuditEventId(auditEventId);

        return entityChange;
    }
}
