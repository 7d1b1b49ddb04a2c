/*
 * Drives a policy deployment from download to a ready bundle. download() fetches the deployment
 * database archive through the file streamer, checks its MD5 and extracts it, works out which
 * required packages are missing and waits for them, then packs the database and packages into one
 * tar archive under the deploy root. Progress is kept in the DeploymentDatabaseRecord's status
 * (PENDING, DOWNLOADING, DOWNLOADED, RESOLVING, READY, FAILED). The record itself is the monitor:
 * download() waits on it while transfer callbacks change the status and notify it. Separate
 * pruning methods read the version of each database on disk, then delete old transaction
 * directories and any packages that no kept database still lists.
 */
package com.cisco.ccm;

import com.cisco.deploy.DeploymentDatabase;
import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.RequiredPackage;
import com.cisco.deploy.Status;
import com.cisco.ngfw.utils.FileUtil;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.sftunnel.NotConnectedException;
import com.cisco.sftunnel.file.FileStatusHandler;
import com.cisco.sftunnel.file.FileStreamer;
import com.cisco.sftunnel.file.FileTransferInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Every path hangs off the static deployPrefix, so setDeployRoot changes them for all instances at
 * once. Databases live under <root>/db/<transactionId>/ and packages under <root>/pkg/ followed by
 * their destination path.
 */
public class DownloadManager
{
    
    /**
     * Mutable and static. It is the root for the path helpers, the cleanup methods and the archive
     * target in download, and it changes only through setDeployRoot.
     */
    private static String deployPrefix = "/var/cisco/deploy/";
    
    private static final String databaseDirectory = "db";
    private static final String packageDirectory = "pkg";

    public static String DB_NAME = "policy_deployment.db";
    /**
     * Prefix for a sequenced database name: with sequence 3 the file is
     * policy_deployment_sequence_3.db in the transaction directory.
     */
    public static String SEQUENCED_DB_NAME = "policy_deployment_sequence_";
    /**
     * Matched with contains(), so when archiving, both policy_deployment.db and each sequenced
     * policy_deployment_sequence_N.db qualify.
     */
    public static String POLICY_DB_NAME = "policy_deployment";
    public static String ARCHIVE_NAME = "policy-bundle.tgz";
    public static String FAILED_ARCHIVE_NAME = "failed-policy-bundle.tgz";
    public static String DB_EXTENSION = ".db";
    /**
     * Counts MD5 mismatches for each database transfer, keyed by the transfer's destination path.
     * It is static, so every instance shares it, and an entry is removed on success or on final
     * failure.
     */
    private static HashMap<String, Integer> fileRetryMap = new HashMap<String, Integer>();
 
    protected FileStreamer fileStreamer;
    protected String managerUuid;
    /**
     * Number of newest databases that pruneOldDeployments keeps; older ones are deleted along with
     * packages that only they reference.
     */
    protected int historySize = 1;
    /**
     * In seconds. download multiplies it by 1000 for Object.wait, so the default 1800 becomes
     * 1,800,000 ms, thirty minutes.
     */
    protected int downloadTimeout = 1800;
    
    /**
     * Number of MD5-mismatch retries a database transfer gets before handleFileStatus fails the
     * record.
     */
    protected int fileStreamMaxRetryCount=5;
            
    public int getFileStreamMaxRetryCount() {
		return fileStreamMaxRetryCount;
	}

	public void setFileStreamMaxRetryCount(int fileStreamMaxRetryCount) {
		this.fileStreamMaxRetryCount = fileStreamMaxRetryCount;
	}

	public final static Logger logger = LogManager.getLogger(DownloadManager.class.getName());
    
    public DownloadManager(String managerUuid, FileStreamer fileStreamer)
    {
        this.managerUuid = managerUuid;
        this.fileStreamer = fileStreamer;
    }
    
