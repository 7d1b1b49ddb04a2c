/*
 * Stores and reads audit events in the auditevents table through the JDBC helpers of the base
 * repository, and keeps the separate entity-change records in step with them. On create, the base
 * insert runs prepareInsert, which gives the event a fresh uuid; that uuid is then set on each
 * attached entity change before the changes are batch-inserted, and the event is read back by it.
 * Listing builds one page query and one count query from a clamped limit and skip, a whitelisted
 * sort and a filter clause from the composer. Both delete paths remove entity changes before the
 * events they belong to.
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
import com.cisco.ngfw.onbox.models.audit.AuditBaseEntityEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.transaction.Transactional;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class AuditEntityRepositoryImpl extends AbstractRepository<AuditEvent> implements AuditEntityRepository {
    private static Logger logger = LoggerFactory.getLogger(AuditEntityRepositoryImpl.class);

    @Autowired
    private AuditEventRowMapper rowMapper;

    @Autowired
    private AuditDataColumnMapper columnMapper;

    @Autowired
    private AuditEventsFilterQueryComposer filterQueryComposer;

    @Autowired
    private AuditEntityChangesRepository changesRepository;

    private static final String SELECT_BY_UUID_SQL = "SELECT id, event_class, timestamp, username, source_ip, entity_id, entity_name, entity_class, entity_kind, json_payload FROM auditevents WHERE id = ?";
    private static final String CREATE_SQL = "INSERT INTO auditevents (id, event_kind, event_class, timestamp, username, source_ip, entity_id, entity_name, entity_kind, entity_class, json_payload) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    private static final String DELETE_ALL_SQL = "DELETE FROM auditevents";
    private static final String SELECT_AUDIT_EVENTS_FROM_THE_END = "SELECT id FROM auditevents ORDER BY timestamp ASC LIMIT ?";
    private static final String DELETE_FROM_END_SQL = "DELETE FROM auditevents WHERE id IN (:ids)";
    /**
     * The %s slots are filled by String.format: the first with the filter clause from the composer
     * (an empty string means no filter), the second with the sort text from getSort; only the ?
     * slots are bound as parameters.
     */
    private static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM auditevents %s";
    private static final String SELECT_SQL = "SELECT id, event_class, timestamp, username, source_ip, entity_id, entity_name, entity_class, entity_kind, json_payload FROM auditevents %s ORDER BY %s LIMIT ? OFFSET ?";

    @Override
    @Nullable
    public AuditEvent get(@NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) {
        // Uses the base lookup, which returns null when no row has this id and throws
        // ApplicationException when more than one does.
        return get(SELECT_BY_UUID_SQL, uuid, repositoryParam, rowMapper);
    }

    @Override
    public AuditEvent create(AuditEvent newObject) {
        // The base create calls prepareInsert, which replaces newObject's uuid with a generated
        // one, so from here on newObject.getUuid() is the stored id.
        AuditEvent auditEvent = create(CREATE_SQL, newObject, new RepositoryParam<>());
        if (AuditBaseEntityEvent.class.isInstance(newObject)) {
            AuditBaseEntityEvent auditBaseEntityEvent = (AuditBaseEntityEvent) newObject;
            logger.info("Creating AuditEvent: " + auditBaseEntityEvent.getEntityType() + " : "
                    + auditBaseEntityEvent.getUuid() + " : " + auditBaseEntityEvent.getEntityName());
            if (CollectionUtils.isNotEmpty(auditBaseEntityEvent.getEntityChanges())) {
                // The transform changes each entity change in place so it points at the new event;
                // toList forces this to run before the batch insert.
                ImmutableList<AuditEntityChange> entityChanges = FluentIterable
                        .from(auditBaseEntityEvent.getEntityChanges())
                        .transform(new Function<AuditEntityChange, AuditEntityChange>() {
                            @Override
                            public AuditEntityChange apply(AuditEntityChange input) {
                                input.setAuditEventId((newObject.getUuid()));
                                return input;
                            }
                        }).toList();
                changesRepository.batchCreate(entityChanges);
            } else {
                logger.info("No entity changes to create");
            }
        }
        return this.get(auditEvent.getUuid(), new RepositoryParam<>());

    }

    @Override
    public void removeAll() {
        // Entity changes are cleared first, so no change rows remain pointing to events that the
        // next statement deletes.
        changesRepository.removeAll();
        getTemplate().execute(DELETE_ALL_SQL);
    }

    /**
     * resource getAll operation.
     *
     * @param limit
     *            if -1 is provided, default limit will be used, max limit is 1000.
     * @param skip
     *            the skipped capacity of the list, -1 will be considered as 0.
     * @param repositoryParam
     *            the repository parameter which can be used to define the result (fields, filters,
     *            limit, skip etc.)
     * @return list of the requested resources, count of the elements, requested fields, possible
     *         filters etc
     */
    public EntityList<AuditEvent> getAll(Collection<String> sortBy, long skip, long limit,
            @NotNull RepositoryParam<?> repositoryParam) {
        // Example: limit -1, skip -1 and sortBy ["-timestamp"] give 30, 0 and "timestamp DESC"; a
        // limit of 5000 is cut to 1000.
        long queryLimit = getQueryLimitFromArgument(limit);
        long querySkip = getQuerySkipFromArgument(skip);
        String querySortBy = getSort(sortBy);

        FilterQueryComposer.AuditFilterQuery filter = filterQueryComposer
                .createFilterQuery(repositoryParam.getFilterCriterias());
        List<AuditEvent> entities = fetchAuditEvents(queryLimit, querySkip, querySortBy, filter.whereQuery,
                filter.whereParameters);
        // The count uses the same filter but no limit or offset, so it is the total number of
        // matching events, not the size of this page.
        long count = fetchCountAuditEvents(filter.whereQuery, filter.whereParameters);

        return asEntityList(entities, count);
    }

    public long getTotalAuditEventsCount() {
        // An empty where clause gives "SELECT COUNT(*) FROM auditevents ", which counts every row.
        return fetchCountAuditEvents("", Collections.emptyList());
    }

    /**
     * Removes the count oldest events: ids are taken in ascending timestamp order, their entity
     * changes are deleted, then the events are deleted through a named IN list; returns the number
     * of event rows deleted.
     */
    public int removeAuditEventsFromEnd(long count) {
        List<String> ids = getTemplate().queryForList(SELECT_AUDIT_EVENTS_FROM_THE_END, String.class, count);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("ids", ids);
        changesRepository.removeAllByEventIds(ids);
        int result = getNamedTemplate().update(DELETE_FROM_END_SQL, parameters);
        return result;
    }

    private long fetchCountAuditEvents(String whereQuery, List<?> whereParameters) {
        String countQuery = String.format(SELECT_COUNT_SQL, whereQuery);
        return getTemplate().queryForObject(countQuery, whereParameters.toArray(), Long.class);
    }

    private List<AuditEvent> fetchAuditEvents(long queryLimit, long querySkip, String querySortBy, String whereQuery,
            List<?> whereParameters) {
        String query = String.format(SELECT_SQL, whereQuery, querySortBy);
        // Parameter order must follow the placeholders in SELECT_SQL: filter values first, then
        // LIMIT, then OFFSET.
        List<Object> queryParameters = new LinkedList<>();
        queryParameters.addAll(whereParameters);
        queryParameters.add(queryLimit);
        queryParameters.add(querySkip);

        return getTemplate().query(query, queryParameters.toArray(), rowMapper);
    }

    protected Object[] prepareInsert(AuditEvent entity) {
        // Each insert gets a new generated uuid, written back onto the entity so that create can
        // read the row back by it.
        String uuid = UUIDUtils.generateUuid();
        entity.setUuid(uuid);
        String entityId, entityName, entityClass, entityKind, payload;
        @SuppressWarnings("unchecked")
        Class<? extends AuditEvent> eventType = entity.getClass();

        // Entity events fill the four entity columns and serialise their event data; other events
        // leave those columns null and serialise only their own event data.
        if (AuditBaseEntityEvent.class.isAssignableFrom(eventType)) {
            AuditBaseEntityEvent entityObj = (AuditBaseEntityEvent) entity;
            entityId = entityObj.getEntityId();
            entityName = entityObj.getEntityName();
            entityClass = entityObj.getEntityClass().getName();
            entityKind = entityObj.getEntityType();
            payload = columnMapper.toColumnValue(entityObj.getEventData());
        } else {
            entityId = entityName = entityClass = entityKind = null;
            payload = columnMapper.toColumnValue(entity.getEventData());
        }

        // The order must match the column list of CREATE_SQL, where entity_kind comes before
        // entity_class; event_class stores the runtime class name.
        Object[] queryParams = new Object[] { entity.getUuid(), entity.getKind(), eventType.getName(),
                entity.getTimeStamp(), entity.getUserName(), entity.getSourceIp(), entityId, entityName, entityKind,
                entityClass, payload };

        return queryParams;
    }
}
