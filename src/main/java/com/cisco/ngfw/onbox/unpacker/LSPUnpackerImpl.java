/*
 * Installs a rule update package. unpackLSPPackage clears the working directory, then unpacks the
 * package in two tar stages and one external tar run. It then finds
 * ntd_metadata/scripts/install.sh, asks it which database versions it ships and picks one against
 * the installed snort3 build. It runs the installer for that version and copies the resulting
 * database file to the configured destination. For ordinary updates, checkForMissingBasePolicy
 * first reads base policy ids from the incoming database through the inner SourceDbOperations and
 * compares them with the stored intrusion policies.
 */
package com.cisco.ngfw.onbox.unpacker;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeploymentDbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;

@Component
public class LSPUnpackerImpl implements LSPUnpacker {
    private static final Logger LOGGER = LoggerFactory.getLogger(LSPUnpackerImpl.class);
    /**
     * Passed to all three executeWithTimeout calls in this class: the inner tarball extraction,
     * install.sh --list-snorts and the install run.
     */
    private static long timeout = 300000L;
    /**
     * Sent to install.sh as the value of the --api argument.
     */
    private static final String API_VERSION = "1.0.0";
    /**
     * Runs against the incoming package database, not the device's own; the ids it returns are the
     * base policies the package will provide.
     */
    private static final String GET_BASE_POLICY_IDS = "SELECT id FROM split_policies WHERE policy_type='ips_policy'";
    // The path of the snort3 sru packages.
    @Value("${sru.packageDir}")
    String sruPackageDir;

    // where LSP packages are unpacked
    @Value("${lsp.workingDir}")
    String lspWorkingDir;

    @Value("${snort3.signatures.db.file}")
    String dBfile;
    /**
     * Joined to dBfile by plain string concatenation, so the property value must end with its own
     * path separator.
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
    SnortDbOperations snortDbOperations;

    /**
     * Unpacks in three stages and returns the relocated directory that the inner tarball creates.
     * Each failure path logs and throws VAL.lspExtractingFailed; on success the intermediate
     * bundle.tar and the inner tarball are deleted.
     */
    private String extractLSPPackage(File lspTarWorkingPackage) {
        File bundleFile=null;
        File lspTarBall=null;


        bundleFile = new File(Utils.relocateFile(lspWorkingDir)+"/"+ "bundle.tar");
        // cleanupLSPWorkingDir may have removed the working directory, so the directory chain is
        // recreated before tar writes into it.
        bundleFile.getParentFile().mkdirs();
        // first find bundle.tar
        NGFWFileUtils.extractTarArchive(
                lspTarWorkingPackage.getAbsoluteFile(),
                Util.relocate(lspWorkingDir), false,
                bundleFile.getName());

        // bundle.tar exists only if the first extraction found an entry with exactly that name;
        // without it the package is rejected.
        if(bundleFile.exists()) {
            NGFWFileUtils.extractTarArchive(bundleFile,
                    Util.relocate(lspWorkingDir), false, ".*");
            String lspPackageName=lspTarWorkingPackage.getName();
            String[] lspPackageNameSplit=lspPackageName.split("\\.");
            // Drops the last two dot-separated parts of the package name to get the inner tarball
            // name, e.g. lsp.tgz.x.y gives lsp.tgz.
            String[] lspExtractedPackageNameSplit=Arrays.copyOf(lspPackageNameSplit,lspPackageNameSplit.length-2);
            lspPackageName=String.join(".",lspExtractedPackageNameSplit);
            LOGGER.info("obtain final tar ball name: "+lspPackageName);
            lspTarBall = new File(Util.relocate(lspWorkingDir) +"/"+ lspPackageName);
            String finalDir=null;
            if(lspTarBall.exists()) {
                LOGGER.info("unpacking LSP.tgz: "+lspTarBall+" to "+lspWorkingDir);
                // The inner tarball is extracted by the system tar binary under the shared
                // timeout; a nonzero exit code logs every output line and aborts.
                String[] tarCmd = new String[5];
                tarCmd[0] = "/bin/tar";
                tarCmd[1] = "-xvf";
                tarCmd[2] = lspTarBall.getAbsolutePath();
                tarCmd[3] = "-C";
                tarCmd[4] = Utils.relocateFile(lspWorkingDir);
                ProcessResponse response = processTaskHelper.executeWithTimeout(tarCmd, timeout, true);
                if (response.getExitCode() != 0) {
                    LOGGER.error(String.format("Extracting package: %s failed.", lspTarBall.getName()));
                    for (String line : response.getResult()) {
                        LOGGER.error("Failure output: " + line);
                    }
                    throw new ApplicationException("VAL.lspExtractingFailed", bundleFile.getName());
                }
                // The result directory is taken to be the tarball name up to its first dot, e.g.
                // lsp.tgz gives lspWorkingDir/lsp.
                finalDir=lspWorkingDir+"/"+lspTarBall.getName().split("\\.")[0];
                LOGGER.info("Final working dir obtained: "+Util.relocate(finalDir));
                NGFWFileUtils.deleteQuietly(lspTarBall);
                NGFWFileUtils.deleteQuietly(bundleFile);
                return Util.relocate(finalDir);
            } else {
                LOGGER.error("Unable to unzip the bundled rule update package "+bundleFile+". File " +
                        lspTarBall+" missing.");
                throw new ApplicationException("VAL.lspExtractingFailed", bundleFile.getName());
            }
        } else {
            LOGGER.error("Unable to unpack the rule update package "+lspTarWorkingPackage.getName());
            throw new ApplicationException("VAL.lspExtractingFailed", lspTarWorkingPackage.getName());
        }
    }