    /**
     * The result is not relocated; callers pass it through Util.relocate before touching the disk.
     * Example: transaction 42 and file policy_deployment.db give
     * <root>/db/42/policy_deployment.db.
     */
    public static String getDatabaseSandboxPath(long transactionId, String file) throws IOException
    {
        File dbDirectory = new File(new File(deployPrefix, databaseDirectory), Long.toString(transactionId));
        File dbFile = new File(dbDirectory, file);
        return dbFile.getAbsolutePath();
    }
    
    public static String getTransactionIdPath(long transactionId) throws IOException
    {
        File dbDirectory = new File(new File(deployPrefix, databaseDirectory), Long.toString(transactionId));
        return dbDirectory.getAbsolutePath();
    }

    /**
     * A file argument that is itself absolute is appended under pkg, so a destpath of /a/b.tgz
     * maps to <root>/pkg/a/b.tgz.
     */
    public static String getPackageSandboxPath(String file) throws IOException
    {
        File pkgDirectory = new File(deployPrefix, packageDirectory);
        File pkgFile = new File(pkgDirectory, file);
        return pkgFile.getAbsolutePath();
    }
    
    public static void setDeployRoot(String rootPath)
    {
        deployPrefix = rootPath;
    }
    
    public static String getDeployRoot()
    {
        return deployPrefix;
    }
    
    public void setDeploymentHistorySize(int historySize)
    {
        this.historySize = historySize;
    }
    
    public void setDownloadTimeout(int timeout)
    {
        downloadTimeout = timeout;
    }

    protected FileStreamer getFileStreamer()
    {
        return fileStreamer;
    }

    protected String getManagerUuid()
    {
        return managerUuid;
    }

    /**
     * Runs the whole pipeline for one record while holding its monitor, and returns true only when
     * the record ends READY. The two phases check status independently, so a record already
     * DOWNLOADED or RESOLVING skips the database transfer and goes straight to package resolution.
     */
    public boolean download(DeploymentDatabaseRecord record) throws InterruptedException
    {
        synchronized (record)
        {
            logger.debug(String.format("handle record: %d, status = %s", record.getTransactionId(), record.getStatus()));
            // PENDING covers both a fresh record and one whose earlier start found no peer
            // connection.
            if(record.getStatus() == Status.PENDING || record.getStatus() == Status.DOWNLOADING) {
                logger.debug("begin downloading database");
                DatabaseDownloader dbDownloader = new DatabaseDownloader(record);
                // Sets DOWNLOADING and starts the transfer. A completion callback on another
                // thread synchronizes on this record, so it blocks until the wait below releases
                // the monitor.
                dbDownloader.download();
                
                // Bounded wait: failed download starts do not notify
                record.wait(downloadTimeout * 1000L);
                // Still DOWNLOADING means no success or failure notify arrived within the timeout.
                // MD5 retries started by the handler do not notify, so every attempt shares this
                // one window. A record set back to PENDING by a connection failure matches neither
                // branch, and the method returns false after the wait.
                if(record.getStatus() == Status.DOWNLOADING) {
                    logger.error(String.format("Download timed out for transaction %d", record.getTransactionId()));
                    record.setStatus(Status.FAILED);
                    record.setLog("Download timed out");
                    record.save();
                } else if(record.getStatus() == Status.FAILED) {
                    logger.error(String.format("Failed to download database for transaction %d", record.getTransactionId()));
                    // Removes the whole <root>/db/<transactionId> directory, including any partly
                    // downloaded archive.
                    cleanUpDeploymentDatabase(record.getTransactionId());
                }
            }

            List<RequiredPackage> downloadedPackages = null;
            if (record.getStatus() == Status.DOWNLOADED || record.getStatus() == Status.RESOLVING) {
                logger.debug(String.format("%s, getting required packages", record.getPackageFilename()));
                // The callee sets READY itself when nothing is missing, RESOLVING when downloads
                // start and FAILED on errors. It returns a non-empty list only in the RESOLVING
                // case.
                downloadedPackages = getRequiredPackages(record);
                if(downloadedPackages != null && downloadedPackages.size() > 0) {
                    // This wait has no timeout, so the method stays here until the record is
                    // notified.
                    record.wait();
                    record.save();
                    logger.debug("required packages downloaded for " + record.getTransactionId());
                }
                if(record.getStatus() == Status.READY) {
                    // The bundle has one fixed name at the deploy root, whatever the transaction.
                    File tarFile = new File(Util.relocate(deployPrefix), ARCHIVE_NAME).getAbsoluteFile();
                    if(!archiveDeploymentPackage(record.getTransactionId(), tarFile,record.getSequenceId())) {
                        logger.error("Unable to create cluster policy archive\n");
                        record.setStatus(Status.FAILED);
                        record.setLog("Failed to create cluster policy archive");
                        record.save();
                    }
                }
                
                // Catches failure from resolution, from the package wait or from archiving. Only
                // packages this call started downloading are removed, not ones already present
                // with a matching MD5.
                if(record.getStatus() == Status.FAILED) {
                    cleanUpDeploymentDatabase(record.getTransactionId());
                    if(downloadedPackages != null && downloadedPackages.size() > 0)
                        cleanUpPackages(downloadedPackages, null);
                    logger.error(String.format("Failed to download required packages for transaction %d", record.getTransactionId()));
                }
            }

            return record.getStatus() == Status.READY;
        }
    }

