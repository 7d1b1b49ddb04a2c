/*
 * Serves as a base for JDBC repositories of IdEntity subtypes: subclasses query through the
 * JdbcTemplate of the shared SnortDbOperations, fetch a single row by uuid, wrap results with a
 * total count in an EntityList, and normalise paging arguments.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public abstract class LSPDbOperationsRepository<E extends IdEntity> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LSPDbOperationsRepository.class);

    protected static final int LIMIT_MAX_VALUE = 1000;
    protected static final long LIMIT_DEFAULT_VALUE = 30;
    /**
     * -1 is the sentinel for an absent argument, and it is checked for both skip and limit.
     */
    protected static final long NO_SKIP = -1;
    protected static final Collection<String> NO_SORT = null;

    protected SnortDbOperations snortDbOperations;

    public LSPDbOperationsRepository(SnortDbOperations dbOperations)
    {
        this.snortDbOperations = dbOperations;
    }

    protected JdbcTemplate getTemplate() {
        return snortDbOperations.getTemplate();
    }

    /**
     * Binds uuid as the only query parameter. No rows gives null, one row gives that row, and more
     * than one is logged and thrown as a generic ApplicationException.
     */
    protected E get(String query, String uuid, RowMapper<E> rowMapper) {
        List<E> items = this.getTemplate().query(query, new Object[] { uuid }, rowMapper);
        if (items.size() > 1) {
            // this should not happen, if the query is build properly. Thus this is here
            // specifically for log warning
            LOGGER.error("Audit Log query by uuid returned more than one result.");
            throw new ApplicationException("GENERAL.unknownError");
        }
        return (items.isEmpty()) ? null : items.iterator().next();
    }

    protected EntityList<E> asEntityList(Collection<E> entities, long count) {
        EntityList<E> entityList = new EntityList<>();
        entityList.setEntities(entities);
        entityList.setCount(count);
        return entityList;
    }

    /**
     * Example: -1 gives 30, 5000 gives 1000 and 50 gives 50; zero and other negatives such as -5
     * pass through unchanged.
     */
    protected long getQueryLimitFromArgument(long limitArgument) {
        if (limitArgument == NO_SKIP) {
            return LIMIT_DEFAULT_VALUE;
        } else if (limitArgument > LIMIT_MAX_VALUE) {
            return LIMIT_MAX_VALUE;
        } else {
            return limitArgument;
        }
    }

    protected long getQuerySkipFromArgument(long skipArgument) {
        // Only -1 becomes 0; every other value, including other negatives, is returned as is.
        return (skipArgument == NO_SKIP) ? 0 : skipArgument;
    }
}
