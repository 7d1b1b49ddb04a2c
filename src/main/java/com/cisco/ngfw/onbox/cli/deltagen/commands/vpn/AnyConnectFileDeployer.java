/*
 * Collects the AnyConnect files that must be copied to the device during delta CLI generation, and
 * writes generated default client profiles. During visiting, each created or edited
 * AnyConnectProfile resolves its group policy's client profiles into a UUID-keyed map, or is
 * queued for a generated default profile. Each AnyConnectPackages adds its package files to a
 * second UUID-keyed map. These collections live in the DeltaCliRuntime cache under string keys, so
 * all visits must run before postCliGenAction on the same runtime. postCliGenAction writes the
 * default profiles from a classpath template, turns every collected file into a file deployment
 * entry, and adds purge entries for the profile and package directories.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Visitor to collect all AnyConnect client profiles and package files to be deployed
 */
@Component
public class AnyConnectFileDeployer implements ConfigEntityCliVisitor {

   private static Logger logger = LoggerFactory.getLogger(AnyConnectFileDeployer.class);

   /**
    * Cache keys. The two "Refed" keys map entity UUID to client profile or package file, and the
    * default-profile key holds a list of connection profiles.
    */
   public static final String ANY_CONN_REFED_PKG_FILES_DEPLOYING = "anyConnRefedPkgFilesDeploying";
   public static final String ANY_CONN_REFED_CLIENT_PROFS_DEPLOYING =
                                                                      "anyConnRefedClientProfsDeploying";
   public static final String ANY_CONN_WITH_DEFAULT_PROF_DEPLOYING = "anyConnWithDefaultProfDeploying";
   /**
    * The local mount of the device's disk0. Client profiles go in anyconncprofs and packages in
    * anyconnpkgs, matching the "disk0:/anyconncprofs/" path that the CLI generator references.
    */
   public static final String LINA_ROOT_DIR = "/mnt/disk0";
   public static final String ANY_CONN_PKGS = "anyconnpkgs";
   public static final String ANY_CONN_CPROFS = "anyconncprofs";

   /**
    * Source directory for uploaded disk files and for generated default profiles, injected from
    * the DiskFileObject.location property.
    */
   @Value("${DiskFileObject.location}")
   public String diskFileRootDir;

   /**
    * Appends the extension unless it is null or empty, or the name already ends with it. "pkg1"
    * with ".pkg" gives "pkg1.pkg", and "a.pkg" stays as it is. The check is case-sensitive, so
    * "A.PKG" becomes "A.PKG.pkg".
    */
   public static String getCopyToFileName(DiskFileObject diskFile, String defaultExt) {
      String name = diskFile.getName();
      if (!StringUtils.isEmpty(defaultExt) && !name.endsWith(defaultExt)) {
         name += defaultExt;
      }
      return name;
   }

   /**
    * For example, a profile named corp copies to "/mnt/disk0/anyconncprofs/corp.xml".
    */
   public static String getCopyToLinaFilePath(AnyConnectClientProfile anyConnectClientProfile) {

      String fileName = AnyConnectFileDeployer.getCopyToFileName(anyConnectClientProfile, ".xml");

      return LINA_ROOT_DIR + "/" + ANY_CONN_CPROFS + "/" + fileName;
   }

   public static String getCopyToLinaFilePath(AnyConnectPackageFile packageFile) {

      String fileName = AnyConnectFileDeployer.getCopyToFileName(packageFile, ".pkg");

      return LINA_ROOT_DIR + "/" + ANY_CONN_PKGS + "/" + fileName;
   }

   /**
    * The entry name is built from the connection profile's name, while the file name below uses
    * its UUID. Each connection profile therefore gets its own "<uuid>-default.xml".
    */
   public static String getDefaultClientProfileFileObjectName(AnyConnectProfile connProfile) {
      return connProfile.getName() + "-defClientProf";
   }

   public static String getDefaultClientProfileFileName(AnyConnectProfile connProfile) {
      return connProfile.getUuid() + "-default" + ".xml";
   }

   public String getDefaultClientProfileSourcePath(AnyConnectProfile connProfile) {
      return diskFileRootDir + "/" + getDefaultClientProfileFileName(connProfile);
   }

   /**
    * Only these two entity types are passed to this visitor.
    */
   @Override
   public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
      return Arrays.asList(AnyConnectProfile.class,
                           AnyConnectPackages.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                                     ConfigEntity deployedEntity,
                                                     ActionType deployingAction,
                                                     DeltaCliRuntime deltaCliRuntime) {

      // we only care about deploying entities
      if (deployingAction == ActionType.DEL) {
         return;
      }

      // For create and edit the deploying entity is used, falling back to the deployed one when
      // deploying is null.
      ConfigEntity deployingOrDeployed = deployingEntity != null ? deployingEntity : deployedEntity;
      if (deployingOrDeployed instanceof AnyConnectProfile) {

         AnyConnectProfile deployingProfile = (AnyConnectProfile) deployingOrDeployed;

         visitDeployingProfile(deployingProfile, deltaCliRuntime);

      } else if (deployingOrDeployed instanceof AnyConnectPackages) {
         AnyConnectPackages deployingPackages = (AnyConnectPackages) deployingOrDeployed;

         visitDeployingPackages(deployingPackages, deltaCliRuntime);
      }
   }

