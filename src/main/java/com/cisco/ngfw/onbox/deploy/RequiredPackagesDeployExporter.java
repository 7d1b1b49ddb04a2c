/*
 * Writes one row per required package (name, path, MD5 checksum, destination) into a
 * required_packages table of a SQLite file. It also builds the file names of the SRU, VDB and LSP
 * tarballs from version objects stored in the configuration repository. Spring passes any
 * RequiredPackageInfo beans to the optional injection method. insertToSqliteFile then writes them
 * all in a single transaction, which is committed only if every package is handled and rolled back
 * otherwise. The find methods look in the relocated deploy packages directory and return null when
 * the computed tarball is not a regular file.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.packages.RequiredPackageInfo;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * <table_name> 
 * <row 
 * name = ''                        --name to identify this entry
 * path = ''                        --path of the package
 * md5sum = ''                      --md5 checksum 
 * destpath = ''                    --destination
 * >
 * </table_name>
 */

@Component
public class RequiredPackagesDeployExporter
{
	private static Logger logger = LoggerFactory.getLogger(RequiredPackagesDeployExporter.class);
	public static final String MODULE_PREFIX = "modules";
    public static final String VDB_HA_PACKAGE_PREFIX = "vdb-";
    public static final String MODULE_PACKAGE_PATH = "var/cisco/packages/";
    public static final String PKG_PREFIX_DIRECTORY = "pkg/";
    public static final String FDM_PREFIX_DIRECTORY = "fdm/";
    public static final String HA_SYNC_CHECKSUM_FILENAME = "ha_sync.md5";
    public static final String HA_DELTA_SYNC_CHECKSUM_FILENAME = "ha_delta_sync.md5";
    public static final String PLATFORM_STR = "x86_64";
    public static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";
    public static final String TGZ_POSTFIX = ".tgz";
    public static final String MD5_POSTFIX = ".md5";
    public static final String LSP_PREFIX = "lsp";
    private static final String REQUIRED_PACKAGES_DEPLOY_TYPE_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS required_packages" +
            " (name TEXT, path TEXT, md5sum TEXT, destpath TEXT)";
    private static final String REQUIRED_PACKAGES_DEPLOY_TYPE_INSERT_SQL =
            "INSERT INTO required_packages (name, path, md5sum, destpath) VALUES (?, ?, ?, ?)";

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    /**
     * Starts as an empty list. With no RequiredPackageInfo beans, Spring skips the optional
     * injection method, and insertToSqliteFile then returns early without touching the SQLite
     * file.
     */
    protected List<RequiredPackageInfo> requiredPackageInfoList = new ArrayList<RequiredPackageInfo>(0);

    /**
     * Despite its get name, this acts as the setter; Spring calls the private method with every
     * RequiredPackageInfo bean it finds.
     */
    @Autowired(required=false)
    private void getRequiredPackageInfo(List<RequiredPackageInfo> requiredPackageInfoList) {
        this.requiredPackageInfoList = requiredPackageInfoList;
    }

