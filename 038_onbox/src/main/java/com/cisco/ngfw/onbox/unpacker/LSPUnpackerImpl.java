/*
 * Installs a rule update package. It wipes the configured working directory, then unpacks the
 * package in three stages: the outer archive, then bundle.tar, then an inner tarball. It then runs
 * the package's install.sh and restores the live rule database from the database file the
 * installer leaves for the chosen Snort 3 version. The Snort version given to install.sh is picked
 * by asking the script which versions it supports and matching them against the installed Snort 3
 * build. The working directory is shared state that must be cleared before extraction, and
 * unpackLSPPackage clears it itself. A separate call copies the original package into the deploy
 * packages directory.
 */
package com.cisco.ngfw.onbox.unpacker;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LSPUnpackerImpl implements LSPUnpacker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LSPUnpackerImpl.class);
    /**
     * Timeout shared by every external command run here: 1000 * 60 * 5 = 300000.
     */
    private static long timeout = 1000 * 60 * 5;
    /**
     * Passed to install.sh as the --api value during installation.
     */
    private static final String API_VERSION = "1.0.0";

    @Value("${sru.packageDir}")
    String sruPackageDir;

    @Value("${lsp.workingDir}")
    String lspWorkingDir;

    /**
     * File name of the rule database, joined both to the installer's output folder and to
     * destinationDirectory.
     */
    @Value("${snort3.signatures.db.file}")
    String dBfile;

    /**
     * Joined to dBfile with no separator added, so the configured value must end with a path
     * separator.
     */
    @Value("${snort3.signatures.db.destination}")
    String destinationDirectory;

    @Value("${deploy.packages.location}")
    String deployPackagesDirectory;

    @Autowired
    protected SnortRepository snortRepo;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    @Autowired
    LspDbDataOperations dbOperations;

    /**
     * Extracts the package in three stages and returns the directory holding the unpacked
     * contents. It throws ApplicationException with VAL.lspExtractingFailed when a stage yields no
     * file or when tar exits nonzero.
     */
    private String extractLSPPackage(File lspTarWorkingPackage) {
        File bundleFile = null;
        File lspTarBall = null;
        // bundle.tar is expected at the top of the working directory; its parent is created
        // because cleanup may have removed the whole working directory.
        bundleFile = new File(Utils.relocateFile(lspWorkingDir) + "/bundle.tar");
        bundleFile.getParentFile().mkdirs();
        // The first pass gives the bundle file's name as the last argument, and the existence
        // check below confirms that bundle.tar was produced.
        NGFWFileUtils.extractTarArchive(lspTarWorkingPackage.getAbsoluteFile(),
                Util.relocate(lspWorkingDir),
                false,
                bundleFile.getName());
        if (!bundleFile.exists()) {
            LOGGER.error("Unable to unpack the rule update package " + lspTarWorkingPackage.getName());
            throw new ApplicationException("VAL.lspExtractingFailed", new String[] {lspTarWorkingPackage.getName()});
        }

        // The second pass extracts every entry of bundle.tar (pattern .*) into the same directory.
        NGFWFileUtils.extractTarArchive(bundleFile, Util.relocate(lspWorkingDir), false, ".*");
        String lspPackageName = lspTarWorkingPackage.getName();
        // Drops the last two dot-separated parts of the outer package name to get the inner
        // tarball name, e.g. p.tgz.x.y becomes p.tgz.
        String[] lspPackageNameSplit = lspPackageName.split("\\.");
        String[] lspExtractedPackageNameSplit = Arrays.copyOf(lspPackageNameSplit, lspPackageNameSplit.length - 2);
        lspPackageName = String.join(".", lspExtractedPackageNameSplit);
        LOGGER.info("obtain final tar ball name: " + lspPackageName);
        lspTarBall = new File(Util.relocate(lspWorkingDir) + "/" + lspPackageName);

        String finalDir = null;
        if (lspTarBall.exists()) {
            LOGGER.info("unpacking LSP.tgz: " + lspTarBall + " to " + lspWorkingDir);
            // The inner tarball is unpacked with the system tar through the process helper, so a
            // failure shows up as a nonzero exit code whose output lines are logged before
            // throwing.
            String[] cmd2 = new String[5];
            cmd2[0] = "/bin/tar";
            cmd2[1] = "-xvf";
            cmd2[2] = Utils.relocateFile(lspTarBall.getAbsolutePath());
            cmd2[3] = "-C";
            cmd2[4] = Utils.relocateFile(lspWorkingDir);
            ProcessResponse response = processTaskHelper.executeWithTimeout(cmd2, timeout, true);
            if (response.getExitCode() != 0) {
                LOGGER.error(String.format("Extracting package: %s failed.", lspTarBall.getName()));
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.lspExtractingFailed", new String[] {bundleFile.getName()});
            }
            // The result directory is named after the tarball name up to its first dot, e.g. p.tgz
            // gives lspWorkingDir/p, so the tarball's top directory must carry that name.
            finalDir = lspWorkingDir + "/" + lspTarBall.getName().split("\\.")[0];
            LOGGER.info("Final working dir obtained: " + finalDir);
            // The intermediate archives are removed, and the extracted directory stays for the
            // installer.
            NGFWFileUtils.deleteQuietly(lspTarBall);
            NGFWFileUtils.deleteQuietly(bundleFile);
            return finalDir;
        } else {
            LOGGER.error("Unable to unzip the bundled rule update package " + bundleFile +
                    ". File " + lspTarBall + " missing.");
            throw new ApplicationException("VAL.lspExtractingFailed", new String[] {bundleFile.getName()});
        }
    }

    /**
     * Returns the same File that was passed in, and only after a successful restore. Any failure
     * along the way throws NGFWApplicationException and leaves the working directory as it is.
     */
    @Override
    public File unpackLSPPackage(File lspTarWorkingPkg) throws NGFWApplicationException {
        if (lspTarWorkingPkg == null) {
            return null;
        }
        // Wiping first keeps leftovers of an earlier run from passing the existence checks during
        // extraction.
        cleanupLSPWorkingDir();
        String extractedDir = extractLSPPackage(lspTarWorkingPkg);
        String installScriptName = extractedDir + "/ntd_metadata/scripts/install.sh";
        if (!Files.exists(Paths.get(installScriptName))) {
            LOGGER.error("Not able to find a install script.");
            throw new NGFWApplicationException(new ApplicationException("VAL.lspInstallScriptMissing", new String[0]));
        }

        // The version comes from the script's --list-snorts output. A null list throws
        // VAL.noDatabaseAvailable, and no match returns null, which is handled just below.
        String snortVersion = getDBVersionsInfo(
                getInstalledSnort3Version(), getAllDBVersionInfo(installScriptName));
        LOGGER.info("obtaining installed SnortVersion: "+ snortVersion);
        if (snortVersion == null) {
            LOGGER.error("Not able to find a suitable NTD DB version based on the available Snort Version");
            throw new NGFWApplicationException(new ApplicationException("VAL.snort3LspTarDdVersionUnknown", new String[0]));
        }

        // install.sh gets the API version and the chosen Snort version, e.g. --api 1.0.0 --snort
        // a-1.
        String[] cmd = new String[5];
        cmd[0] = installScriptName;
        cmd[1] = "--api";
        cmd[2] = API_VERSION;
        cmd[3] = "--snort";
        cmd[4] = snortVersion;
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, timeout, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Install.sh failed with a exception: "+ response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new NGFWApplicationException(new ApplicationException("VAL.lspInstallerFailed", new String[0]));
        }

        // The installer's output is read from the per-version folder under
        // ntd_metadata/data/snorts.
        File srcDb = new File(Utils.relocateFile(extractedDir  +
                "/ntd_metadata/data/snorts/" + snortVersion + "/" + dBfile));

        File destDb = new File(Utils.relocateFile(destinationDirectory + dBfile));
        // On the first install only, an empty destination file is created and chowned to www:www
        // through sudo so it can be restored into; later runs reuse the existing file.
        if (!destDb.exists()) {
            LOGGER.info("Cannot find the ntd db ({}), create a new db for the first time", destDb);
            try {
                destDb.createNewFile();
                LOGGER.info("creation succeed");
                cmd = new String[4];
                cmd[0] = "/usr/bin/sudo";
                cmd[1] = "/bin/chown";
                cmd[2] = "www:www";
                cmd[3] = destDb.getAbsolutePath();
                response = processTaskHelper.executeWithTimeout(cmd, timeout, true);
                if (response.getExitCode() != 0) {
                    LOGGER.error("Unable to change ownership of ntd.db" + response.getExitCode());
                    for (String line : response.getResult()) {
                        LOGGER.error("Failure output: " + line);
                    }
                    throw new NGFWApplicationException(new ApplicationException("VAL.lspFilePermission",
                            new String[] {"ntd.db"}));
                }
            } catch (IOException e) {
                // Only createNewFile throws IOException here; a failed chown is thrown directly as
                // VAL.lspFilePermission.
                LOGGER.error("Error Creating ntd.db for the first time. ");
                throw new NGFWApplicationException(new ApplicationException("VAL.ntdDbCreationFailed", new String[0]));
            }
        }
        LOGGER.info("new ntd db location: " + srcDb);
        // Copies the new rule data into the database behind dbOperations; this is the last step
        // before returning.
        dbOperations.restoreDbFromAnotherDb(srcDb.getAbsolutePath());
        LOGGER.info("restored connection with new db content.");
        return lspTarWorkingPkg;
    }

    /**
     * Reduces the installed Snort 3 path to name-major form. The file name is split on '-', and
     * the second piece is cut at its first dot, so a-1.2.3 gives a-1. Pieces after the second
     * hyphen are ignored, and a name with no hyphen throws VAL.missingBuildNumber.
     */
    public String getInstalledSnort3Version() throws NGFWApplicationException {
        String snortPath = snortRepo.getInstalledSnortVersion(SnortRepository.SnortType.SNORT3);
        String[] snortPieces = new File(snortPath).getName().split("-");
        if(snortPieces.length < 2) {
            LOGGER.error(String.format("Missing Build number: %s", snortPath));
            throw new NGFWApplicationException(new ApplicationException("VAL.missingBuildNumber", new String[0]));        }
        String[] snortPiecesPieces = snortPieces[1].split("\\.");
        return String.format("%s-%s", snortPieces[0], snortPiecesPieces[0]);
    }

    /**
     * Asks install.sh which Snort versions it ships databases for, and returns null when the
     * script exits nonzero.
     */
    public String[] getAllDBVersionInfo(String installScriptName) {
        String[] cmd = new String[2];
        cmd[0] = installScriptName;
        cmd[1] = "--list-snorts";
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, timeout, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Install.sh failed with a exception: "+ response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            return null;
        }
        // Reverse the listed order
        Object[] result = response.getResult().toArray();
        // For example, output lines [h, v1, v2] become [v2, v1, h], and dropping the last leaves
        // [v2, v1], so the line dropped is the first one the script printed.
        ArrayUtils.reverse(result);
        // Drop the last entry after reversing; it is not a snort version
        return Arrays.copyOf(result, result.length-1, String[].class);
    }

    /**
     * Returns the first entry that compares at or below installedVersion via Utils.versionCompare.
     * Because the list arrives reversed, that is the last such entry the script printed. Null or
     * empty input throws VAL.noDatabaseAvailable, and no qualifying entry returns null.
     */
    public String getDBVersionsInfo(String installedVersion, String[] directories) throws NGFWApplicationException {
        if (directories == null || directories.length == 0) {
            throw new NGFWApplicationException(new ApplicationException("VAL.noDatabaseAvailable", new String[0]));
        }
        for (String iterVersion: directories){
            if (Utils.versionCompare(iterVersion, installedVersion) <= 0) {
                return iterVersion;
            }
        }
        return null;
    }
    /**
     * Copies the package into the deploy packages directory under its own name; an IOException is
     * logged and rethrown as VAL.moveToDeployDirFailed.
     */
    @Override
    public void copyPkgToDeployPackagesDirectory(@NotNull File lspPkg) throws NGFWApplicationException {
        try {
            File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));
            LOGGER.info(String.format("copying file %s to %s directory", lspPkg.getName(), deployPackagesDirectoryFile));
            FileUtils.copyFileToDirectory(lspPkg, deployPackagesDirectoryFile);
        } catch (IOException e) {
            LOGGER.error("could not copy lsp package: ", e);
            throw new NGFWApplicationException(new ApplicationException("VAL.moveToDeployDirFailed", new String[0]));
        }
    }


    /**
     * Quietly deletes the whole relocated working directory; extraction recreates it.
     */
    public void cleanupLSPWorkingDir() {
        NGFWFileUtils.deleteQuietly(new File(Util.relocate(lspWorkingDir)));
    }
}