   @SuppressWarnings("unchecked")
   private void visitDeployingProfile(AnyConnectProfile deployingProfile,
                                      DeltaCliRuntime deltaCliRuntime) {
      // A fresh empty collection is stored only when the key is absent. The first visit creates
      // the shared collections, and later visits and postCliGenAction add to or read the same
      // instances.
      Map<String, AnyConnectClientProfile> clientProfiles =
               (Map<String, AnyConnectClientProfile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_REFED_CLIENT_PROFS_DEPLOYING, new HashMap<>());
      List<AnyConnectProfile> connProfiles =
               (List<AnyConnectProfile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_WITH_DEFAULT_PROF_DEPLOYING, new ArrayList<>());

      // The profile's group policy reference is resolved to the full entity here; a null result is
      // handled just below.
      AnyConnectGroupPolicy policy =
               deltaCliRuntime.resolveReferencedEntity(deployingProfile.getGroupPolicy(), true);

      if (policy == null) {
         // group policy could not be resolved, nothing to collect
         return;
      }

      String fqdn = deployingProfile.getOutsideFqdn();
      // && binds tighter than ||. This branch runs when the policy has at least one client
      // profile, or when the FQDN is empty. A default profile is queued only when the policy lists
      // no client profiles and an outside FQDN is set. With no profiles and an empty FQDN nothing
      // is collected.
      if (policy.getClientProfiles() != null && !policy.getClientProfiles().isEmpty()
               || StringUtils.isEmpty(fqdn)) {
         if (policy.getClientProfiles() != null) {
            for (AnyConnectClientProfile cProf : policy.getClientProfiles()) {
               cProf = deltaCliRuntime.resolveReferencedEntity(cProf, true);
               // Keying by UUID means a client profile referenced by several connection profiles
               // is deployed only once.
               clientProfiles.put(cProf.getUuid(), cProf);
            }
         }
      } else {
         // no client profile and an outside FQDN given: a default client profile is generated
         connProfiles.add(deployingProfile);
      }
   }

