/*
 * Persists and reads audit entity changes in the entitychanges table through Spring JDBC templates
 * supplied by the base repository. Writes go through prepareInsert, which assigns a fresh UUID and
 * flattens the change's diff into a type tag plus five serialized list columns.
 * AuditEntityChangesResultSetExtractor reverses that mapping using the same three tag strings.
 * Reads return one row by id, or a page of changes for one audit event together with the event's
 * total count. Deletes work per set of audit events or on the whole table.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.AbstractRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditEntityChangesColumnMapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.row.ChangesRowMapper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.spy.memcached.compat.log.Logger;
import net.spy.memcached.compat.log.LoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional at class level, so each public method runs in a Spring transaction, and a batch
 * insert or bulk delete that fails with a runtime exception is rolled back as a unit.
 */
@Component
@Transactional
public class AuditEntityChangesRepositoryImpl extends AbstractRepository<AuditEntityChange> implements AuditEntityChangesRepository {

    private static final Logger logger = LoggerFactory.getLogger(AuditEntityChangesRepositoryImpl.class);

    /**
     * Both SELECT statements list the same eleven columns as the INSERT, so a row read back
     * carries everything prepareInsert wrote.
     */
    private static final String SELECT_CHANGES_BY_UUID = "SELECT id, audit_event_id, entity_id, entity_type, entity_name, type, " +
            "references_added, references_deleted, values_added, values_deleted, values_updated FROM entitychanges WHERE id = ?";

    /**
     * Placeholders are bound by position as event id, then limit, then offset, which is the order
     * getAllByEventId adds them.
     */
    private static final String SELECT_CHANGES_BY_AUDIT_EVENT_ID = "SELECT id, audit_event_id, entity_id, entity_type, entity_name, type, " +
            "references_added, references_deleted, values_added, values_deleted, values_updated FROM entitychanges WHERE audit_event_id = ? LIMIT ? OFFSET ?";

    private static final String CREATE_ENTITY_CHANGE_SQL =
            "INSERT INTO entitychanges (id, audit_event_id, entity_id, entity_type, entity_name, type, " +
                    "references_added, references_deleted, values_added, values_deleted, values_updated) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The named :ids parameter lets Spring expand a list into one placeholder per element, so a
     * single statement deletes the changes of many events.
     */
    private static final String DELETE_ENTITY_CHANGES_SQL = "DELETE FROM entitychanges WHERE audit_event_id IN (:ids)";

    private static final String DELETE_ALL_CHANGES_SQL = "DELETE FROM entitychanges";

    /**
     * Despite the constant's name this counts by audit_event_id, and it has no LIMIT, so it gives
     * the total number of changes for an event whatever page was requested.
     */
    private static final String SELECT_COUNT_CHANGES_BY_UUID_SQL = "SELECT COUNT(*) FROM entitychanges WHERE audit_event_id = ?";

    @Autowired
    private ChangesRowMapper rowMapper;

    @Autowired
    private AuditEntityChangesColumnMapper columnMapper;

    @Override
    public AuditEntityChange get(String uuid, RepositoryParam<?> repositoryParam) {
        return get(SELECT_CHANGES_BY_UUID, uuid, repositoryParam, rowMapper);
    }

    @Override
    public AuditEntityChange create(AuditEntityChange entityChange) {
        // A fresh, empty RepositoryParam is used because this create signature gives callers no
        // way to pass one.
        return create(CREATE_ENTITY_CHANGE_SQL, entityChange, new RepositoryParam<>());
    }

    @Override
    public EntityList<AuditEntityChange> getAll(Collection<String> sortBy, long skip, long limit, RepositoryParam<?> repositoryParam) {
        // Listing changes across all events is not offered; callers page through one event's
        // changes with getAllByEventId.
        throw new UnsupportedOperationException();
    }

    @Override
    public void batchCreate(List<AuditEntityChange> entityChanges) {
        // Builds one argument array per change, in input order. Each prepareInsert call also
        // stamps a new UUID on its change, so after the batch the caller's objects carry the ids
        // that were written.
        final List<Object[]> preparedStatements = new ArrayList<>();
        for (AuditEntityChange entityChange : entityChanges) {
            preparedStatements.add(prepareInsert(entityChange));
        }

        getTemplate().batchUpdate(CREATE_ENTITY_CHANGE_SQL, preparedStatements);
    }