    /**
     * Determines the packages required by the given deployment database and starts
     * downloading those the system does not already have with a matching checksum.
     * 
     * @param record A deployment database record
     * @return The list of packages being downloaded, or null if none are needed or on failure
     */
    protected List<RequiredPackage> getRequiredPackages(DeploymentDatabaseRecord record)
    {
        DeploymentDatabase ddb = new DeploymentDatabase();
        List<RequiredPackage> pkgsToDownload = new ArrayList<RequiredPackage>();
        try
        {
            String dbFile;
            String archiveFile = Util.relocate(getDatabaseSandboxPath(record.getTransactionId(), record.getPackageFilename()));

            // The database is read from the directory the archive was extracted into. With
            // sequence 3 that is policy_deployment_sequence_3.db; with sequence 0 or less it is
            // policy_deployment.db.
            if(record != null && record.getSequenceId() > 0) {
                dbFile = new File(new File(archiveFile).getParent(), SEQUENCED_DB_NAME + record.getSequenceId() + DB_EXTENSION).getAbsolutePath();
            } else {
                dbFile = new File(new File(archiveFile).getParent(), DB_NAME).getAbsolutePath();
            }

            ddb.connect(dbFile);
            List<RequiredPackage> pkgs = ddb.getRequiredPackages();
            if(pkgs == null)
            {
                logger.error("Unable to load required packages from database");
                record.setLog("Unable to load required packages from database");
                record.setStatus(Status.FAILED);
                record.save();
                // notifyAll needs the record's monitor. Here it is held only because download
                // calls this method inside its synchronized block.
                record.notifyAll();
                return null;
            }
            for(RequiredPackage pkg: pkgs)
            {
                File sandboxedPkg = Util.relocate(new File(getPackageSandboxPath(pkg.getDestpath().getAbsolutePath())));
                String absolutePath = pkg.getFile().getAbsolutePath();
                logger.debug(String.format("analyzing required package %s", absolutePath));
                // A package counts as present only if its sandboxed file exists and its MD5
                // matches, ignoring case. A stale or corrupt file with the same name is downloaded
                // again.
                if(sandboxedPkg == null || pkg == null ||
                        (sandboxedPkg.exists() && FileUtil.md5Sum(sandboxedPkg.getAbsolutePath()).equalsIgnoreCase(pkg.getMd5sum())))
                {
                    logger.debug(String.format("-> already have %s at %s", absolutePath, sandboxedPkg));
                } else {
                    logger.debug(String.format("-> need to download %s", absolutePath));
                    pkgsToDownload.add(pkg);
                }
            }
            
            if(pkgsToDownload != null && pkgsToDownload.size() > 0)
            {
                logger.debug(String.format("downloading %d packages", pkgsToDownload.size()));
                // RESOLVING is saved before the transfers start, so a later call to download
                // resumes at package resolution instead of fetching the database again.
                record.setStatus(Status.RESOLVING);
                record.save();
                RequiredPackageDownloader downloader = new RequiredPackageDownloader(this, record);
                logger.debug(String.format("starting download of %d packages", pkgsToDownload.size()));
                downloader.downloadAll(pkgsToDownload);
            }
            else {
                logger.debug(String.format("have all requirements for " + record.getTransactionId()));
                // Reentrant when called from download, which already holds this monitor.
                synchronized (record) {
                    record.setStatus(Status.READY);
                    record.save();
                    record.notifyAll();
                }
                return null;
            }
            // The list is returned so the caller knows to wait and, on failure, can delete exactly
            // these packages.
            return pkgsToDownload;
        }
        catch(FileNotFoundException e)
        {
            // Both catch blocks record the failure on the record and fall through to return null.
            // The caller tells them apart from the nothing-missing case only by the FAILED status.
            logger.error("Unable to find deployment database", e);
            synchronized (record) {
                record.setLog("Unable to find deployment database: " + e.getLocalizedMessage());
                record.setStatus(Status.FAILED);
                record.save();
                record.notifyAll();
            }
        }
        catch(IOException e)
        {
            logger.error("Unable to get required packages", e);
            synchronized (record) {
                record.setLog("Unable to get required packages: " + e.getLocalizedMessage());
                record.setStatus(Status.FAILED);
                record.save();
                record.notifyAll();
            }
        }
        return null;
    }
    