    /**
     * Runs under the repository write lock. It returns null for a null package and otherwise the
     * same package file it was given, not the extracted directory. Every check and the installer
     * run happen before the destination database is deleted and replaced.
     */
    @WriteLock(timeout = 30000)
    public File unpackLSPPackage (File lspTarWorkingPkg,LSPUpdateType lspUpdateType)
            throws NGFWApplicationException {
        if (null==lspTarWorkingPkg) return null;

        // Clearing first keeps leftovers from an earlier run out of the extractions and out of the
        // existence checks that follow.
        cleanupLSPWorkingDir();
        String extractedDir = extractLSPPackage(lspTarWorkingPkg);

        String installScriptName=extractedDir+"/ntd_metadata/scripts/install.sh";
        if (!Files.exists(Paths.get(installScriptName))) {
            LOGGER.error("Not able to find a install script.");
            throw new NGFWApplicationException(new ApplicationException("VAL.lspInstallScriptMissing"));
        }

        // A null result means no listed version passed the comparison in getDBVersionsInfo; a
        // failed listing surfaces instead as VAL.noDatabaseAvailable.
        String snortVersion=getDBVersionsInfo(getInstalledSnort3Version(),getAllDBVersionInfo(installScriptName));
        LOGGER.info("obtaining installed SnortVersion: "+snortVersion);
        if (null == snortVersion) {
            LOGGER.error("Not able to find a suitable NTD DB version based on the available Snort Version");
            throw new NGFWApplicationException(new ApplicationException("VAL.snort3LspTarDdVersionUnknown"));
        }

        // Builds the command install.sh --api 1.0.0 --snort followed by the chosen version.
        String[] cmd = new String[5];

        cmd[0]=installScriptName;
        cmd[1]="--api";
        cmd[2]=API_VERSION;
        cmd[3]="--snort";
        cmd[4]=snortVersion;

        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, timeout, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Install.sh failed with a exception: "+response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }

            throw new NGFWApplicationException(new ApplicationException("VAL.lspInstallerFailed"));
        }


        // copy srcDB to outputDB
        File srcDb = new File(extractedDir+"/ntd_metadata/data/snorts/"+snortVersion+"/"+dBfile);

        // The base policy check is skipped for version toggle, fresh install and HA updates; other
        // update types must not drop a base policy that custom policies still extend.
        if (!(lspUpdateType == LSPUpdateType.VERSION_TOGGLE || lspUpdateType == LSPUpdateType.FRESH_INSTALL
            || lspUpdateType == LSPUpdateType.HA_LSP_UPDATE)) {
            checkForMissingBasePolicy(srcDb);
        }

