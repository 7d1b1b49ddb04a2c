/*
 * Compares the rule table of an older signature database with the rule table of a newly delivered
 * database file, and reports the differences to registered listeners. findRulesDiff attaches the
 * new file to the old database's connection under the schema name "new". It then runs three
 * listing queries, capped at 100 rows, and three uncapped count queries, all joining new.ips_rules
 * and main.ips_rules by id. After that it detaches, deletes the old database and its leftover side
 * files, and passes all six results plus the version strings to each listener. Each query helper
 * turns an UncategorizedSQLException into an empty list or zero, so one failed query does not stop
 * the report.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.lsp.service.IntrusionEventUpdateListener;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class LSPDiffGeneratorImpl implements LSPDiffGenerator {
    /**
     * With required=false and no listener beans, the initializer's empty list stays in place, so
     * the forEach in findRulesDiff does nothing instead of failing on null.
     */
    @Autowired(required = false)
    private List<IntrusionEventUpdateListener> intrusionEventUpdateListeners = Collections.emptyList();
    
    private String dbDirectoryPath;
    
    @Value("${snort3.signatures.db.file}")
    private String dBFileName;
    
    // Old db to clean up
    private static final String OLD_DB_SHM = "ntd_old.db-shm";
    private static final String OLD_DB_WAL = "ntd_old.db-wal";
    
    // Rule Diff feature should only take 100 records by default
    private static final String SQL_FIND_ADD_RULES = "SELECT NEW.id AS rule_id, NEW.msg, " +
            "NEW.gid, NEW.sid, NEW.rev, NEW.rule_text " +
            "FROM new.ips_rules NEW LEFT JOIN main.ips_rules OLD " +
            "ON NEW.id=OLD.id " +
            "WHERE OLD.id IS NULL " +
            "LIMIT 100";

    /**
     * Mirror of the added-rule query: rows in main (the old database) whose id has no match in the
     * attached new table count as deletions, also capped at 100.
     */
    private static final String SQL_FIND_DELETE_RULES = "SELECT OLD.id AS rule_id, OLD.msg, " +
            "OLD.gid, OLD.sid, OLD.rev, OLD.rule_text " +
            "FROM main.ips_rules OLD LEFT JOIN new.ips_rules NEW " +
            "ON NEW.id=OLD.id " +
            "WHERE NEW.id IS NULL " +
            "LIMIT 100";

    /**
     * NEW.rev!=OLD.rev is not true when the OLD columns are NULL, so this left join acts like an
     * inner join: only ids present in both databases with a different rev are returned, and
     * brand-new ids appear only in the added query. The NEW_/OLD_ column prefixes let
     * ruleDiffUpdateRowMapper read both sides from one row.
     */
    private static final String SQL_FIND_UPDATE_RULES = "SELECT NEW.id AS NEW_id, NEW.msg AS NEW_msg, " +
            "NEW.gid AS NEW_gid, NEW.sid AS NEW_sid, NEW.rev AS NEW_rev, " +
            "NEW.rule_text AS NEW_rule_text, OLD.id AS OLD_id, OLD.msg AS OLD_msg, " +
            "OLD.gid AS OLD_gid, OLD.sid AS OLD_sid, OLD.rev AS OLD_rev, " +
            "OLD.rule_text AS OLD_rule_text FROM new.ips_rules NEW " +
            "LEFT JOIN main.ips_rules OLD ON NEW.id=OLD.id " +
            "WHERE NEW.rev!=OLD.rev " +
            "LIMIT 100";
    
    /**
     * The count queries repeat the listing conditions without LIMIT, so a total can exceed the
     * listed rows; for example, 250 added rules give 100 entries in the list but an add count of
     * 250.
     */
    private static final String SQL_FIND_ADD_COUNT = "SELECT COUNT(*) FROM new.ips_rules NEW " +
            "LEFT JOIN main.ips_rules OLD " +
            "ON NEW.id=OLD.id " +
            "WHERE OLD.id is NULL";
    
    private static final String SQL_FIND_DELETE_COUNT = "SELECT COUNT(*) FROM main.ips_rules OLD " +
            "LEFT JOIN new.ips_rules NEW " +
            "ON NEW.id=OLD.id " +
            "WHERE NEW.id is NULL";
    
    private static final String SQL_FIND_UPDATE_COUNT = "SELECT COUNT(*) FROM new.ips_rules NEW " +
            "LEFT JOIN main.ips_rules OLD " +
            "ON NEW.id=OLD.id " +
            "WHERE NEW.rev!=OLD.rev";
    
    // SQL query is const, before passing into format string
    private static final String ATTACH_DB_SQL_QUERY = "ATTACH DATABASE \"%s\" AS new";
    /**
     * The schema name "new" must match the alias in ATTACH_DB_SQL_QUERY and the new. prefix used
     * by every query above.
     */
    private static final String DETACH_DB_SQL_QUERY = "DETACH DATABASE new";

    protected RowMapper<IntrusionRule> rowMapper;
    protected RowMapper<Map<String, Map<String, String>>> ruleDiffUpdateRowMapper;

    /**
     * The raw RowMapper parameters are picked by bean qualifier and assigned to the typed fields
     * without a check; the add/delete mapper must build IntrusionRule objects, and the update
     * mapper must build the nested map for each row.
     */
    @Autowired
    public LSPDiffGeneratorImpl(@Value("${snort3.signatures.db.destination}") String dbDirectoryPath,
            @Qualifier("ruleDiffAddDeleteRowMapper") RowMapper rowMapper,
            @Qualifier("ruleDiffUpdateRowMapper") RowMapper ruleDiffUpdateRowMapper) {
        this.dbDirectoryPath = dbDirectoryPath;
        this.rowMapper = rowMapper;
        this.ruleDiffUpdateRowMapper = ruleDiffUpdateRowMapper;
    }

    private void attachDb(NtdDbOperations dbToUse, File dbToAttach) throws UncategorizedSQLException {
        // The absolute path keeps the attach independent of the process's working directory.
        String attachDbSqlQuery = String.format(ATTACH_DB_SQL_QUERY,
                dbToAttach.getAbsolutePath());
        dbToUse.getTemplate().execute(attachDbSqlQuery);
    }
    
    private void cleanUpResiduals() {
        // Both side files are resolved inside dbDirectoryPath; deleteQuietly neither throws nor
        // complains when a file is absent, so cleanup succeeds even when neither file exists.
        File dbShm = new File(String.join(File.separator,dbDirectoryPath, OLD_DB_SHM));
        File dbWal = new File(String.join(File.separator,dbDirectoryPath, OLD_DB_WAL));
        FileUtils.deleteQuietly(dbShm);
        FileUtils.deleteQuietly(dbWal);
    }

    private void detachDb(NtdDbOperations dbToUse) throws UncategorizedSQLException {
        dbToUse.getTemplate().execute(DETACH_DB_SQL_QUERY);
    }

    @Override
    public void findRulesDiff(NtdDbOperations oldDbOperations, File dbFile, String oldLspVersion,
            String newLspVersion, String versionId) {
        // The attach must come first because every following query reads new.ips_rules; its
        // exception is not caught here, so a failed attach ends the method before anything is
        // deleted or any listener is called.
        attachDb(oldDbOperations, dbFile);

        Collection<IntrusionRule> addRulesList = getAddedRules(oldDbOperations);
        Collection<IntrusionRule> deleteRulesList = getDeletedRules(oldDbOperations);
        Collection<Map<String, Map<String, String>>> updateRulesList =
                getUpdatedRules(oldDbOperations);

        long addCount = getCount(oldDbOperations, SQL_FIND_ADD_COUNT);
        long deleteCount = getCount(oldDbOperations, SQL_FIND_DELETE_COUNT);
        long updateCount = getCount(oldDbOperations, SQL_FIND_UPDATE_COUNT);

        // Detach runs only after the last count query and before the old database is deleted; the
        // collected lists and counts stay in memory for the listener call below.
        detachDb(oldDbOperations);
        
        // Delete the old db
        oldDbOperations.deleteDb();
        
        // Clean up the wal and shm files
        cleanUpResiduals();

        // Invoke listeners
        intrusionEventUpdateListeners.forEach(listener -> listener.auditRulesUpdate(addRulesList,
                deleteRulesList, updateRulesList, addCount, deleteCount, updateCount, oldLspVersion,
                newLspVersion, versionId));
    }

    private Collection<IntrusionRule> getAddedRules(NtdDbOperations dbOperations) {
        Collection<IntrusionRule> result;
        try {
            result = dbOperations.getTemplate().query(SQL_FIND_ADD_RULES, rowMapper);
        } catch (UncategorizedSQLException e) {
            // An SQL failure yields an empty list instead of propagating, so findRulesDiff still
            // goes on to detach, clean up and notify listeners.
            return Collections.emptyList();
        }
        return result;
    }

    private long getCount(NtdDbOperations dbOperations, String queryString) {
        long result;
        try {
            // queryForObject returns a boxed Long that is unboxed on assignment, so a null result
            // raises NullPointerException; that case and SQL failures are both reported as 0.
            result = dbOperations.getTemplate().queryForObject(queryString, Long.class);
        } catch (UncategorizedSQLException | NullPointerException e) {
            return 0;
        }
        return result;
    }

    private Collection<IntrusionRule> getDeletedRules(NtdDbOperations dbOperations) {
        Collection<IntrusionRule> result;
        try {
            result = dbOperations.getTemplate().query(SQL_FIND_DELETE_RULES, rowMapper);
        } catch (UncategorizedSQLException e) {
            return Collections.emptyList();
        }
        return result;
    }

    private Collection<Map<String, Map<String, String>>> getUpdatedRules(
            NtdDbOperations dbOperations) {
        Collection<Map<String, Map<String, String>>> result;
        try {
            result = dbOperations.getTemplate().query(SQL_FIND_UPDATE_RULES, ruleDiffUpdateRowMapper);
        } catch (UncategorizedSQLException e) {
            return Collections.emptyList();
        }
        return result;
    }

}
