/*
 * Writes a deployment's delta CLI lines, in dependency order, to a per-deployment text file in a
 * local directory. It returns a table entry with the file's name, its local path, its path under
 * the LINA delta directory and its MD5 checksum. Each write first deletes older "DeltaFile_" files
 * from that directory. The UUID-based name helper is shared, so other code can find the file for a
 * deployment.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.SqliteBackedCliLines;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LinaDeployCliFileWriter {

    // LINA path for delta deploy CLI files
    public static final String LINA_ROOT_DIR = "/mnt/disk0";
    /**
     * Joined with LINA_ROOT_DIR by getDisk0DirPath to give "/mnt/disk0/cd-delta".
     */
    public static final String CD_DELTA = "cd-delta";

    public static final String FILE_SEP = "/";
    public static final String EOL = "\n";

    // directory where ASA deploy CLI files are generated
    @Value("${cisco.deploy.clifile.location}")
    protected String deployCliFileDir = "/ngfw/var/cisco/ngfwWebUi/clifile/";

    private static Logger logger = LoggerFactory.getLogger(LinaDeployCliFileWriter.class);

    /**
     * Uses the same name as the writer, so a caller can find a deployment's file by UUID alone.
     */
    public File getDeployCliFile(String deploymentStatusUuid) {
        return new File(deployCliFileDir, getDeployCliFileSimpleName(deploymentStatusUuid));
    }

    public static String getDeployCliFileSimpleName(String deploymentStatusUuid) {
        // For example, UUID "abc" gives "DeltaFile_abc.txt", which the purge wildcard
        // "DeltaFile_*" matches.
        return String.format("DeltaFile_%s.txt", deploymentStatusUuid);
    }

    public String getDisk0DirPath() {
        return LINA_ROOT_DIR + FILE_SEP + CD_DELTA;
    }

    public void purgeOldCliFiles() {
        File parentDir = new File(deployCliFileDir);
        // Returning here keeps the code from calling listFiles on a directory that does not exist.
        // That call would return null and fail at files.length.
        if (!parentDir.exists()) {
            return;
        }

        FileFilter fileFilter = new WildcardFileFilter("DeltaFile_*");
        File[] files = parentDir.listFiles(fileFilter);
        logger.info("Number of old Lina deploy CLI files is {}", files.length);
        for (File f: files) {
            logger.info("Deleting old Lina deploy CLI file: " + f.getName());
            FileUtil.safeDelete(f);
        }
    }

    /**
     * Writes Lina CLI content to a file
     * @param deploymentStatus
     */
    public LinaFileDeploymentTableEntry writeLinaCliLinesToFile(DeploymentStatus deploymentStatus,
            DeltaCliRuntime deltaCliRuntime) {
        logger.info("Start writing lina deploy cli to file");
        File parentDir = new File(deployCliFileDir);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // The purge runs before the new file is created, so it removes earlier deployments' files
        // and never this one.
        purgeOldCliFiles();

        SqliteBackedCliLines cliLines = deltaCliRuntime.getSqliteBackedCliLines();
        int lineCount = 0;
        File file = new File(parentDir, getDeployCliFileSimpleName(deploymentStatus.getUuid()));
        logger.info("Writing out lina deploy cli file: {}", file.getAbsolutePath());
        BufferedWriter bw = null;
        try {
            // The iterator is fetched before the writer is opened. If the query throws an
            // SQLException, bw stays null and no file is created.
            Iterator<CliLine> it = cliLines.getAllCliLinesInDependencyOrder();
            bw = new BufferedWriter(new FileWriter(file));

            while (it.hasNext()) {
                CliLine cliLine = it.next();
                String modedLine = cliLine.getModedLine();
                // Every line ends with "\n", so N lines produce N newline-terminated rows.
                bw.write(modedLine + EOL);
                ++ lineCount;
            }

            bw.flush();
        } catch (IOException | SQLException e1) {
            logger.error("Error writing CLI lines to file " + file.getAbsolutePath(), e1);
            // I/O and SQL failures are both reported to callers as the same DeploymentException
            // key.
            throw new DeploymentException("GENERAL.unknownError", e1);
        } finally {
            // Closing in finally releases the file handle on both paths. A close failure is also
            // raised as a DeploymentException.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ioe) {
                logger.error("Error closing CLI file " + file.getAbsolutePath(), ioe);
                throw new DeploymentException("GENERAL.unknownError", ioe);
            }
        }

        // The checksum is taken after the writer is closed, so it covers the full flushed
        // contents.
        String md5Checksum = NGFWFileUtils.getMd5Checksum(file);
        String name = file.getName();
        // For example, this gives "/mnt/disk0/cd-delta/DeltaFile_abc.txt" for UUID "abc".
        String linaFilePath = getDisk0DirPath() + FILE_SEP + file.getName();
        LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(name, file.getAbsolutePath(),
                linaFilePath, md5Checksum);

        logger.info("Number of Lina CLI lines written to deploy file: " + lineCount);
        return entry;
    }
}
