package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.DataSourceService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Generic implementation of the repository, methods of this class are implemented based on the jdbc
 * approach.
 *
 * @param <E>
 *            object type which must extend {@link IdEntity}
 */
public abstract class AbstractRepository<E extends IdEntity> implements Repository<E> {

    private static final String SORT_ASC = "ASC";
    private static final String SORT_DESC = "DESC";
    private static final int LIMIT_MAX_VALUE = 1000;
    private static final long LIMIT_DEFAULT_VALUE = 30;
    private static final Set<String> SORT_COLUMNS = ImmutableSet.of("timestamp", "entity_id");

    private static final Logger logger = LoggerFactory.getLogger(AbstractRepository.class);

    @Autowired
    protected DataSourceService dataSourceService;

    /**
     * fetch a single object from database by its uuid.
     *
     * @param sql
     *            the select sql command, should have the uuid as its only parameter.
     * @param uuid
     *            the uuid of the requested object.
     * @param rowMapper
     *            the mapper used to build the object from the result row.
     * @return the found object, null if none matches; throws {@link ApplicationException} if more
     *         than one matches.
     */
    protected E get(String sql, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam,
            RowMapper<E> rowMapper) {
        // The uuid is bound as the only positional parameter, so the sql must contain exactly one
        // placeholder.
        List<E> items = getTemplate().query(sql, new Object[] { uuid }, rowMapper);
        // A uuid must identify at most one row; duplicates are treated as a data error, not
        // resolved by picking one.
        if (items.size() > 1) {
            logger.error("Audit Log query by uuid returned more than one result.");
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }

        if (items.isEmpty()) {
            return null;
        }

        return items.iterator().next();
    }

    /**
     * resource create operation.
     *
     * @param sql
     *            the sql should be executed for create operation.
     * @param entity
     *            the object to be created.
     * @param repositoryParam
     *            the repository parameter which contains and defines the return object parameters
     * @return the new created object, fetched by {@link IdEntity#getUuid()}, null if it cannot be
     *         found.
     *
     */
    public E create(String sql, E entity, @NotNull RepositoryParam<?> repositoryParam) {
        Object[] queryParams = prepareInsert(entity);
        // prepareInsert runs first and may assign the uuid, which the re-read below depends on.
        getTemplate().update(sql, queryParams);
        return get(entity.getUuid(), repositoryParam);
    }

    /**
     * builds the insert parameters for the jdbc template from the given object.
     *
     * @param newObject
     *            the object to be inserted
     * @return the insert query parameters
     */
    protected abstract Object[] prepareInsert(E newObject);

    /**
     * protected method to return {@link JdbcTemplate}
     *
     * @return {@link JdbcTemplate} instance
     */
    protected JdbcTemplate getTemplate() {
        return dataSourceService.getTemplate();
    }

    protected NamedParameterJdbcTemplate getNamedTemplate() {
        // A new named template is built on each call around the shared JdbcTemplate.
        return new NamedParameterJdbcTemplate(getTemplate());
    }

    /**
     * Create {@link EntityList} instance from provided collection and count.
     *
     * @param collection
     *            entity collection
     * @param count
     *            total shared count
     * @return {@link EntityList} instance
     */
    protected EntityList<E> asEntityList(Collection<E> collection, long count) {
        EntityList<E> entityList = new EntityList<>();
        entityList.setEntities(collection);
        entityList.setCount(count);
        return entityList;
    }

    /**
     * returns the limit of the result which is asked, returns the argument if is not invalid,
     * otherwise returns the {@link #LIMIT_DEFAULT_VALUE} if the argument is -1 or
     * {@link #LIMIT_MAX_VALUE} if the argument is bigger.
     *
     * @param limitArgument
     *            the limit argument
     * @return the correct validated limit value
     */
    protected long getQueryLimitFromArgument(long limitArgument) {
        // Only -1 means "use the default", so -1 gives 30 and 5000 gives 1000; other negatives and
        // 0 pass through unchanged.
        if (limitArgument == -1) {
            return LIMIT_DEFAULT_VALUE;
        }
        if (limitArgument > LIMIT_MAX_VALUE) {
            return LIMIT_MAX_VALUE;
        }
        return limitArgument;
    }

    /**
     * returns the skip value of the argument if is not -1 otherwise returns 0
     *
     * @param skipArgument
     *            the skip argument
     * @return the validated skip value
     */
    protected long getQuerySkipFromArgument(long skipArgument) {
        // Only -1 is mapped to 0; any other value, including other negatives, is used as given.
        if (skipArgument == -1) {
            return 0;
        }
        return skipArgument;
    }

    /**
     * Builds an ORDER BY body from entries like "-timestamp" (DESC) or "entity_id" (ASC). Only
     * whitelisted columns are kept, because the result is formatted straight into sql.
     */
    protected String getSort(Collection<String> sortBy) {
        Collection<String> querySorts = new ArrayList<>();
        if (sortBy != null && !sortBy.isEmpty()) {
            for (String sort : sortBy) {
                // Empty entries are skipped before charAt so they cannot throw.
                if (sort == null || sort.isEmpty()) {
                    continue;
                }
                boolean inverse = sort.charAt(0) == '-';
                String sortColumn = sort.substring(inverse ? 1 : 0, sort.length()).toLowerCase();
                // Unknown columns are dropped silently; if every entry is dropped the default sort
                // below is used.
                if (!SORT_COLUMNS.contains(sortColumn)) {
                    continue;
                }
                querySorts.add(String.format("%s %s", sortColumn, inverse ? SORT_DESC : SORT_ASC));
            }
        }
        if (querySorts.isEmpty()) {
            // With no usable sort given, newest first is the default, e.g. "timestamp DESC".
            querySorts.add(String.format("%s %s", "timestamp", SORT_DESC));
        }

        return Joiner.on(", ").join(querySorts);
    }

}