   @SuppressWarnings("unchecked")
   private void
            visitDeployingPackages(AnyConnectPackages deployingPackages,
                                   DeltaCliRuntime deltaCliRuntime) {

      // The map is fetched before the empty check, so the cache entry exists even when no package
      // files are collected.
      Map<String, AnyConnectPackageFile> packageFiles =
               (Map<String, AnyConnectPackageFile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_REFED_PKG_FILES_DEPLOYING, new HashMap<>());
      if (deployingPackages.getPackageFiles() == null || deployingPackages.getPackageFiles()
               .isEmpty()) {
         return;
      }

      for (AnyConnectPackageFile p : deployingPackages.getPackageFiles()) {
         p = deltaCliRuntime.resolveReferencedEntity(p, true);
         // As with client profiles, keying by UUID collapses duplicates shared across package
         // lists.
         packageFiles.put(p.getUuid(), p);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {

      // Default profiles are processed first, and their count is passed on. The anyconncprofs
      // purge entry is then added even when only default profiles are being deployed.
      int defaultProfsCount = processDefaultClientProf(deltaCliRuntime);
      processRefedClientProfiles(deltaCliRuntime, defaultProfsCount);
      processRefedPackageFiles(deltaCliRuntime);
   }

   @SuppressWarnings("unchecked")
   private void processRefedClientProfiles(DeltaCliRuntime deltaCliRuntime,
                                           int defaultProfsCount) {

      Map<String, AnyConnectClientProfile> clientProfiles =
               (Map<String, AnyConnectClientProfile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_REFED_CLIENT_PROFS_DEPLOYING, new HashMap<>());
      // Starts from the number of default profiles, so fileCount covers every file headed for
      // anyconncprofs.
      int fileCount = defaultProfsCount;
      for (AnyConnectClientProfile p : clientProfiles.values()) {
         fileCount++;
         String srcFile = diskFileRootDir + "/" + p.getDiskFileName();
         String linaFilePath = getCopyToLinaFilePath(p);
         String md5Checksum = p.getMd5Checksum();
         LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(p.getName(),
                                                                               srcFile,
                                                                               linaFilePath,
                                                                               md5Checksum);
         deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
      }

      String cprofsDisk0Path = LINA_ROOT_DIR + "/" + AnyConnectFileDeployer.ANY_CONN_CPROFS;
      File dir = new File(cprofsDisk0Path);
      // A purge entry is added when any file is deployed here, or when the directory already
      // exists locally. With neither, no purge entry is added.
      if (fileCount > 0 || dir.exists()) {
         LinaDirPurgeTableEntry purgeEntry = new LinaDirPurgeTableEntry(cprofsDisk0Path, 0);
         deltaCliRuntime.getLinaDirPurgeTableEntries().add(purgeEntry);
      }
   }

   @SuppressWarnings("unchecked")
   private void processRefedPackageFiles(DeltaCliRuntime deltaCliRuntime) {

      Map<String, AnyConnectPackageFile> packageFiles =
               (Map<String, AnyConnectPackageFile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_REFED_PKG_FILES_DEPLOYING, new HashMap<>());
      // Package counting starts at zero, because no generated files go to anyconnpkgs.
      int fileCount = 0;
      for (AnyConnectPackageFile p : packageFiles.values()) {
         fileCount++;
         String srcFile = diskFileRootDir + "/" + p.getDiskFileName();
         String linaFilePath = getCopyToLinaFilePath(p);
         String md5Checksum = p.getMd5Checksum();
         LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(p.getName(),
                                                                               srcFile,
                                                                               linaFilePath,
                                                                               md5Checksum);
         deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
      }

      String pkgsDisk0Path = LINA_ROOT_DIR + "/" + AnyConnectFileDeployer.ANY_CONN_PKGS;
      File dir = new File(pkgsDisk0Path);
      if (fileCount > 0 || dir.exists()) {
         LinaDirPurgeTableEntry purgeEntry = new LinaDirPurgeTableEntry(pkgsDisk0Path, 0);
         deltaCliRuntime.getLinaDirPurgeTableEntries().add(purgeEntry);
      }
   }

   @SuppressWarnings("unchecked")
   private int processDefaultClientProf(DeltaCliRuntime deltaCliRuntime) {
      // The template is read on every call, even when no connection profile needs a default
      // profile.
      String[] tmplLines = loadProfileTemplateFile();

      List<AnyConnectProfile> connProfiles =
               (List<AnyConnectProfile>) deltaCliRuntime.getOrPutCachedData(ANY_CONN_WITH_DEFAULT_PROF_DEPLOYING, new ArrayList<>());

      int count = 0;
      for (AnyConnectProfile connProfile : connProfiles) {
         count++;
         String srcFilePath = getDefaultClientProfileSourcePath(connProfile);
         // The file is written first, because the checksum below is computed from the generated
         // file's contents.
         generateDefaultClientProfile(tmplLines, connProfile, srcFilePath);

         // delta deployment md5 checksum
         File file = new File(srcFilePath);
         String md5Checksum = NGFWFileUtils.getMd5Checksum(file);

         String name = getDefaultClientProfileFileObjectName(connProfile);
         // The device path reuses the generated file's name ("<uuid>-default.xml") rather than
         // getCopyToLinaFilePath, which is keyed on a disk file object.
         String linaFilePath = LINA_ROOT_DIR + "/" + AnyConnectFileDeployer.ANY_CONN_CPROFS + "/"
                  + file.getName();
         LinaFileDeploymentTableEntry entry = new LinaFileDeploymentTableEntry(name,
                                                                               srcFilePath,
                                                                               linaFilePath,
                                                                               md5Checksum);
         deltaCliRuntime.getLinaFileDeploymentTableEntries().add(entry);
      }
      return count;
   }

   private String[] loadProfileTemplateFile() {
      // The resource is looked up on the classpath in this class's own package directory, under
      // the name DefaultClientProfile.xml.
      String path =
               this.getClass().getPackage().getName().replace('.', '/')
                        + "/DefaultClientProfile.xml";
      BufferedReader br = null;
      List<String> lines = new ArrayList<>();
      try {
         InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
         br = new BufferedReader(new InputStreamReader(inputStream));

         String line = br.readLine();
         while (line != null) {
            lines.add(line);
            line = br.readLine();
         }

      } catch (IOException e) {
         // A read failure is rethrown as IllegalStateException, which aborts postCliGenAction.
         logger.error("Error reading resource " + path, e);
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
      // Lines are returned without their line terminators; the writer adds them back with println.
      return lines.toArray(new String[lines.size()]);
   }

   private void generateDefaultClientProfile(String[] tmplLines,
                                             AnyConnectProfile connProfile,
                                             String filePath) {
      File file = new File(filePath);
      File parentDir = file.getParentFile();
      // The source directory is created when missing, so the first generated profile can be
      // written.
      if (!parentDir.exists()) {
         parentDir.mkdirs();
      }

      FileOutputStream fos = null;
      PrintWriter pw = null;
      try {
         // FileOutputStream truncates any existing file, so each deployment regenerates the
         // default profile from the current FQDN.
         fos = new FileOutputStream(file);
         pw = new PrintWriter(fos);
         for (String line : tmplLines) {

            // Every ${FQDN} placeholder in the template line is replaced with the connection
            // profile's outside FQDN.
            line = line.replaceAll("\\$\\{FQDN\\}", connProfile.getOutsideFqdn());
            pw.println(line);
         }

      } catch (FileNotFoundException e) {
         logger.error("Error writing to file: " + filePath, e);
         throw new IllegalStateException(e);
      } finally {
         if (pw != null) {
            // Closing the PrintWriter flushes buffered output and closes the underlying
            // FileOutputStream as well.
            pw.close();

         }
      }
   }
}
