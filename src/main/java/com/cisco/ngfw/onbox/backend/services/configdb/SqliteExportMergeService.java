package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SqliteExportMergeService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteExportMergeService.class);
    
    protected int entitiesBatchUpdateSize = 100;
    protected int ordersBatchInsertSize = 1000;
    
    /**
     * Applies a DELTA export onto a FULL baseline file in place, so after success the baseline
     * file holds the merged result.
     */
    public void mergeIntoBaselineDb(File deltaExpSqliteFile, File oldBaselineSqliteFile) throws SQLException, NGFWApplicationException
    {
        SqliteDbReader deltaReader = new SqliteDbReader(deltaExpSqliteFile);
        SqliteExportDbMerger dbMerger = null;
        try
        {
            // The merger is opened inside the try so the delta reader is closed even when opening
            // the baseline fails; the merger is closed by completeMerge, or in finally on failure.
            dbMerger = new SqliteExportDbMerger(oldBaselineSqliteFile, this.entitiesBatchUpdateSize, this.ordersBatchInsertSize);
            
            // Read meta-info from the two files to ensure delta-baseline = full-original 
            SqliteDbHandlerBase.ExportMetaInfo deltaMeta = deltaReader.getExportMetaInfo();
            SqliteDbHandlerBase.ExportMetaInfo fullMeta = dbMerger.getExportMetaInfo();         
            // Validation runs before any row is merged, so a mismatched pair leaves the baseline
            // untouched.
            validateExportMetaInfos(deltaMeta, fullMeta);
            
            // Rows are read in dependency order so that referenced entities are merged before the
            // entities that refer to them.
            deltaReader.getAllEntitiesInDependencyOrder(new DeltaEntityRowHandler(dbMerger));
            
            // Modified baseline file should set full-checksum as the result checksum
            fullMeta.resultFullChecksum = deltaMeta.resultFullChecksum;
            dbMerger.insertMetaInfo(fullMeta);           
            dbMerger.completeMerge();      
            dbMerger = null;
        }
        finally
        {
            try
            {
                if (dbMerger != null)
                {
                    dbMerger.close();
                }
            }
            finally
            {
                deltaReader.close();
            }
        }
    }
    
    /**
     * Every failure raises the same EXPORT.exportFail error, and the cause is only visible in the
     * log.
     */
    private void validateExportMetaInfos(SqliteDbHandlerBase.ExportMetaInfo deltaMeta, SqliteDbHandlerBase.ExportMetaInfo fullMeta) throws NGFWApplicationException
    {
        // Compare modelSchemaVersion, if equal, continue processing. otherwise, report error
        if (!metaFieldsEqual(deltaMeta.modelSchemaVersion, fullMeta.modelSchemaVersion, "Compare model-schema-version"))
        {
            LOGGER.error("Model schema mismatch, delta-schema is {}, full-schema is {}", deltaMeta.modelSchemaVersion, fullMeta.modelSchemaVersion);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[0]));
        }
        
        // Verify the delta-file is indeed DELTA. If not, something is wrong
        if (!"DELTA".equals(deltaMeta.exportType))
        {
            LOGGER.error("Delta file's export type is not DELTA - {}", deltaMeta.exportType);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[0]));
        }
        
        // Sanity check about Full-backup type
        if (!"FULL".equals(fullMeta.exportType))
        {
            LOGGER.error("Full file's export type is not FULL - {}", fullMeta.exportType);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[0]));
        }
        
        // Compare delta-base-checksum and full-original-previous-result-checksum. 
        // If equal, 'delta' can be applied to 'full',  the baseFullChecksum in delta-file should equal to result-full-checksum in full-file
        if (!metaFieldsEqual(deltaMeta.baselineFullChecksum, fullMeta.resultFullChecksum,"Compare delta-base-checksum and full-checksum-original"))
        {
            LOGGER.error("Delta files's base-checksum does not match full-file's previous result-checksum, baseline-checksum is {}, previous result full-checksum is {}", 
                    deltaMeta.baselineFullChecksum, fullMeta.resultFullChecksum);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail", new String[0]));
        }
        
    }

    /**
     * Null or empty on either side counts as equal, so a missing schema version or checksum never
     * blocks the merge.
     */
    private boolean metaFieldsEqual(String val1, String val2, String compareDescription)
    {
        if (StringUtils.isEmpty(val1) || StringUtils.isEmpty(val2) ) // bypass the comparison if one of the value is empty
        {
            LOGGER.info(compareDescription + " - bypass valdiation as one of the values is empty-string. Value from delta-meta is {}, value from full-meta is {}", val1, val2);
            return true;
        }
        else
        {
            return val1.equals(val2);
        }
    }
    
    // ResultSet handler that merges rows from delta db into baseline db
    public static class DeltaEntityRowHandler extends SqliteDbHandlerBase.EntityRowHandlerBase
    {
        private SqliteExportDbMerger dbMerger = null;
        
        public DeltaEntityRowHandler(SqliteExportDbMerger dbMerger)
        {
            this.dbMerger = dbMerger;
        }

        @Override
        protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow) throws SQLException
        {
            dbMerger.mergeEntityRow(entityRow);
        }
        
    };
}
