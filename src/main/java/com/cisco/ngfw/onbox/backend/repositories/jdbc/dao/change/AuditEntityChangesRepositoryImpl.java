/*
 * Persists and reads audit entity change rows in the entitychanges table through JDBC templates
 * supplied by the base repository. On the write path, create and batchCreate send each change
 * through prepareInsert, which assigns a fresh uuid and flattens the change's diff into twelve
 * column values. Diff lists are serialised with the column mapper, and each row is tagged with a
 * change-type string. Reads map rows back with the injected row mapper, and getAllByEventId pairs
 * one page of rows with a separate total count.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.AbstractRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditEntityChangesColumnMapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.row.ChangesRowMapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbOperations;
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

@Component
public class AuditEntityChangesRepositoryImpl extends AbstractRepository<AuditEntityChange> implements AuditEntityChangesRepository {
    private final static Logger logger = LoggerFactory.getLogger(AuditEntityChangesRepositoryImpl.class);
    private final static String SELECT_CHANGES_BY_UUID =
        "SELECT id, audit_event_id, entity_id, entity_type, entity_name, type, references_added, references_deleted, values_added, values_deleted, values_updated, map_updated " +
        "FROM entitychanges " +
        "WHERE id = ?";

    /**
     * Placeholders bind in the order event id, page size, offset; getAllByEventId adds its
     * parameters in exactly that order, so reordering either side would swap page size and offset.
     */
    private final static String SELECT_CHANGES_BY_AUDIT_EVENT_ID =
        "SELECT id, audit_event_id, entity_id, entity_type, entity_name, type, references_added, references_deleted, values_added, values_deleted, values_updated, map_updated " +
            "FROM entitychanges " +
            "WHERE audit_event_id = ? " +
            "LIMIT ? " +
            "OFFSET ?";

    /**
     * Its twelve placeholders follow the column list, which must stay aligned with the array built
     * at the end of prepareInsert.
     */
    private final static String CREATE_ENTITY_CHANGE_SQL =
        "INSERT INTO entitychanges (id, audit_event_id, entity_id, entity_type, entity_name, type, references_added, references_deleted, values_added, values_deleted, values_updated, map_updated) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The named ids parameter is given a list, which the named template expands into one
     * placeholder per element.
     */
    private final static String DELETE_ENTITY_CHANGES_SQL =
        "DELETE FROM entitychanges WHERE audit_event_id IN (:ids)";

    private final static String DELETE_ALL_CHANGES_SQL =
        "DELETE FROM entitychanges";

    /**
     * Counts all changes of one audit event without paging, so the total is the same whichever
     * page is requested.
     */
    private final static String SELECT_COUNT_CHANGES_BY_UUID_SQL =
        "SELECT COUNT(*) FROM entitychanges WHERE audit_event_id = ?";

    private final ChangesRowMapper rowMapper;
    private final AuditEntityChangesColumnMapper columnMapper;

    /**
     * The audit database operations go to the base class, which supplies the templates used below;
     * the two mappers are kept for reading rows and serialising diff fields.
     */
    @Autowired
    public AuditEntityChangesRepositoryImpl(AuditDbOperations auditDbOperations,
                                            ChangesRowMapper rowMapper,
                                            AuditEntityChangesColumnMapper columnMapper) {
        super(auditDbOperations);
        this.rowMapper = rowMapper;
        this.columnMapper = columnMapper;
    }

    @Override
    public AuditEntityChange get(String uuid, RepositoryParam<?> repositoryParam) {
        return get(SELECT_CHANGES_BY_UUID, uuid, repositoryParam, rowMapper);
    }

    /**
     * Uses the same insert statement as batchCreate, with an empty parameter holder.
     */
    @Override
    public AuditEntityChange create(AuditEntityChange newObject) {
        return create(CREATE_ENTITY_CHANGE_SQL, newObject, new RepositoryParam<>());
    }

    public EntityList<AuditEntityChange> getAll(Collection<String> sortBy, long skip, long limit, RepositoryParam<?> repositoryParam) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds one parameter array per change with prepareInsert and sends them all as a single JDBC
     * batch; each passed object is given its new uuid while its array is built, and an unsupported
     * diff type throws before anything is sent.
     */
    @Override
    public void batchCreate(List<AuditEntityChange> entityChanges) {
        List<Object[]> queryParamsList = new ArrayList<>();

        for (AuditEntityChange entityChange: entityChanges) {
            queryParamsList.add(prepareInsert(entityChange));
        }

        this.getTemplate().batchUpdate(CREATE_ENTITY_CHANGE_SQL, queryParamsList);
    }

    @Override
    public EntityList<AuditEntityChange> getAllByEventId(String auditEventId, long skip, long limit) {
        final long queryLimit = getQueryLimitFromArgument(limit);
        final long querySkip = getQuerySkipFromArgument(skip);

        List<Object> queryParameters = new LinkedList<>();
        queryParameters.add(auditEventId);
        queryParameters.add(queryLimit);
        queryParameters.add(querySkip);

        List<AuditEntityChange> entityChanges = getTemplate().query(SELECT_CHANGES_BY_AUDIT_EVENT_ID, queryParameters.toArray(), rowMapper);

        // The count is a second query bound to the event id alone, so the list holds one page
        // while the count covers the whole event; for example 120 changes with skip 100 and limit
        // 50, if the helpers keep those values, give 20 rows and a count of 120.
        List<Object> countQueryParameters = new LinkedList<>();
        countQueryParameters.add(auditEventId);
        long count = fetchCountAuditEntityChanges(countQueryParameters);
        return asEntityList(entityChanges, count);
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

    /**
     * Each call overwrites the entity's uuid with a newly generated one, so inserting the same
     * object twice stores two rows with different ids.
     */
    @Override
    protected Object[] prepareInsert(AuditEntityChange entity) {
        final String uuid = UUIDUtils.generateUuid();
        entity.setUuid(uuid);

        final BaseEntityDiff diff = entity.getEntityDiff();
        String referencesAdded;
        String referencesDeleted;
        String valuesAdded;
        String valuesDeleted;
        String valuesUpdated;
        String mapUpdated;
        String changeType;

        // Exactly one branch sets every column: a create fills only the added references and
        // values, a delete only the deleted ones, and an update all six diff columns; unused
        // columns are stored as null.
        if (EntityCreate.class.isInstance(diff)) {
            final EntityCreate addChange = (EntityCreate) diff;
            referencesAdded = this.columnMapper.toColumnValue(addChange.getReferencesAdded());
            referencesDeleted = null;
            valuesAdded = this.columnMapper.toColumnValue(addChange.getValuesAdded());
            valuesDeleted = null;
            valuesUpdated = null;
            mapUpdated = null;
            // These type strings are the values the result-set extractor compares against when
            // reading rows back, so both sides must stay identical.
            changeType = "audit_entity_add_change";
        } else if (EntityDelete.class.isInstance(diff)) {
            final EntityDelete removeChange = (EntityDelete) diff;
            referencesAdded = null;
            referencesDeleted = this.columnMapper.toColumnValue(removeChange.getReferencesDeleted());
            valuesAdded = null;
            valuesDeleted = this.columnMapper.toColumnValue(removeChange.getValuesDeleted());
            valuesUpdated = null;
            mapUpdated = null;
            changeType = "audit_entity_remove_change";
        } else if (EntityUpdate.class.isInstance(diff)) {
            final EntityUpdate updateChange = (EntityUpdate) diff;
            referencesAdded = this.columnMapper.toColumnValue(updateChange.getReferencesAdded());
            referencesDeleted = this.columnMapper.toColumnValue(updateChange.getReferencesDeleted());
            valuesAdded = this.columnMapper.toColumnValue(updateChange.getValuesAdded());
            valuesDeleted = this.columnMapper.toColumnValue(updateChange.getValuesDeleted());
            valuesUpdated = this.columnMapper.toColumnValue(updateChange.getValuesUpdated());
            mapUpdated = this.columnMapper.toColumnValue(updateChange.getMapUpdated());
            changeType = "audit_entity_update_change";
        } else {
            logger.error(String.format("Unknown entity diff %s supplied as part of AuditChange %s.", diff, entity));
            throw new ApplicationException("GENERAL.unknownError");
        }

        // Order matches the column list of the insert statement: id, event id, the diff's entity
        // id, type and name, the change type, then the six diff columns.
        Object[] queryParams = {
            entity.getUuid(),
            entity.getAuditEventId(),
            diff.getEntityId(),
            diff.getEntityType(),
            diff.getEntityName(),
            changeType,
            referencesAdded,
            referencesDeleted,
            valuesAdded,
            valuesDeleted,
            valuesUpdated,
            mapUpdated
        };

        return queryParams;
    }

    private long fetchCountAuditEntityChanges(List<?> whereParameters) {
        return (long) this.getTemplate()
            .queryForObject(
                SELECT_COUNT_CHANGES_BY_UUID_SQL,
                whereParameters.toArray(),
                Long.class
            );
    }
}