        File destDb = new File(Utils.relocateFile(destinationDirectory+dBfile));

        // The old file is removed before the copy, so if copyDir then fails nothing is left at the
        // destination.
        NGFWFileUtils.deleteQuietly(destDb);

        copyDir(srcDb,destDb);

        LOGGER.info("Successfully unpacked lsp package at ntd db location: "+srcDb);

        return lspTarWorkingPkg;
    }

    /**
     * Builds the version key from the last path component of the installed snort3 path: the text
     * before the first '-' plus the next piece up to its first dot. For example, abc-12.34 gives
     * abc-12. A name without a second piece, such as abc or abc-, throws VAL.missingBuildNumber.
     */
    public String getInstalledSnort3Version() throws NGFWApplicationException {
        String snortPath=snortRepo.getInstalledSnortVersion(SnortRepository.SnortType.SNORT3);
        String[] snortPieces=new File(snortPath).getName().split("-");
        if (snortPieces.length < 2) {
            LOGGER.error(String.format("Missing Build number: %s",snortPath));
            throw new NGFWApplicationException(new ApplicationException("VAL.missingBuildNumber"));
        }
        String[] buildPieces=snortPieces[1].split("\\.");
        return String.format("%s-%s",snortPieces[0],buildPieces[0]);
    }

    /**
     * Runs install.sh --list-snorts and returns its output lines in reverse order, leaving out the
     * first line. For example, the output header, v1, v2 gives [v2, v1]. A nonzero exit logs the
     * output and returns null.
     */
    public String[] getAllDBVersionInfo(String installScriptName) {

        String[] cmd = new String[2];

        cmd[0]=installScriptName;
        cmd[1]="--list-snorts";

        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, timeout, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Install.sh failed with a exception: "+response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            return null;
        }

        Object[] result = response.getResult().toArray();
        ArrayUtils.reverse(result);
        return Arrays.copyOf(result, result.length-1, String[].class);
    }

    /**
     * Returns the first entry, in array order, for which Utils.versionCompare(entry,
     * installedVersion) is zero or negative. If no entry qualifies it returns null; a null or
     * empty array throws VAL.noDatabaseAvailable.
     */
    public String getDBVersionsInfo(String installedVersion, String[] directories) throws NGFWApplicationException {
        if (directories == null || directories.length == 0) {
            throw
                    new NGFWApplicationException(
                            new ApplicationException("VAL.noDatabaseAvailable"));
        }
        String iterVersion = null;
        for (int i = 0; i < directories.length; i++) {
            iterVersion = directories[i];
            Integer result = Utils.versionCompare(iterVersion, installedVersion);
            if (result <= 0)
                return iterVersion;
        }
        return null;
    }
    /**
     * Copies the package into the deploy packages directory under its own file name, leaving the
     * source in place; an IOException is logged and rethrown as VAL.moveToDeployDirFailed.
     */
    public void copyPkgToDeployPackagesDirectory(@NotNull File lspPkg) throws NGFWApplicationException {
        try {
            File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));
            LOGGER.info(String.format("copying file %s to %s directory", lspPkg.getName(),
                    deployPackagesDirectoryFile));
            FileUtils.copyFileToDirectory(lspPkg, deployPackagesDirectoryFile);
        } catch (IOException e) {
            LOGGER.error("could not copy lsp package: ", e);
            throw new NGFWApplicationException(new ApplicationException("VAL.moveToDeployDirFailed"));
        }
    }

    /**
     * Quietly removes the whole working directory; extractLSPPackage recreates it with mkdirs
     * before unpacking.
     */
    public void cleanupLSPWorkingDir() {
        NGFWFileUtils.deleteQuietly(new File(Util.relocate(lspWorkingDir)));
    }

    /**
     * Copies src to dst with NGFWFileUtils.copyFile; an IOException is logged and rethrown as
     * VAL.ntdDbCreationFailed.
     */
    public void copyDir(File src, File dst) throws NGFWApplicationException {
        try {
            NGFWFileUtils.copyFile (src, dst);
        } catch (IOException e) {
            LOGGER.error("Error Creating ntd.db for the first time. ", e);
            throw new NGFWApplicationException(new ApplicationException("VAL.ntdDbCreationFailed"));
        }
    }

    /**
     * Stops the update when a stored system-defined policy is missing from the incoming database
     * but still has custom policies based on it. Missing system-defined policies with no custom
     * policies are deleted from the repository instead.
     */
    public void checkForMissingBasePolicy(File srcDb) throws NGFWApplicationException {
        Set<String> incomingPolicyIds = new HashSet<>();
        SourceDbOperations sourceOps = new SourceDbOperations(srcDb);
        // Queries through SourceDbOperations, whose template reads srcDb rather than the device
        // database.
        sourceOps.getTemplate().query(GET_BASE_POLICY_IDS, (RowCallbackHandler) result -> {
            incomingPolicyIds.add(result.getString("id"));
        });
        Collection<IntrusionPolicy> allPolicies =
                configurationEntityRepository.getAll(IntrusionPolicy.class, RepositoryParam.internal()).getEntities();
        // Two passes are needed because every system-defined uuid must already be a key before
        // custom policies are added to their base policy's set.
        Map<String, Set<String>> basePolicyToCustomPolicyIds = new HashMap<>();
        allPolicies.forEach(policy -> {
            if (policy.getIsSystemDefined()) {
                basePolicyToCustomPolicyIds.put(policy.getUuid(), new HashSet<>());
            }
        });
        allPolicies.forEach(policy -> {
            if (!policy.getIsSystemDefined()) {
                basePolicyToCustomPolicyIds.get(policy.getBasePolicy().getUuid()).add(policy.getUuid());
            }
        });
        // After the ids the package supplies are removed, the map holds only base policies that
        // will disappear. Example: stored A and B, custom C based on B, incoming lists A; then
        // {B:{C}} remains and B's name is reported through VAL.basePolicyNotFound. If incoming
        // lists only B, {A:{}} remains and A is deleted.
        incomingPolicyIds.forEach(id -> basePolicyToCustomPolicyIds.remove(id));
        for (Map.Entry<String, Set<String>> entry : basePolicyToCustomPolicyIds.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                LOGGER.error(String.format("Can not proceed with lsp update. There are custom policies that use this " +
                        "base policy which is missing from incoming LSP Package. Missing base policy uuid => %s",
                        entry.getKey()));
                List<IntrusionPolicy> policyNotFound = allPolicies.stream()
                        .filter(
                                intrusionPolicy -> StringUtils.equals(intrusionPolicy.getUuid(), entry.getKey()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(policyNotFound)) {
                    IntrusionPolicy missingPolicy = policyNotFound.iterator().next();
                    LOGGER.error(String.format("Missing base policy name => %s", missingPolicy.getName()));
                    throw new NGFWApplicationException(
                            new ValidationException("VAL.basePolicyNotFound", missingPolicy.getName()));
                } else {
                    throw new ApplicationException("GENERAL.unknownError");
                }
            }
            // Reached only for a base policy with an empty set, since a non-empty set has already
            // thrown above.
            configurationEntityRepository.delete(IntrusionPolicy.class, entry.getKey(), RepositoryParam.internal());
        }
    }

    /**
     * Lets BaseDbOperations run against an arbitrary database file by returning a
     * DeploymentDbDataSource whose file location is overridden with srcDb's path.
     */
    class SourceDbOperations extends BaseDbOperations {
        File srcDb;

        public SourceDbOperations(File srcDb) {
            this.srcDb = srcDb;
        }

        @Override
        protected DbDataSource getDbDataSource() {
            // A new data source wrapping the same file is built on each call.
            return new SourceDbDataSource(srcDb);
        }

        class SourceDbDataSource extends DeploymentDbDataSource {
            File sourceDb;

            public SourceDbDataSource(File srcDb) {
                this.sourceDb = srcDb;
            }

            @Override
            public String getDbFileLocation() {
                return sourceDb.getPath();
            }
        }
    }
}
