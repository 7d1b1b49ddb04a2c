/*
 * Shared base for repositories that query the LSP database through the JdbcTemplate held by
 * LspDbDataOperations. It gives subclasses the template, a single-row lookup by UUID, wrapping of
 * a page of entities plus a total count into an EntityList, and normalisation of limit and skip
 * arguments, where -1 means the argument was not given.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Base repository for operations on the LSP database.
 * All the Repositories which require LSP DB operations will extend this repository.
 *
 * @param <E> type of entity.
 */
public abstract class LSPDbOperationsRepository<E extends IdEntity> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LSPDbOperationsRepository.class);

    /**
     * Ceiling and default used by getQueryLimitFromArgument.
     */
    protected final static int LIMIT_MAX_VALUE = 1000;
    protected final static long LIMIT_DEFAULT_VALUE = 30;
    protected static final long NO_SKIP = -1;
    /**
     * A null collection signals that no sort order was requested.
     */
    protected static final Collection<String> NO_SORT = null;

    protected LspDbDataOperations lspDbDataOperations;

    public LSPDbOperationsRepository(LspDbDataOperations lspDbDataOperations) {
        this.lspDbDataOperations = lspDbDataOperations;
    }

    protected JdbcTemplate getTemplate() {
        return lspDbDataOperations.getTemplate();
    }

    /**
     * Binds uuid as the only parameter, so the query must contain exactly one placeholder. Zero
     * rows return null; more than one row is logged and raised as an ApplicationException instead
     * of picking one.
     */
    protected E get(String query, String uuid, RowMapper<E> rowMapper){
        List<E> items = getTemplate().query(
                query,
                new Object[] { uuid},
                rowMapper
        );

        if(items.size() > 1){
            LOGGER.error("Audit Log query by uuid returned more than one result.");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }else if(items.isEmpty()){
            return null;
        }

        return items.iterator().next();
    }

    protected EntityList<E> asEntityList(Collection<E> entities, long count) {
        EntityList<E> entityList = new EntityList();
        entityList.setEntities(entities);
        entityList.setCount(count);
        return entityList;
    }

    /**
     * Examples: -1 gives 30, 5000 gives 1000, and 50 stays 50. Negative values other than -1 pass
     * through unchanged.
     */
    protected long getQueryLimitFromArgument(long limitArgument){
        if (limitArgument == LSPDbOperationsRepository.NO_SKIP) {
            return LSPDbOperationsRepository.LIMIT_DEFAULT_VALUE;
        } else if (limitArgument > LSPDbOperationsRepository.LIMIT_MAX_VALUE) {
            return LSPDbOperationsRepository.LIMIT_MAX_VALUE;
        }

        return limitArgument;
    }

    /**
     * Maps -1 to 0 so the result can go straight into an offset; every other value, including
     * other negatives, is returned as is.
     */
    protected long getQuerySkipFromArgument(long skipArgument){
        return skipArgument == LSPDbOperationsRepository.NO_SKIP ? 0 : skipArgument;
    }
}
