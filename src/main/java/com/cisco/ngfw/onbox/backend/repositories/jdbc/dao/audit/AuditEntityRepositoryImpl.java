/*
 * Stores audit events as rows of one table through the inherited JDBC templates, and hands each
 * event's entity changes to a separate changes repository. On create, prepareInsert gives the
 * passed event a new uuid and builds the insert values. Entity changes are then stamped with that
 * uuid and batch-created, and the stored row is read back. Listing builds one filter from the
 * request criteria and uses it for both the page query and the total count. Deletion, whether of
 * all rows or of the oldest batch, removes entity changes before the event rows.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.AbstractRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.change.AuditEntityChangesRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer.AuditEventsFilterQueryComposer;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer.FilterQueryComposer;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditDataColumnMapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.row.AuditEventRowMapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbOperations;
import com.cisco.ngfw.onbox.models.audit.AuditBaseEntityEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * Stores audit events in the auditevents table. Entity changes are stored in a separate
 * repository, keyed by the audit event id.
 */
@Component
public class AuditEntityRepositoryImpl extends AbstractRepository<AuditEvent> implements AuditEntityRepository {

    private static Logger logger = LoggerFactory.getLogger(AuditEntityRepositoryImpl.class);

    /**
     * Selects the same columns as SELECT_SQL, so the one row mapper serves both single and list
     * reads.
     */
    private static final String SELECT_BY_UUID_SQL =
            "SELECT id, event_class, timestamp, username, source_ip, " +
                    "entity_id, entity_name, entity_kind, json_payload " +
                    "FROM auditevents WHERE id = ?";

    /**
     * The ten placeholders are bound in order from the array that prepareInsert returns.
     */
    private static final String CREATE_SQL =
            "INSERT INTO auditevents (id, event_kind, event_class, timestamp, username, source_ip, " +
                    "entity_id, entity_name, entity_kind, json_payload) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?)";

    private static final String DELETE_ALL_SQL =
            "DELETE FROM auditevents";

    /**
     * The %s takes the composed where text as is, so that text must carry its own WHERE keyword or
     * be empty.
     */
    private static final String SELECT_COUNT_SQL =
            "SELECT COUNT(*) FROM auditevents %s";

    /**
     * Ascending timestamp order selects the oldest events first, even though the name says "from
     * the end".
     */
    private static final String SELECT_AUDIT_EVENTS_FROM_THE_END =
            "SELECT id FROM auditevents ORDER BY timestamp ASC LIMIT ?";

    /**
     * The named template expands :ids into one placeholder per id in the list.
     */
    private static final String DELETE_FROM_END_SQL =
            "DELETE FROM auditevents WHERE id IN (:ids)";

    /**
     * The first %s takes the where text and the second takes the sort expression; LIMIT and OFFSET
     * are the last two positional parameters.
     */
    private static final String SELECT_SQL =
            "SELECT id, event_class, timestamp, username, source_ip, " +
                    "entity_id, entity_name, entity_kind, json_payload " +
                    "FROM auditevents %s ORDER BY %s LIMIT ? OFFSET ?";


    /**
     * Used both for the single get and for the paged list query.
     */
    private final AuditEventRowMapper rowMapper;
    /**
     * Turns an event's data into the text stored in json_payload.
     */
    private final AuditDataColumnMapper columnMapper;
    private final AuditEventsFilterQueryComposer filterQueryComposer;
    /**
     * Owns the entity-change rows that point at audit events by id.
     */
    private final AuditEntityChangesRepository changesRepository;

    @Autowired
    public AuditEntityRepositoryImpl(AuditDbOperations auditDbOperations,
                                     AuditEventRowMapper rowMapper,
                                     AuditDataColumnMapper columnMapper,
                                     AuditEventsFilterQueryComposer filterQueryComposer,
                                     AuditEntityChangesRepository changesRepository) {
        super(auditDbOperations);
        this.rowMapper = rowMapper;
        this.columnMapper = columnMapper;
        this.filterQueryComposer = filterQueryComposer;
        this.changesRepository = changesRepository;
    }


    /**
     * Marked nullable, so callers must handle an id that matches no row.
     */
    @Nullable
    @Override
    public AuditEvent get(@NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) {
        return get(SELECT_BY_UUID_SQL, uuid, repositoryParam, rowMapper);
    }

    @Override
    public AuditEvent create(AuditEvent newObject) {
        // prepareInsert assigns the new uuid to newObject, so the entity changes below can take
        // their audit event id from it.
        AuditEvent auditEvent = create(CREATE_SQL, newObject, new RepositoryParam());
        // Events that are not entity events end after the insert, with no log line and no changes
        // written.
        if (AuditBaseEntityEvent.class.isInstance(newObject)) {
            AuditBaseEntityEvent<?> auditBaseEntityEvent = (AuditBaseEntityEvent<?>) newObject;
            logger.info("Creating AuditEvent: " + auditBaseEntityEvent.getEntityType() + " : " +
                    auditBaseEntityEvent.getUuid() + " : " + auditBaseEntityEvent.getEntityName());

            if (CollectionUtils.isNotEmpty(auditBaseEntityEvent.getEntityChanges())) {
                // Copy the audit event id to the corresponding entity changes
                ImmutableList<AuditEntityChange> entityChanges = FluentIterable.from(auditBaseEntityEvent.getEntityChanges())
                        .transform(entityChange -> {
                            // This changes the caller's own change objects. transform is lazy, but
                            // toList runs it, so every id is set before batchCreate.
                            entityChange.setAuditEventId(newObject.getUuid());
                            return entityChange;
                        })
                        .toList();
                changesRepository.batchCreate(entityChanges);
            } else {
                logger.info("No entity changes to create");
            }
        }
        // The event is read back from the database, so the caller gets the stored row rather than
        // the object it passed in.
        return get(auditEvent.getUuid(),new RepositoryParam<>());
    }

