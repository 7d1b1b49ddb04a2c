/*
 * Gathers the AnyConnect package files and client profiles referenced by deploying entities and,
 * once CLI generation is done, turns them into file deployment and directory purge entries on the
 * DeltaCliRuntime. inspectDeployingAndDeployedEntityPair runs once per entity and fills maps and a
 * list kept in the runtime's cache under the string keys below. postCliGenAction later reads those
 * same cache entries, so it only sees what the visits recorded before it. A group policy with no
 * client profiles but a known outside FQDN gets a profile generated from a classpath XML template
 * with the FQDN filled in. Deletions are skipped, so nothing is collected for them.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AnyConnectFileDeploymentHandler implements ConfigEntityCliVisitor {

    private static Logger logger = LoggerFactory.getLogger(AnyConnectFileDeploymentHandler.class);

    /**
     * Used only for getOutsideFqdn, both to decide whether a group policy needs a generated
     * profile and to fill the template.
     */
    private RaVpnGroupPolicyCliGen raVpnGroupPolicyCliGen = new RaVpnGroupPolicyCliGen();

    /**
     * Cache key for a uuid-to-package-file map; both AnyConnectPackages and RaVpn visits write
     * into it, so a file referenced by both is deployed once.
     */
    public static final String ANY_CONN_REFED_PKG_FILES_DEPLOYING = "anyConnRefedPkgFilesDeploying";

    public static final String ANY_CONN_REFED_CLIENT_PROFS_DEPLOYING = "anyConnRefedClientProfsDeploying";

    /**
     * Cache key for a uuid-to-client-profile map filled from deploying group policies.
     */
    public static final String GROUP_POLICY_REFED_CLIENT_PROFS_DEPLOYING = "groupPolicyRefedClientProfsDeploying";

    /**
     * Cache key for the list of group policies that get a generated default client profile.
     */
    public static final String GROUP_POLICY_WITH_DEFAULT_PROF_DEPLOYING = "groupPolicyWithDefaultProfDeploying";

    /**
     * Target root for copied files; the two subdirectories below keep packages and profiles apart
     * so each gets its own purge entry.
     */
    public static final String LINA_ROOT_DIR = "/mnt/disk0";
    // Store any connect packages inside anyconnpkgs directory
    public static final String ANY_CONN_PKGS = "anyconnpkgs";
    // Store client profiles inside anyconncprofs directory
    public static final String ANY_CONN_CPROFS = "anyconncprofs";

    /**
     * Injected from the DiskFileObject.location property; uploaded files are read from here and
     * the generated default profile is written here.
     */
    @Value("${DiskFileObject.location}")
    public String diskFileRootDir;

    public AnyConnectFileDeploymentHandler() {
        super();
    }

    /**
     * Appends defaultExt only when the name lacks it, e.g. name corp with .xml gives corp.xml
     * while corp.xml stays as is; the check is case-sensitive, so corp.XML becomes corp.XML.xml. A
     * null or empty extension leaves the name unchanged.
     */
    public static String getCopyToFileName(DiskFileObject diskFile, String defaultExt) {
        String name = diskFile.getName();
        if (StringUtils.isEmpty(defaultExt) == false) {
            if (!name.endsWith(defaultExt)) {
                name = name + defaultExt;
            }
        }
        return name;
    }

    /**
     * For a profile named corp this gives /mnt/disk0/anyconncprofs/corp.xml.
     */
    public static String getCopyToLinaFilePath(AnyConnectClientProfile anyConnectClientProfile) {
        String fileName = getCopyToFileName(anyConnectClientProfile, ".xml");
        return LINA_ROOT_DIR + "/" + ANY_CONN_CPROFS + "/" + fileName;
    }

    /**
     * For a package named client this gives /mnt/disk0/anyconnpkgs/client.pkg.
     */
    public static String getCopyToLinaFilePath(AnyConnectPackageFile packageFile) {
        String fileName = getCopyToFileName(packageFile, ".pkg");
        return LINA_ROOT_DIR + "/" + ANY_CONN_PKGS + "/" + fileName;
    }

    public static String getDefaultClientProfileFileObjectName() {
        return "defaultClientProfile";
    }

    public static String getDefaultClientProfileFileName() {
        return getDefaultClientProfileFileObjectName() + ".xml";
    }

    /**
     * The group policy argument is not used, so every call yields
     * diskFileRootDir/defaultClientProfile.xml and each policy's generated profile is written to
     * that one file.
     */
    public String getDefaultClientProfileSourcePath(RaVpnGroupPolicy groupPolicy) {
        return diskFileRootDir + "/" + getDefaultClientProfileFileName();
    }

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        // Only these three types reach the dispatch in inspectDeployingAndDeployedEntityPair.
        return Arrays.asList(AnyConnectPackages.class, RaVpnGroupPolicy.class, RaVpn.class);
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
            ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {

        // We do not need to do anything for delete
        if (deployingAction == ActionType.DEL) {
            return;
        }

        // Falls back to the deployed entity when there is no deploying one; if both are null no
        // branch below matches and nothing happens.
        ConfigEntity deployingOrDeployed = deployingEntity != null ? deployingEntity : deployedEntity;

        if (deployingOrDeployed instanceof AnyConnectPackages) {
            AnyConnectPackages deployingPackages = (AnyConnectPackages) deployingOrDeployed;
            visitDeployingPackages(deployingPackages, deltaCliRuntime);
        } else if (deployingOrDeployed instanceof RaVpnGroupPolicy) {
            RaVpnGroupPolicy deployingProfile = (RaVpnGroupPolicy) deployingOrDeployed;
            visitDeployingProfile(deployingProfile, deltaCliRuntime);
        } else if (deployingOrDeployed instanceof RaVpn) {
            RaVpn raVpn = (RaVpn) deployingOrDeployed;
            visitDeployingPackageFiles(raVpn, deltaCliRuntime);
        }
    }

    /**
     * Resolves each referenced package file to its full entity and keys it by uuid, so repeats
     * collapse to one entry; the map is created on first use by getOrPutCachedData.
     */
    private void visitDeployingPackageFiles(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime) {
        if (raVpn == null)
            return;
        SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = raVpn.getAnyconnectPackageFiles();
        if (anyConnectPackageFiles != null && anyConnectPackageFiles.size() > 0) {
            Map<String, AnyConnectPackageFile> packageFiles = (Map<String, AnyConnectPackageFile>) deltaCliRuntime
                    .getOrPutCachedData(ANY_CONN_REFED_PKG_FILES_DEPLOYING, new HashMap<String, AnyConnectPackageFile>());
            for (AnyConnectPackageFile p : anyConnectPackageFiles) {
                p = deltaCliRuntime.resolveReferencedEntity(p, true);
                packageFiles.put(p.getUuid(), p);
            }
        }
    }

    /**
     * Puts the policy on the default-profile list when it has no client profiles and an outside
     * FQDN is known; otherwise resolves each listed profile into the shared uuid map. A policy
     * with no profiles and no FQDN adds nothing. Both cache entries are created before the null
     * check, so they exist even when the policy does not resolve.
     */
    private void visitDeployingProfile(RaVpnGroupPolicy deployingGroupPolicy, DeltaCliRuntime deltaCliRuntime) {
        Map<String, AnyConnectClientProfile> clientProfiles = (Map<String, AnyConnectClientProfile>) deltaCliRuntime
                .getOrPutCachedData(GROUP_POLICY_REFED_CLIENT_PROFS_DEPLOYING,
                        new HashMap<String, AnyConnectClientProfile>());
        List<RaVpnGroupPolicy> groupPolicies = (List<RaVpnGroupPolicy>) deltaCliRuntime
                .getOrPutCachedData(GROUP_POLICY_WITH_DEFAULT_PROF_DEPLOYING, new ArrayList<RaVpnGroupPolicy>());
        RaVpnGroupPolicy policy = deltaCliRuntime.resolveReferencedEntity(deployingGroupPolicy, true);
        if (policy == null)
            return;
        String fqdn = raVpnGroupPolicyCliGen.getOutsideFqdn(deltaCliRuntime);
        // The list keeps the unresolved deployingGroupPolicy rather than the resolved policy;
        // later steps use only how many entries it has, since the output path and template ignore
        // the policy itself.
        if ((policy.getClientProfiles() == null || policy.getClientProfiles().isEmpty()) && !StringUtils.isEmpty(fqdn)) {
            // Create a new implicit profile for this deployment
            groupPolicies.add(deployingGroupPolicy);
        } else if (policy.getClientProfiles() != null) {
            for (AnyConnectClientProfile cProf : policy.getClientProfiles()) {
                cProf = deltaCliRuntime.resolveReferencedEntity(cProf, true);
                clientProfiles.put(cProf.getUuid(), cProf);
            }
        }
    }

    /**
     * Same collection as for RaVpn, fed from the AnyConnectPackages entity; an empty package set
     * returns after the map has been created.
     */
    private void visitDeployingPackages(AnyConnectPackages deployingPackages, DeltaCliRuntime deltaCliRuntime) {
        Map<String, AnyConnectPackageFile> packageFiles = (Map<String, AnyConnectPackageFile>) deltaCliRuntime
                .getOrPutCachedData(ANY_CONN_REFED_PKG_FILES_DEPLOYING, new HashMap<String, AnyConnectPackageFile>());
        if (deployingPackages.getPackageFiles() == null || deployingPackages.getPackageFiles().isEmpty()) {
            return;
        }
        for (AnyConnectPackageFile p : deployingPackages.getPackageFiles()) {
            p = deltaCliRuntime.resolveReferencedEntity(p, true);
            packageFiles.put(p.getUuid(), p);
        }
    }

    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        // Default profiles run first because their count tells processRefedClientProfiles whether
        // any profile file deploys; packages are handled independently.
        int defaultProfsCount = processDefaultClientProf(deltaCliRuntime);
        processRefedClientProfiles(deltaCliRuntime, defaultProfsCount);
        processRefedPackageFiles(deltaCliRuntime);
    }

    private void processRefedClientProfiles(DeltaCliRuntime deltaCliRuntime, int defaultProfsCount) {
        Map<String, AnyConnectClientProfile> clientProfiles = (Map<String, AnyConnectClientProfile>) deltaCliRuntime
                .getOrPutCachedData(GROUP_POLICY_REFED_CLIENT_PROFS_DEPLOYING,
                        new HashMap<String, AnyConnectClientProfile>());
        // Starting at the generated-profile count means one generated default profile with no
        // referenced profiles still gives fileCount 1 and a purge entry.
        int fileCount = defaultProfsCount;
        for (AnyConnectClientProfile p : clientProfiles.values()) {
            ++fileCount;
            // The source uses the stored disk file name while the target uses the object name plus
            // .xml, so the two names can differ.
            String srcFile = diskFileRootDir + "/" + p.getDiskFileName();
            String linaFilePath = getCopyToLinaFilePath(p);
            String md5Checksum = p.getMd5Checksum();
            LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(p.getName(), srcFile, linaFilePath,
                    md5Checksum);
            deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
        }
        // Create a directory purge entry for the client profiles
        String cprofsDisk0Path = LINA_ROOT_DIR + "/" + ANY_CONN_CPROFS;
        File dir = new File(cprofsDisk0Path);
        // A purge entry is added when a file deploys or the directory already exists; File.exists
        // checks the filesystem of the JVM running this code.
        if (fileCount > 0 || dir.exists()) {
            LinaDirPurgeTableEntry purgeEntry = new LinaDirPurgeTableEntry(cprofsDisk0Path, 0);
            deltaCliRuntime.getLinaDirPurgeTableEntries().add(purgeEntry);
        }
    }

    private void processRefedPackageFiles(DeltaCliRuntime deltaCliRuntime) {
        Map<String, AnyConnectPackageFile> packageFiles = (Map<String, AnyConnectPackageFile>) deltaCliRuntime
                .getOrPutCachedData(ANY_CONN_REFED_PKG_FILES_DEPLOYING, new HashMap<String, AnyConnectPackageFile>());
        // Unlike profiles, nothing is counted up front, so with no package files the purge entry
        // depends only on the directory existing.
        int fileCount = 0;
        for (AnyConnectPackageFile p : packageFiles.values()) {
            ++fileCount;
            String srcFile = diskFileRootDir + "/" + p.getDiskFileName();
            String linaFilePath = getCopyToLinaFilePath(p);
            String md5Checksum = p.getMd5Checksum();
            LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(p.getName(), srcFile, linaFilePath,
                    md5Checksum);
            deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
        }
        // Create a directory purge entry for the package files
        String pkgsDisk0Path = LINA_ROOT_DIR + "/" + ANY_CONN_PKGS;
        File dir = new File(pkgsDisk0Path);
        if (fileCount > 0 || dir.exists()) {
            LinaDirPurgeTableEntry purgeEntry = new LinaDirPurgeTableEntry(pkgsDisk0Path, 0);
            deltaCliRuntime.getLinaDirPurgeTableEntries().add(purgeEntry);
        }
    }

    private int processDefaultClientProf(DeltaCliRuntime deltaCliRuntime) {
        // The template is read once for all policies, even when the list is empty.
        String[] tmplLines = loadProfileTemplateFile();
        List<RaVpnGroupPolicy> groupPolicies = (List<RaVpnGroupPolicy>) deltaCliRuntime
                .getOrPutCachedData(GROUP_POLICY_WITH_DEFAULT_PROF_DEPLOYING, new ArrayList<RaVpnGroupPolicy>());
        int count = 0;
        // Each policy regenerates the same source file and adds an entry with the same name and
        // target path, and the returned count equals the list size, e.g. two policies give 2.
        for (RaVpnGroupPolicy groupPolicy : groupPolicies) {
            ++count;
            String srcFilePath = getDefaultClientProfileSourcePath(groupPolicy);
            generateDefaultClientProfile(tmplLines, groupPolicy, srcFilePath, deltaCliRuntime);
            // Create a deployment entry for the default client profile
            File f = new File(srcFilePath);
            // The checksum is taken after writing, so it matches the generated content.
            String md5Checksum = NGFWFileUtils.getMd5Checksum(f);
            String name = getDefaultClientProfileFileObjectName();
            String linaFilePath = LINA_ROOT_DIR + "/" + ANY_CONN_CPROFS + "/" + f.getName();
            LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(name, srcFilePath, linaFilePath,
                    md5Checksum);
            deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
        }
        return count;
    }

    private String[] loadProfileTemplateFile() {
        // Resolves on the classpath to the package path with slashes, e.g.
        // com/cisco/ngfw/onbox/cli/deltagen/commands/vpn/ra/DefaultClientProfile.xml.
        String path = this.getClass().getPackage().getName().replace('.', '/') + "/DefaultClientProfile.xml";
        BufferedReader br = null;
        List<String> lines = new ArrayList<>();
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            // A missing resource is not treated as an error: the method returns an empty array.
            if (inputStream != null) {
                // InputStreamReader without a charset decodes with the platform default.
                br = new BufferedReader(new InputStreamReader(inputStream));
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            logger.error("Error reading resource " + path, e);
            // Read errors are logged and then abort generation as an IllegalStateException.
            throw new IllegalStateException(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                logger.error("Error closing resource " + path, e);
            }
        }
        return lines.toArray(new String[lines.size()]);
    }

    private void generateDefaultClientProfile(String[] tmplLines, RaVpnGroupPolicy groupPolicy, String filePath,
            DeltaCliRuntime deltaCliRuntime) {
        String outsideFQDN = raVpnGroupPolicyCliGen.getOutsideFqdn(deltaCliRuntime);
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // Parent directories are created so the write does not fail when the disk file root does
        // not exist yet.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            for (String line : tmplLines) {
                // Every ${FQDN} placeholder in the line is replaced with the outside FQDN.
                line = line.replaceAll("\\$\\{FQDN\\}", outsideFQDN);
                pw.println(line);
            }
        } catch (FileNotFoundException e) {
            logger.error("Error writing to file: " + filePath, e);
            throw new IllegalStateException(e);
        } finally {
            // Closing the PrintWriter also flushes the lines and closes the wrapped
            // FileOutputStream.
            if (pw != null) {
                pw.close();
            }
        }
    }

}