    public void insertToSqliteFile(String sqliteFile) throws SQLException
    {
        // The null check also covers the case where the injection method stored a null list.
        if((null == requiredPackageInfoList) || requiredPackageInfoList.isEmpty()) {
            logger.info("no required packages info beans found, no required_packages table entries to write");
            return;
        }

        Connection connection = null;
        boolean success = false;

        try
        {
            connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
            connection.setAutoCommit(false);

            createTable(connection);

            PreparedStatement statement = connection.prepareStatement(REQUIRED_PACKAGES_DEPLOY_TYPE_INSERT_SQL);

            // A package whose file is null is skipped with only a log entry. A file that is not a
            // regular file, or one with no checksum, throws a DeploymentException. That aborts the
            // loop, and the finally block rolls back the rows already inserted.
            for(RequiredPackageInfo packageInfo : requiredPackageInfoList)
            {
                File bundleFile = packageInfo.retrievePackageFile();
                if ( null == bundleFile ) {
                    logger.error("bundle file is null for: " + packageInfo.getClass().getName());
                    continue;
                }

                if ( ! bundleFile.isFile() ) {
                    logger.error("package " + bundleFile.getAbsolutePath() + " not valid file");
                    throw new DeploymentException("DEPLOY.missingRequiredPackage", 
                        new String[]{bundleFile.getName(), packageInfo.getUpdateTypeString()});
                }
                
                String bundleChecksum = NGFWFileUtils.getMd5Checksum(bundleFile);
                if ( null == bundleChecksum ) {
                    logger.error("package " + bundleFile.getAbsolutePath() + " generated no checksum");
                    throw new DeploymentException("A checksum could not be generated for file " + bundleFile.getAbsolutePath(), new String[0]);
                }
                
                statement.setString(1, packageInfo.getTableRowName());
                // The row path and the file name are joined with nothing in between, so the row
                // path must end in a separator; for example pkg/ and foo.tgz give pkg/foo.tgz.
                statement.setString(2, packageInfo.getTableRowPath() + bundleFile.getName());
                statement.setString(3, bundleChecksum);
                statement.setString(4, packageInfo.getDestinationPath());

                statement.execute();
            }
            
            statement.close();

            // Reached only after every package has been written, so only a complete set of rows is
            // committed.
            success = true;
        }
        finally
        {
            try
            {
                if(success)
                {
                    connection.commit();
                }
                else
                {
                    connection.rollback();
                }
            }
            finally
            {
                // Closing in the inner finally releases the connection even when commit or
                // rollback throws.
                connection.close();
            }
        }
    }

    private void createTable(Connection connection) throws SQLException
    {
        try (PreparedStatement statement = connection.prepareStatement(REQUIRED_PACKAGES_DEPLOY_TYPE_CREATE_SQL))
        {
            statement.execute();
            logger.info("Created table required_packages");
        }
    }

    /**
     * Find the deploy package for SRU modules by the hard coded uuid of SRUVersion instance
     * 
     * @return the SRU modules package file; or null if this package is not on the file system
     */
    public File findSRUModulesTarball() 
    {
        // The file name is joined to the relocated directory with a slash. A missing tarball is
        // reported as null, not as an exception.
        File sruTarBall = new File(Utils.relocateFile(deployPackagesDirectory) + "/" +  getSRUModulesTarballName());
        if ( sruTarBall.isFile() ) {
            return sruTarBall;
        } else {
            return null;
        }
    }

    /**
     * Find the deploy package for VDB by the hard coded uuid of VDBVersion instance
     * 
     * @return the VDB package file; or null if this package is not on the file system
     */
    public File findVDBPackageTarballFile() {
        File vdbTarBall = new File(Utils.relocateFile(deployPackagesDirectory) + "/" + getVDBPackageTarballFileName());
        if ( vdbTarBall.isFile() ) {
            return vdbTarBall;
        } else {
            return null;
        }
    }

    /**
     * Each name getter looks up the version object by its fixed uuid on every call. This one
     * yields sru_working- plus the SRU version plus .tgz; for version 1234 that is
     * sru_working-1234.tgz.
     */
    public String getSruWorkingTarballName() {
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(
            SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() +  TGZ_POSTFIX;
    }
	
    /**
     * Uses the same SRU version as the working tarball but ends in .md5, e.g.
     * sru_working-1234.md5.
     */
    public String getSruWorkingMd5FileName() {
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(
            SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() +  MD5_POSTFIX;
    }
	
    public String getVDBPackageTarballFileName() {
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(
            VDBVersion.class, "00000003-0000-0000-0000-000000000002", new RepositoryParam());
        // For a current VDB version of 300 this gives vdb-300.tgz.
        return VDB_HA_PACKAGE_PREFIX + vdbVersion.getVdbCurrentVersion() + TGZ_POSTFIX; 
    }
    
    public String getSRUModulesTarballName() {
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(
            SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());
        // For a modules version of 5 this gives modules-5-x86_64.tgz.
        return MODULE_PREFIX + "-" + sruVersion.getModulesVersion() + "-" + PLATFORM_STR + TGZ_POSTFIX;
    }
    
    public String getLspTarballName() {
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(
            SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());
        // Unlike the other getters, this returns the stored LSP package name unchanged, with no
        // prefix or suffix added.
        return sruVersion.getLspPackageName();
    }
}