    /**
     * Archives a deployment database for a given transaction, along with all required
     * packages, if any.
     * 
     * @param transactionId Transaction identifier
     * @param tarFile Archive to create
     * @param sequenceId Sequence number of the deployment, or 0 if not sequenced
     * @return True if the archive was created successfully
     */
    protected boolean archiveDeploymentPackage(Long transactionId, File tarFile, int sequenceId)
    {
        // Archive entries are relative to this root, so <root>/db/42/policy_deployment.db enters
        // the archive as db/42/policy_deployment.db.
        Path rootPath = Paths.get(Util.relocate(deployPrefix));
        try {
            ArrayList<File> tarFiles = new ArrayList<File>();
            File dbFile = null;

            // Sequenced: every .db file in the transaction directory whose name contains
            // policy_deployment is archived. Packages, however, are read only from the sequence's
            // own database.
            if(sequenceId > 0) {
                File transactionFolder = Util.relocate(new File(getTransactionIdPath(transactionId)));

                if(transactionFolder != null) {
                    File[] files = transactionFolder.listFiles();
                    if(files != null) {
                        for(File dbfile : files) {
                            if(dbfile.isFile() && dbfile.getName().contains(POLICY_DB_NAME) && dbfile.getName().endsWith(DB_EXTENSION)) {
                                logger.info("archiveDeploymentPackage --> adding" + dbfile.toPath().getFileName() +" to the tar");
                                tarFiles.add(rootPath.relativize(dbfile.toPath()).toFile());
                                // Reassigned on each match, but always to the same sequenced path,
                                // and that path is used even if the file was not among the
                                // matches.
                                dbFile = new File(Util.relocate(getDatabaseSandboxPath(transactionId, SEQUENCED_DB_NAME + sequenceId + DB_EXTENSION)));
                            }
                        }
                    }
                }

            } else {
                // Unsequenced: only policy_deployment.db goes into the archive.
                dbFile = new File(Util.relocate(getDatabaseSandboxPath(transactionId, DB_NAME)));
                tarFiles.add(rootPath.relativize(dbFile.toPath()).toFile());
            }
            
            logger.debug("rootPath: "+rootPath);
            logger.debug("dbFile: "+dbFile);
            DeploymentDatabase ddb = new DeploymentDatabase();
            ddb.connect(dbFile);
            List<RequiredPackage> pkgs = ddb.getRequiredPackages();
            
            for(RequiredPackage pkg : pkgs) {
                // Each package is added at its sandbox path, relative to the root, without
                // checking that the file exists.
                File sandboxedPkg = new File(Util.relocate(getPackageSandboxPath(pkg.getDestpath().getAbsolutePath())));
                logger.debug("pkg: "+sandboxedPkg);
                tarFiles.add(rootPath.relativize(sandboxedPkg.toPath()).toFile());
            }
            try {
                // This path is fixed and not built from deployPrefix, so setDeployRoot does not
                // move it. Any exception here is logged and the archive is built without the file.
                File customNAPFile = new File(Util.relocate("/var/cisco/deploy/NAPOverride.lua"));
                if(customNAPFile.exists()) {
                    tarFiles.add(rootPath.relativize(customNAPFile.toPath()).toFile());
                    logger.debug("Custom NAP file: " + customNAPFile);
                }
            }catch(Exception e) {
                logger.error("Failed to add Custom NAP file to policy-bundle.tgz",e);
            }

            logger.debug("Creating archive " + tarFile +" containing these files:");
            for(File f: tarFiles)
            {
                logger.debug("- " + f);
            }
            
            // user.dir is pointed at the root for the tar call because the entries are relative.
            // The finally block restores it even when tar creation throws. The property is
            // process-wide, so other code that reads it during the call sees the root.
            String cwd = System.getProperty("user.dir");
            try
            {
                System.setProperty("user.dir", rootPath.toString());
                TarUtil.createTarFile(tarFile, tarFiles.toArray(new File[0]));
            }
            finally
            {
                System.setProperty("user.dir", cwd);
            }
            return true;
        }catch(IOException e) {
            // Any partial archive is deleted and false is returned, which download turns into a
            // FAILED record.
            e.printStackTrace();
            if(tarFile.exists())
                tarFile.delete();
        }
        return false;
    }

