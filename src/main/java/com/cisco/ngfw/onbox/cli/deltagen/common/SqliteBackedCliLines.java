/*
 * Stores CliLine objects in a SQLite table through the inherited list base and reads them back
 * grouped under their top-level parent. On insert, each line is tagged with the command type index
 * and rank of the latest mode-level-0 line, so lines must arrive with a level-0 line before any
 * nested ones. Reading first flushes pending elements, then queries ordered by that parent index,
 * parent rank and insertion id. If nothing has reached the database, the in-memory elements are
 * sorted by CliLinesInMemorySorter instead.
 */
package com.cisco.ngfw.onbox.cli.deltagen.common;

import com.cisco.ngfw.utils.SqliteBackedIterator;
import com.cisco.ngfw.utils.SqliteBackedListBase;
import com.cisco.ngfw.utils.SqliteDbStoreBase;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SqliteBackedCliLines extends SqliteBackedListBase<CliLine>
{

    /**
     *  SQL statements used for object storage and retrieval
     */

    private static final String CLI_LINES_CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS cli_lines (" +
        "line_id INTEGER PRIMARY KEY AUTOINCREMENT, top_cmd_type_id INTEGER, cmd_type TEXT, top_rank INTEGER, rank INTEGER, " +
        "moded_line TEXT NOT NULL, moded_line_masked NULL, mode_level INTEGER)";

    private static final String CLI_LINE_INSERT =
        "INSERT INTO cli_lines (top_cmd_type_id, cmd_type, top_rank, rank, moded_line, moded_line_masked, mode_level) " +
        "VALUES(?,?,?,?,?,?,?)";

    private static final String CLI_LINES_QUERY =
        "SELECT moded_line, moded_line_masked, cmd_type, rank, mode_level, top_cmd_type_id, top_rank, line_id " +
        "FROM cli_lines " +
        "ORDER BY top_cmd_type_id, top_rank, line_id";

    private static final String CREATE_INDEX_SQLS[] = {
        "CREATE INDEX IF NOT EXISTS cli_lines_idx on cli_lines(line_id)",
        "CREATE INDEX IF NOT EXISTS cli_lines_sort_ids on cli_lines(top_cmd_type_id, top_rank, line_id)"
    };

    private final static String TABLE_NAME = "cli_lines";

    private final static List<SqliteDbStoreBase.DbTableInfo> TABLE_INFOS = Arrays.asList(
        new SqliteDbStoreBase.DbTableInfo(TABLE_NAME, CLI_LINES_CREATE_TABLE, CREATE_INDEX_SQLS, CLI_LINE_INSERT, 50));

    // top level parent command type
    protected CliLine.CommandType topParentCmdType = null;
    /**
     * Rank of the most recent level-0 line, copied into every following row as top_rank so nested
     * lines sort directly after their parent.
     */
    protected int topParentRank = 0;


    public SqliteBackedCliLines(File dbFile)
    {
        // Uses 3000 as the in-memory limit handed to the base list.
        this(dbFile, 3000);
    }

    public SqliteBackedCliLines(File dbFile, int maxNumLinesInMemory)
    {
        super(dbFile, true, maxNumLinesInMemory);
    }

    protected List<SqliteDbStoreBase.DbTableInfo> getDbTableInfoEntries()
    {
        return TABLE_INFOS;
    }


    @Override
    public Iterator<CliLine> iterator()
    {
        try
        {
            return getAllCliLinesInDependencyOrder();
        }
        catch (SQLException e)
        {
            // Iterator cannot throw checked exceptions, so a query failure surfaces as an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }


    public Iterator<CliLine> getAllCliLinesInDependencyOrder() throws SQLException
    {
        if(numElementsInDb > 0)
        {
            // Flushing first puts elements still held in memory into the table, so the query below
            // returns every line and not just those already written.
            flushElements();

            /*
             * Create an anonymous class to do deserialization of CliLine objects.
             */
            SqliteBackedIterator.ObjectDeserializer<CliLine> des = new SqliteBackedIterator.ObjectDeserializer<CliLine>()
            {
                @Override
                public CliLine getObjectFromRow(ResultSet resultSet) throws SQLException
                {
                    // Columns are read in the order of CLI_LINES_QUERY; the last three selected
                    // columns serve only the ORDER BY and are not read.
                    int col = 1;
                    String modedLine = resultSet.getString(col++);
                    String modedLineMasked = resultSet.getString(col++);
                    // Reverses the cmdType.toString() value written on insert.
                    CliLine.CommandType commandType = CliLine.CommandType.valueOf(resultSet.getString(col++));
                    int rank = resultSet.getInt(col++);
                    int modeLevel = resultSet.getInt(col++);
                    // moded_line_masked may be null, so it is trimmed only when present.
                    return new CliLine(modeLevel, modedLine.trim(), (null == modedLineMasked ? null : modedLineMasked.trim()), commandType, rank);
                }
            };

            // The query has no placeholders, hence the empty parameter array.
            SqliteBackedIterator<CliLine> iterator = new SqliteBackedIterator<>(des, getConnection(), CLI_LINES_QUERY, new Object[]{});
            return iterator;
        }

        // No rows in the database, so the order comes from sorting the in-memory list rather than
        // from SQL.
        List<CliLine> sortedLines = CliLinesInMemorySorter.sortCliLines(elementsInMemory);
        return sortedLines.iterator();
    }



    /*
     * API inherited from SqliteBackedListBase
     */
    @Override
    protected void insertElementToSqlite(CliLine cliLine) throws SQLException
    {
        checkBeforeWrite();

        String modedLine = cliLine.getModedLine();
        String modedLineMasked = cliLine.getModedMaskedLine();
        int modeLevel = cliLine.getModeLevel();

        // Example: levels 0,1,1,0,1 give the first three rows the first parent's type and rank,
        // the last two the second parent's.
        if (0 == modeLevel)
        {
            topParentCmdType = cliLine.getCommandType();
            topParentRank = cliLine.getRank();
        }

        // Reached when a nested line arrives before any level-0 line has set a parent.
        if (topParentCmdType == null)
        {
            throw new IllegalStateException("Invalid CliLines input, topParentCmdType is NULL!");
        }

        CliLine.CommandType cmdType = cliLine.getCommandType();
        // A numeric index is stored instead of the type name because the query sorts on
        // top_cmd_type_id first.
        Integer topCmdTypeId = CliDependencyProcessor.getCommandTypeIndex(topParentCmdType);
        Integer topRank = new Integer(topParentRank);
        Integer rank = new Integer(cliLine.getRank());

        // Value order must match the seven placeholders of CLI_LINE_INSERT.
        insertTableRow(TABLE_NAME, new Object[] {topCmdTypeId, cmdType.toString(), topRank, rank, modedLine, modedLineMasked, modeLevel});
    }


}
