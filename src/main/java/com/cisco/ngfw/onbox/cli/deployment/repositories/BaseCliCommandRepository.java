/*
 * Shared JDBC helpers that store and read CLI command rows and deployment-type flags. Subclasses
 * pass in the table name, so one set of SQL serves several tables with the same layout. Each query
 * is a format template whose %s receives the table name, and for reads an ORDER BY part, before
 * execution; values are bound as JDBC or named parameters. Writes go through the JdbcTemplate from
 * CliCommandDbOperations. Reads that need named parameters or list expansion wrap that template in
 * a NamedParameterJdbcTemplate, and the one shared row mapper turns each command row into a
 * CliCommand.
 */
package com.cisco.ngfw.onbox.cli.deployment.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.JsonUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class BaseCliCommandRepository
{
    private static final String INSERT_CLI_COMMAND_SQL = "INSERT INTO %s (owner_uuid, command_type, " +
            "command, template, has_secret, metadata) VALUES(?,?,?,?,?,?)";

    private static final String DELETE_CLI_COMMAND_SQL = "DELETE FROM %s WHERE owner_uuid = ?";

    /**
     * The second %s takes the CASE built by buildSwitchClauseToOrderByUuid. Rows therefore come
     * grouped in the order of the requested owners, then by id within each owner.
     */
    private static final String SELECT_CLI_COMMAND_BY_OWNER_SQL = "SELECT id, owner_uuid, command_type, command, " +
            "template, has_secret, metadata FROM %s WHERE owner_uuid IN (:uuids) ORDER BY CASE owner_uuid %s, id";

    /**
     * The second %s takes ASC or DESC from Order. Paging follows id order, with limit and offset
     * bound as named parameters after the type and exclusion filters.
     */
    private static final String SELECT_CLI_COMMAND_BY_TYPE_SQL = "SELECT id, owner_uuid, command_type, command, " +
            "template, has_secret, metadata FROM %s WHERE command_type = :command_type " +
            "AND owner_uuid NOT IN (:exclude_uuids) ORDER BY id %s LIMIT :limit OFFSET :skip";

    private static final String COUNT_CLI_COMMAND_BY_TYPE_SQL = "SELECT COUNT(*) FROM %s WHERE command_type = ?";

    public enum Order { ASC, DESC }

    private static final String WHEN_THEN_FMT = "WHEN :%s THEN %s ";
    private static final String END = "END";

    /**
     * REPLACE removes any row that conflicts on a unique key before inserting. Where uuid is
     * unique, a repeated call therefore leaves only the latest flag for that uuid.
     */
    private static final String REPLACE_DEPLOYMENT_TYPE_SQL = "REPLACE INTO %s (uuid, need_full_deployment) VALUES(?,?)";
    private static final String SELECT_ANY_FULL_DEPLOYMENT_FLAG_SQL = "SELECT 1 FROM %s WHERE need_full_deployment = 1";

    /**
     * Holds no state, so one instance serves every query.
     */
    private static final RowMapper<CliCommand> ROW_MAPPER = new CliCommandRowMapper();

    private final CliCommandDbOperations cliCommandDbOperations;


    BaseCliCommandRepository(CliCommandDbOperations cliCommandDbOperations)
    {
        this.cliCommandDbOperations = cliCommandDbOperations;
    }

    void insertCliCommand(final List<CliCommand> cliCommands, final String tableName)
    {
        final String insertSqlQuery = String.format(INSERT_CLI_COMMAND_SQL, tableName);

        // Sends one batch for the whole list: getBatchSize returns the list size, and setValues
        // fills row i from element i, binding the six columns in the order of
        // INSERT_CLI_COMMAND_SQL.
        cliCommandDbOperations.getTemplate().batchUpdate(insertSqlQuery, new BatchPreparedStatementSetter()
        {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                CliCommand command = cliCommands.get(i);
                ps.setString(1, command.getOwnerUuid());
                ps.setString(2, command.getType().toString());
                ps.setString(3, command.getCommand());
                ps.setString(4, command.getTemplate());
                ps.setBoolean(5, command.hasSecret());
                try {
                    ps.setString(6, JsonUtils.serializeToJsonStr(command.getMetadata()));
                } catch (NGFWApplicationException e) {
                    // setValues may only throw SQLException, so a metadata serialization failure
                    // is wrapped in one. JdbcTemplate then surfaces it as its unchecked
                    // DataAccessException.
                    throw new SQLException(e);
                }
            }

            @Override
            public int getBatchSize()
            {
                return cliCommands.size();
            }
        });
    }

    int removeCliCommands(String ownerUuid, String tableName)
    {
        String deleteSqlQuery = String.format(DELETE_CLI_COMMAND_SQL, tableName);
        // Deletes every row of the owner in that table and returns the number of rows deleted,
        // which is 0 when the owner had none.
        return cliCommandDbOperations.getTemplate().update(deleteSqlQuery, ownerUuid);
    }

    List<CliCommand> getCliCommandsByOwner(List<String> ownerUuids, String tableName)
    {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("uuids", ownerUuids);
        String switchClause = buildSwitchClauseToOrderByUuid(ownerUuids, parameters);

        String selectSqlQuery = String.format(SELECT_CLI_COMMAND_BY_OWNER_SQL, tableName, switchClause);

        // NamedParameterJdbcTemplate expands the uuids list into the IN clause and binds the
        // order_uuid_i names used by the CASE.
        return new NamedParameterJdbcTemplate(cliCommandDbOperations.getTemplate()).query(selectSqlQuery, parameters, ROW_MAPPER);
    }

    // Orders rows by the position of their owner in the given list; the uuids are bound as parameters.
    private String buildSwitchClauseToOrderByUuid(List<String> ownerUuids, MapSqlParameterSource parameters) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < ownerUuids.size(); ++i) {
            String ownerUuid = ownerUuids.get(i);
            String parameterName = "order_uuid_" + i;
            parameters.addValue(parameterName, ownerUuid);
            // Position i+1 becomes the sort key. For owners [a, b] the clause is "WHEN
            // :order_uuid_0 THEN 1 WHEN :order_uuid_1 THEN 2 END", so a's rows sort before b's.
            stringBuilder.append(String.format(WHEN_THEN_FMT, parameterName, (i+1)));
        }

        stringBuilder.append(END);

        return stringBuilder.toString();
    }

    List<CliCommand> getCliCommandsByType(CommandType commandType, Set<String> excludeCommandOwnerIds,
                                          long skip, long limit, Order order, String tableName)
    {
        long skipVal = skip == -1 ? 0 : skip; // -1 means no offset.

        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("exclude_uuids", excludeCommandOwnerIds);
        parameters.addValue("command_type", commandType.toString());
        parameters.addValue("limit", limit);
        parameters.addValue("skip", skipVal);

        // Only the direction text is formatted into the SQL, and Order being an enum limits it to
        // ASC or DESC.
        String selectSqlQuery = String.format(SELECT_CLI_COMMAND_BY_TYPE_SQL, tableName, order.name());
        return new NamedParameterJdbcTemplate(cliCommandDbOperations.getTemplate()).query(selectSqlQuery, parameters, ROW_MAPPER);
    }

    int getCliCommandsCount(CommandType commandType, String tableName)
    {
        String countSqlQuery = String.format(COUNT_CLI_COMMAND_BY_TYPE_SQL, tableName);

        Integer commandsCount = cliCommandDbOperations.getTemplate().queryForObject(countSqlQuery,
                new Object[]{commandType.toString()}, Integer.class);
        // A null result from queryForObject is reported as zero commands.
        return commandsCount != null ? commandsCount : 0;
    }

    void insertDeploymentType(String uuid, boolean needFullDeployment, String tableName) {
        String insertSqlQuery = String.format(REPLACE_DEPLOYMENT_TYPE_SQL, tableName);
        cliCommandDbOperations.getTemplate().update(insertSqlQuery, ps -> {
            ps.setString(1, uuid);
            ps.setBoolean(2, needFullDeployment);
        });
    }

    List<ResultSet> getAnyFullDeploymentMatch() {
        // Reads current_deployment_type_table, whereas CliCommandRepositoryImpl writes flags
        // through insertDeploymentType into next_deployment_type_table.
        String sqlQuery = String.format(SELECT_ANY_FULL_DEPLOYMENT_FLAG_SQL, "current_deployment_type_table");
        // Returns one element per row whose flag is set; needsFullDeployment only tests whether
        // the list is empty.
        return cliCommandDbOperations.getTemplate().query(sqlQuery, (RowMapper<ResultSet>) (result, rowNumber) -> result);
    }

    static class CliCommandRowMapper implements RowMapper<CliCommand>
    {
        @Override
        public CliCommand mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            final CliCommand cliCommand = new CliCommand();
            cliCommand.setId(rs.getLong("id"));
            cliCommand.setOwnerUuid(rs.getString("owner_uuid"));
            // The stored text must equal a CommandType constant name, otherwise valueOf throws
            // IllegalArgumentException.
            cliCommand.setType(CommandType.valueOf(rs.getString("command_type")));
            cliCommand.setCommand(rs.getString("command"));
            cliCommand.setTemplate(rs.getString("template"));
            cliCommand.hasSecret(rs.getBoolean("has_secret"));
            try {
                Map<String, Object> metadata = JsonUtils
                        .deserializeToJsonObject(rs.getString("metadata"), Map.class);
                cliCommand.setMetadata(metadata);
            } catch (NGFWApplicationException e) {
                // Metadata JSON that can't be read as a Map is wrapped in SQLException, the only
                // checked exception mapRow may throw.
                throw new SQLException(e);
            }
            return cliCommand;
        }
    }
}