    /**
     * Deletes <root>/db/<transactionId> recursively. Errors are logged, not thrown, so cleanup
     * never changes the caller's control flow.
     */
    protected void cleanUpDeploymentDatabase(Long transactionId)
    {
        try
        {
            File databaseDir = Util.relocate(new File(new File(deployPrefix, databaseDirectory), Long.toString(transactionId)));
            logger.debug("delete deployment: " + databaseDir);
            if(databaseDir.exists())
                FileUtil.deleteTree(databaseDir);
        }
        catch(IOException e)
        {
            logger.warn("Unable to delete failed download", e);
        }
    }
    
    /**
     * Deletes each package file and then the sibling directory named by TarUtil.stripExtension. A
     * failure on one package is logged and the loop moves on to the next.
     */
    protected void cleanUpPackages(List<RequiredPackage> downloadedPackages, Long snortVersion)
    {
        logger.debug("cleanUpPackages()");
        for(RequiredPackage pkg: downloadedPackages)
        {
            try {
                File destPath = pkg.getDestpath();
                File sandboxedPkg  = new File(Util.relocate(getPackageSandboxPath(destPath.getAbsolutePath())));
                logger.debug("- deleting " +sandboxedPkg);
                sandboxedPkg.delete();
                // Also remove the directory the package was extracted into
                String strippedName = TarUtil.stripExtension(sandboxedPkg);
                if(strippedName != null) {
                    File extractedPackageDir = new File(sandboxedPkg.getParentFile(), strippedName);
                    logger.debug("- deleting " + extractedPackageDir);
                    if(extractedPackageDir.exists()) {
                        FileUtil.deleteTree(extractedPackageDir.getAbsoluteFile());
                    }
                }
            }catch(IOException e) {
                logger.error(String.format("failed to delete package %s", pkg.getFile()), e);
            }
        }
    }