    @Override
    public void removeAll() {
        // Entity changes are removed before their parent events.
        changesRepository.removeAll();
        getTemplate().execute(DELETE_ALL_SQL);
    }

    @Override
    public EntityList<AuditEvent> getAll(Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam) {

        long queryLimit = getQueryLimitFromArgument(limit);
        long querySkip = getQuerySkipFromArgument(skip);
        String querySortBy = getSort(sortBy);

        // The where text and its parameters stay together, because the parameters are positional
        // and must line up with its placeholders.
        FilterQueryComposer.AuditFilterQuery filter = filterQueryComposer.createFilterQuery(repositoryParam.getFilterCriterias());

        // For where parameters [a, b], the page query is bound as [a, b, limit, skip].
        List<AuditEvent> entities = fetchAuditEvents(queryLimit, querySkip, querySortBy, filter.whereQuery, filter.whereParameters);
        // The count uses the same filter without limit or offset, so it is the total number of
        // matches, not the page size.
        long count = fetchCountAuditEvents(filter.whereQuery, filter.whereParameters);

        // Pairs the current page with the total match count.
        return asEntityList(entities, count);
    }

    @Override
    public long getTotalAuditEventsCount() {
        // With empty where text and no parameters, the count covers the whole table.
        return fetchCountAuditEvents("", Collections.emptyList());
    }

    @Override
    public int removeAuditEventsFromEnd(long batchSize) {
        // batchSize is the LIMIT. With 100 requested and 40 rows stored, only 40 ids come back.
        List<String> ids = getTemplate().queryForList(SELECT_AUDIT_EVENTS_FROM_THE_END, String.class, batchSize);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("ids", ids);

        // Remove the corresponding audit event entity and entity changes
        changesRepository.removeAllByEventIds(ids);
        // The result counts only the deleted event rows, so 40 in that example. Deleted entity
        // changes are not included.
        int result = getNamedTemplate().update(DELETE_FROM_END_SQL, parameters);

        return result;
    }

    // Private -------------------------------------------------------------------------------------

    private long fetchCountAuditEvents(String whereQuery, List<?> whereParameters) {
        // An empty where clause counts every row.
        String countQuery = String.format(SELECT_COUNT_SQL, whereQuery);
        // The where parameters are bound positionally, in list order.
        return getTemplate().queryForObject(countQuery, whereParameters.toArray(), Long.class);
    }

    /**
     * The sort and where text are placed into the SQL as text. Only values go through bound
     * parameters.
     */
    private List<AuditEvent> fetchAuditEvents(long queryLimit, long querySkip, String querySortBy, String whereQuery, List<?> whereParameters) {
        String query = String.format(SELECT_SQL, whereQuery, querySortBy);
        // The where values come first and limit and offset after them, matching their order in
        // SELECT_SQL.
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.addAll(whereParameters);
        queryParameters.add(queryLimit);
        queryParameters.add(querySkip);
        return getTemplate().query(query, queryParameters.toArray(), rowMapper);
    }

    @Override
    protected Object[] prepareInsert(AuditEvent entity) {
        // Each insert always gets a fresh uuid, overwriting any uuid the caller set.
        String uuid = UUIDUtils.generateUuid();
        entity.setUuid(uuid);

        // event_class stores the runtime subclass's full name, not the name of AuditEvent.
        Class<? extends AuditEvent> eventType = entity.getClass();

        String entityId, entityName, entityKind, payload;

        // Only entity events fill the entity columns; other events store null there and keep just
        // the payload.
        if (AuditBaseEntityEvent.class.isAssignableFrom(eventType)) {
            // The raw cast is sound because the branch checked that the runtime class is an entity
            // event.
            AuditBaseEntityEvent entityObj = (AuditBaseEntityEvent) entity;
            entityId = entityObj.getEntityId();
            entityName = entityObj.getEntityName();
            entityKind = entityObj.getEntityType();
            // Entity events pass their own event data to the column mapper.
            payload = columnMapper.toColumnValue(entityObj.getEventData());
        } else {
            entityId = null;
            entityName = null;
            entityKind = null;
            payload = columnMapper.toColumnValue(entity.getEventData());
        }

        // The order must match the column list in CREATE_SQL.
        Object queryParams[] = {
                entity.getUuid(),
                entity.getKind(),
                eventType.getName(),
                entity.getTimeStamp(),
                entity.getUserName(),
                entity.getSourceIp(),
                entityId,
                entityName,
                entityKind,
                payload
        };

        // Returned to the base create for binding to CREATE_SQL. The uuid set on the entity stays
        // visible to create afterwards.
        return queryParams;
    }
}
