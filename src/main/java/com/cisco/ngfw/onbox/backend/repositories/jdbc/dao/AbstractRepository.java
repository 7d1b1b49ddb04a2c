/*
 * Base for JDBC repositories of IdEntity rows: subclasses supply insert parameters and implement
 * the Repository lookups, while this class runs queries through the JdbcTemplate taken from
 * DbOperations on each call. create inserts a row and then reads it back through the subclass's
 * get by uuid, so both must work on the same table. The limit, skip and sort helpers turn the
 * Repository sentinels into concrete paging values and an ORDER BY body for subclass queries.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao;

import com.cisco.ngfw.onbox.backend.jdbc.DbOperations;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class AbstractRepository<E extends IdEntity> implements Repository<E> {

    private static final String SORT_ASC = "ASC";
    private static final String SORT_DESC = "DESC";

    private static final int LIMIT_MAX_VALUE = 1000;
    private static final long LIMIT_DEFAULT_VALUE = 30;

    private static final Set<String> SORT_COLUMNS = ImmutableSet.of("timestamp", "entity_id");

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRepository.class);

    protected DbOperations dbOperations;

    public AbstractRepository(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Runs sql with uuid as its only positional parameter; a uuid matching two or more rows is
     * logged and treated as an error, while no match returns null.
     */
    protected E get(String sql, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam, RowMapper<E> rowMapper) {
        List<E> items = getTemplate().query(sql, new Object[]{uuid}, rowMapper);

        if (items.size() > 1) {
            LOGGER.error("Audit Log query by uuid returned more than one result.");
            throw new ApplicationException("GENERAL.unknownError");
        } else if (items.isEmpty()) {
            return null;
        }

        return items.iterator().next();
    }

    /**
     * prepareInsert must return values in the order of the placeholders in sql. The row is then
     * fetched again through get(uuid, repositoryParam), so the returned object comes from that
     * read rather than being the argument itself.
     */
    public E create(String sql, E entity, @NotNull RepositoryParam<?> repositoryParam) {
        Object[] queryParams = prepareInsert(entity);

        getTemplate().update(sql, queryParams);

        return get(entity.getUuid(), repositoryParam);
    }

    protected abstract Object[] prepareInsert(E entity);

    protected JdbcTemplate getTemplate() {
        return dbOperations.getTemplate();
    }

    /**
     * Builds a new named-parameter wrapper around the same JdbcTemplate on every call.
     */
    protected NamedParameterJdbcTemplate getNamedTemplate() {
        return new NamedParameterJdbcTemplate(getTemplate());
    }

    protected EntityList<E> asEntityList(Collection<E> entities, long count) {
        EntityList<E> entityList = new EntityList<>();

        entityList.setEntities(entities);
        entityList.setCount(count);

        return entityList;
    }

    /**
     * Maps LIMIT_BY_DEFAULT (-1) to 30 and caps larger values at 1000, so 5000 becomes 1000; any
     * other value, including 0 or -7, is returned unchanged.
     */
    protected long getQueryLimitFromArgument(long limitArgument) {
        if (limitArgument == LIMIT_BY_DEFAULT) {
            return LIMIT_DEFAULT_VALUE;
        } else if (limitArgument > LIMIT_MAX_VALUE) {
            return LIMIT_MAX_VALUE;
        } else {
            return limitArgument;
        }
    }

    /**
     * Turns NO_SKIP (-1) into an offset of 0; every other value, including other negatives, passes
     * through unchanged.
     */
    protected long getQuerySkipFromArgument(long skipArgument) {
        if (skipArgument == NO_SKIP) {
            return 0;
        }
        return skipArgument;
    }

    /**
     * Builds an ORDER BY body. With no usable sort keys the result is "timestamp DESC"; a leading
     * '-' gives DESC, otherwise ASC, so "-Entity_ID" yields "entity_id DESC".
     */
    protected String getSort(Collection<String> sortBy) {
        Collection<String> querySorts = new ArrayList<>();
        if (sortBy != null) {
            for (String sort : sortBy) {
                if (sort != null && !sort.isEmpty()) {
                    boolean inverse = sort.charAt(0) == SORT_INVERSION_SYMBOL;
                    // Strips one leading '-' and lowercases, so "-Timestamp" becomes "timestamp";
                    // a lone "-" leaves an empty name, which the whitelist below rejects.
                    String sortColumn = sort.substring(inverse ? 1 : 0, sort.length()).toLowerCase();
                    // Only whitelisted columns reach the SQL text, since the column name is
                    // concatenated rather than bound. If every key is rejected, the default below
                    // is used.
                    if (!SORT_COLUMNS.contains(sortColumn)) {
                        continue;
                    }
                    querySorts.add(String.format("%s %s", sortColumn, inverse ? SORT_DESC : SORT_ASC));
                }
            }
        }
        if (querySorts.isEmpty()) {
            querySorts.add(String.format("%s %s", "timestamp", SORT_DESC));
        }
        return Joiner.on(", ").join(querySorts);
    }
}