    /**
     * Deletes one transaction's database, plus the packages it lists that no other good database
     * on disk still lists.
     */
    public void pruneDatabase(Long transactionId) {
        // Only databases with a readable, non-zero version are counted here, so packages used
        // solely by unreadable databases are not protected.
        ArrayList<File> databases = getDatabasesOnDisk(true);
        ArrayList<RequiredPackage> packagesToDelete = new ArrayList<RequiredPackage>();

        try
        {
            File database = new File(Util.relocate(getDatabaseSandboxPath(transactionId, DB_NAME)));
            // Removal uses File.equals, which compares path strings, so this path must match the
            // form getDatabasesOnDisk builds. If it does not, the database stays in the list and
            // all of its packages count as still required.
            databases.remove(database);

            HashMap<RequiredPackage, Boolean> requiredMap = getRequiredPackagesForDatabases(databases);
            DeploymentDatabase ddb = new DeploymentDatabase();

            ddb.connect(database);
            List<RequiredPackage> pkgs = ddb.getRequiredPackages();
            for(RequiredPackage pkg : pkgs)
            {
                if(!requiredMap.containsKey(pkg))
                {
                    logger.debug("required map does not contain " + pkg);
                    packagesToDelete.add(pkg);
                }
            }

            // Uses the newest remaining database, if the pruned database was not the only one on
            // disk.
            Long snortVersion = 0L;
            // The list is sorted newest first, so index 0 is the newest surviving database.
            if(!databases.isEmpty()) {
                ddb.connect(databases.get(0));
                snortVersion = ddb.getSnortVersion();
            }
            // The transaction directory is removed before its packages.
            cleanUpDeploymentDatabase(transactionId);
            cleanUpPackages(packagesToDelete, snortVersion);
        }catch(IOException e) {
            logger.error(String.format("Unable to prune database: %d", transactionId), e);
        }
    }
    
    /**
     * Examines the most recent historySize deployments and deletes stale
     * databases on the filesystem.
     */
    public void pruneOldDeployments()
    {
        // Includes unreadable databases with version 0. Because the list is sorted by version
        // descending, they land after databases with higher versions and so fall among those
        // pruned.
        ArrayList<File> databases = getDatabasesOnDisk(false);
        if(databases == null)
        {
            logger.error("Unable to prune deployments: Cannot retrieve list of existing databases");
            return;
        }

        // Example: with five databases and historySize 2, the two newest are kept and their
        // packages protected, and the other three transaction directories are deleted.
        if(databases.size() > historySize)
        {
            DeploymentDatabase ddb = new DeploymentDatabase();
            ArrayList<Long> databasesToDelete = new ArrayList<Long>();
            // Records of the N most recent deployments
            HashMap<RequiredPackage, Boolean> requiredMap = getRequiredPackagesForDatabases(databases.subList(0, databases.size() >= historySize ? historySize: databases.size()));
            Long snortVersion = 0L;
            
            // If the newest database's version cannot be read, the error is logged, snortVersion
            // stays 0 and pruning continues.
            try {
		ddb.connect(databases.get(0));
		snortVersion =  ddb.getSnortVersion();
            }catch(Exception e) {
		logger.error("Exception occured while fetching the current snort version "+e.getMessage());    
            }

            
            logger.debug("Cleaning up old databases");
            ArrayList<RequiredPackage> packagesToDelete = new ArrayList<RequiredPackage>();
            // A package listed by several old databases is added once for each of them.
            for(File database : databases.subList(historySize, databases.size())) {
                try
                {
                    ddb.connect(database);
                    List<RequiredPackage> pkgs = ddb.getRequiredPackages();
                    for(RequiredPackage pkg : pkgs)
                    {
                        logger.debug(String.format("Database %s uses package %s, " + "analyzing...", database.toString(), pkg));
                        if(!requiredMap.containsKey(pkg))
                        {
                            packagesToDelete.add(pkg);
                        } else {
                            logger.debug(String.format("package %s is in use by recent deployment databases", pkg));
                        }
                    }
                }
                catch(IOException e)
                {
                    logger.error("Unable to prune unused packages for database: " + database, e);
                }
                finally
                {
                    // Placed in finally, so a database whose packages cannot be read is still
                    // scheduled for deletion. The directory name must parse as a transaction id; a
                    // non-numeric name throws NumberFormatException out of this method.
                    databasesToDelete.add(Long.parseLong(database.getParentFile().getName()));
                }
            }

            // Directories are deleted first and packages after, and only once every old database
            // has been read.
            for(Long transactionId : databasesToDelete)
            {
                cleanUpDeploymentDatabase(transactionId);
            }
            cleanUpPackages(packagesToDelete, snortVersion);
        }
    }