    @Override
    public EntityList<AuditEntityChange> getAllByEventId(String auditEventId, long skip, long limit) {

        // The raw skip and limit go through base-class helpers, and the converted values, not the
        // arguments, are what reach the SQL.
        long limitQuery = getQueryLimitFromArgument(limit);
        long skipQuery = getQuerySkipFromArgument(skip);

        List<Object> parameterList = new LinkedList<>();
        parameterList.add(auditEventId);
        parameterList.add(limitQuery);
        parameterList.add(skipQuery);

        // Example: for event E with skip 20 and limit 10, and assuming the helpers leave those
        // values unchanged, this binds (E, 10, 20) and returns at most 10 rows after skipping the
        // first 20 matches.
        List<AuditEntityChange> foundObjects = getTemplate().query(SELECT_CHANGES_BY_AUDIT_EVENT_ID, parameterList.toArray(), rowMapper);

        List<Object> countParameterList = new LinkedList<>();
        countParameterList.add(auditEventId);
        // The count is bound only to the event id, so the returned EntityList pairs this page with
        // the event's full total for paging.
        long count = fetchCountAuditEntityChanges(countParameterList);

        return asEntityList(foundObjects, count);
    }

    @Override
    public void removeAllByEventIds(List<String> auditEventIds) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("ids", auditEventIds);
        getNamedTemplate().update(DELETE_ENTITY_CHANGES_SQL, parameters);
    }

    @Override
    public void removeAll() {
        getTemplate().update(DELETE_ALL_CHANGES_SQL);
    }

    @Override
    protected Object[] prepareInsert(AuditEntityChange entity) {
        final String uuid = UUIDUtils.generateUuid();
        entity.setUuid(uuid);

        final BaseEntityDiff entityDiff = entity.getEntityDiff();
        String referencesAdded = null;
        String referencesDeleted = null;
        String valuesAdded = null;
        String valuesDeleted = null;
        String valuesUpdated = null;
        String changeType = null;

        // Handle the different kinds of entity diff
        if (EntityCreate.class.isInstance(entityDiff)) {
            final EntityCreate addChange = (EntityCreate) entityDiff;
            referencesAdded = columnMapper.toColumnValue(addChange.getReferencesAdded());
            valuesAdded = columnMapper.toColumnValue(addChange.getValuesAdded());
            // These tag strings are what AuditEntityChangesResultSetExtractor compares against on
            // read, so renaming one here means rows written with the old tag are no longer
            // recognised.
            changeType = "audit_entity_add_change";
        } else if (EntityDelete.class.isInstance(entityDiff)) {
            final EntityDelete removeChange = (EntityDelete) entityDiff;
            referencesDeleted = columnMapper.toColumnValue(removeChange.getReferencesDeleted());
            valuesDeleted = columnMapper.toColumnValue(removeChange.getValuesDeleted());
            changeType = "audit_entity_remove_change";
        } else if (EntityUpdate.class.isInstance(entityDiff)) {
            final EntityUpdate updateChange = (EntityUpdate) entityDiff;
            referencesAdded = columnMapper.toColumnValue(updateChange.getReferencesAdded());
            referencesDeleted = columnMapper.toColumnValue(updateChange.getReferencesDeleted());
            valuesAdded = columnMapper.toColumnValue(updateChange.getValuesAdded());
            valuesDeleted = columnMapper.toColumnValue(updateChange.getValuesDeleted());
            valuesUpdated = columnMapper.toColumnValue(updateChange.getValuesUpdated());
            changeType = "audit_entity_update_change";
        } else {
            logger.error(String.format("Unknown entity diff %s supplied as part of AuditChange %s.", entityDiff, entity));
            throw new ApplicationException("GENERAL.unknownError");
        }

        // Element order must match the column list in CREATE_ENTITY_CHANGE_SQL because values are
        // bound by position; any column the chosen branch did not set stays null.
        Object[] queryParams = new Object[] {
                entity.getUuid(),
                entity.getAuditEventId(),
                entityDiff.getEntityId(),
                entityDiff.getEntityType(),
                entityDiff.getEntityName(),
                changeType,
                referencesAdded, // Null for Delete
                referencesDeleted, // Null for Add
                valuesAdded, // Null for Remove
                valuesDeleted, // Null for Add
                valuesUpdated // Only for Update
        };

        return queryParams;
    }

    private long fetchCountAuditEntityChanges(List<?> parameterList) {
        // COUNT(*) always returns exactly one row, so queryForObject yields a number, zero when
        // the event has no changes.
        return getTemplate().queryForObject(SELECT_COUNT_CHANGES_BY_UUID_SQL, parameterList.toArray(), Long.class);
    }

}