    /**
     * Scans each child directory of <root>/db that holds policy_deployment.db, so a directory with
     * only sequenced databases is not listed. With goodDbsOnly true, databases with version 0 or
     * that cannot be opened are left out; with false they are kept with version 0.
     */
    public ArrayList<File> getDatabasesOnDisk(boolean goodDbsOnly)
    {
        File dbRoot = Util.relocate(new File(deployPrefix, databaseDirectory));
        ArrayList<File> databases = new ArrayList<File>();
        final HashMap<File, Long> dbVersionMap = new HashMap<File, Long>();
        DeploymentDatabase ddb = new DeploymentDatabase();
        for(File child : dbRoot.listFiles())
        {
            File databaseFile = new File(child, DB_NAME);
            if(child.isDirectory() && databaseFile.exists())
            {
                try
                {
                    ddb.connect(databaseFile);
                    Long version = ddb.getVersion();
                    if(version == 0)
                    {
                        logger.error("Unable to get deployments from disk: Unable to retrieve " + "database version from file:" + databaseFile);
                        if(goodDbsOnly)
                            continue;
                    }
                    dbVersionMap.put(databaseFile, version);
                    databases.add(databaseFile);
                }
                catch(IOException e)
                {
                    logger.error("Unable to get deployments from disk: cannot connect to " + databaseFile, e);
                    if(!goodDbsOnly) {
                        dbVersionMap.put(databaseFile, 0L);
                        databases.add(databaseFile);
                    }
                }
                finally
                {
                    // Runs even on the continue above, so each database opened here is
                    // disconnected.
                    ddb.disconnect();
                }
            }
        }
        
        // Sort databases so that the highest version numbers appear first in the list
        Collections.sort(databases, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2)
            {
                // The arguments are swapped to sort by version descending, so versions 7, 12 and 3
                // come out as 12, 7, 3. Every listed file has a map entry, so get finds a value
                // for each.
                return dbVersionMap.get(f2).compareTo(dbVersionMap.get(f1));
            }
        });
        
        return databases;
    }

    /**
     * Builds the union of packages listed by the given databases. The map serves as a set: every
     * value is true, and membership is decided by RequiredPackage's equals and hashCode. A
     * database that cannot be opened adds nothing, so its packages are not protected from
     * deletion.
     */
    public HashMap<RequiredPackage, Boolean> getRequiredPackagesForDatabases(List<File> databases)
    {
        DeploymentDatabase ddb = new DeploymentDatabase();
        HashMap<RequiredPackage, Boolean> requiredMap = new HashMap<RequiredPackage, Boolean>();

        for(File database : databases)
        {
            logger.debug("analyzing " + database + " for required packages...");
            try
            {
                ddb.connect(database);
                List<RequiredPackage> pkgs = ddb.getRequiredPackages();
                for(RequiredPackage pkg : pkgs)
                {
                    logger.debug("- found required package: " + pkg);
                    requiredMap.put(pkg, true);
                }
            }
            catch(IOException e)
            {
                logger.error("Unable to connect to archived database: " + database, e);
            }
        }
        return requiredMap;
    }

    /**
     * Starts one database transfer for a record and receives its status callbacks. It is passed to
     * the streamer as the handler for the first request and for every MD5 retry.
     */
    class DatabaseDownloader implements FileStatusHandler
    {
        DeploymentDatabaseRecord record;
        public DatabaseDownloader(DeploymentDatabaseRecord record)
        {
            this.record = record;
        }
        
        public void download()
        {
            try
            {
                record.setStatus(Status.DOWNLOADING);
                record.save();

                // The destination is the unrelocated sandbox path; the callback relocates
                // info.getDstFilePath() before checking the file.
                String databasePath = getDatabaseSandboxPath(record.getTransactionId(), record.getPackageFilename());
                fileStreamer.downloadFile(managerUuid, record.getPackageLocation(), databasePath, this);

            }
            catch(NotConnectedException e)
            {
                logger.error("Not connected to peer", e);
                // Set back to PENDING rather than FAILED so that a later call to download tries
                // again. No notify is sent, so the caller's wait runs its full timeout.
                record.setStatus(Status.PENDING);
                record.save();
            }
            catch(IOException e)
            {
                logger.error("Unable to download database", e);
                record.setLog("Unable to download database: " + e.getLocalizedMessage());
                record.setStatus(Status.FAILED);
                record.save();
            }
        }

        /**
         * Status -1 and 1 fail the record, 0 verifies the completed file, and any other value is
         * ignored. Runs under the record's monitor, which the download thread releases while it
         * waits.
         */
        public void handleFileStatus(FileTransferInfo info)
        {
            synchronized (record) {
                switch(info.getTaskStatus())
                {
                    case -1: {
                        fail(record, "Deployment database file transfer timed out");
                        break;
                    }
                    case 1: {
                        fail(record, "Deployment database download failed");
                        break;
                    }
                    case 0: {
                        try
                        {
                            String actualPath = Util.relocate(info.getDstFilePath());
                            logger.debug("Check MD5 for " + actualPath);
                            String md5String = FileUtil.md5Sum(actualPath);

                            logger.debug(" - " + md5String + " = " + record.getMd5sum() + " ?");
                            if(md5String.equalsIgnoreCase(record.getMd5sum())) {
                                File archive = new File(actualPath);
                                // The archive is extracted into its own directory, which is where
                                // getRequiredPackages later looks for the database file.
                                TarUtil.extractTarFile(archive, archive.getParentFile());
                                record.setStatus(Status.DOWNLOADED);
                                record.save();
                                // Wakes the download thread waiting on this record.
                                record.notify();
				fileRetryMap.remove(info.getDstFilePath());
                            }
			    else {
				logger.info("MD5 check for " + actualPath + "has failed hence retrying download");
                                // Track how many times this file has been retried
                                if(!fileRetryMap.containsKey(info.getDstFilePath())) {
				    fileRetryMap.put(info.getDstFilePath(), 1);
                                } else {
                                    int count = fileRetryMap.get(info.getDstFilePath());
				    if(count >= fileStreamMaxRetryCount) {
                                        logger.info("MD5 check for " + actualPath + " has failed after " + count + " times retrying download hence aborting file download");
                                        fail(record, String.format("Failed to download deployment database %s (md5 mismatch)", info.getSrcFilePath()));
                                        fileRetryMap.remove(info.getDstFilePath());
                                        // This break leaves the switch, skipping the delete and
                                        // the new request below.
                                        break;
                                    }
                                    count++;
                                    fileRetryMap.put(info.getDstFilePath(), count);
                                    logger.info("MD5 check for " + actualPath + " has failed hence retrying download for time:[" + count + "]");
                                }

		                File failedFile = new File(actualPath);
		                logger.info("Deleting file with bad size " + actualPath);
		                // The bad file is deleted before it is requested again with this same
		                // handler, so the next completion comes back through this method.
		                failedFile.delete();
				logger.info("Requesting download of " + info.getDstFilePath() + " from remote location " + info.getSrcFilePath());
		                fileStreamer.downloadFile(managerUuid, info.getSrcFilePath(), info.getDstFilePath(), this);
			    }
                        }
                        catch(IOException e)
                        {
			    logger.error("Unable to verify completed download", e);
			    fail(record, "Failed to download deployment database: " + e.getLocalizedMessage());
			    // A failed check or extraction ends retrying for this destination path.
			    fileRetryMap.remove(info.getDstFilePath());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Callers must hold the record's monitor for notify. notify wakes one waiting thread,
         * unlike the notifyAll used in getRequiredPackages.
         */
        protected void fail(DeploymentDatabaseRecord record, String reason)
        {
            record.setStatus(Status.FAILED);
            record.setLog(reason);
            record.save();
            record.notify();
        }
    }
}
