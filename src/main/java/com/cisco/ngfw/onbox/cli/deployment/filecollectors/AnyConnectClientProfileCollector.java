/*
 * Builds the file-deployment and directory-purge entries that copy AnyConnect client profiles into
 * /mnt/disk0/anyconncprofs. collect reads all RaVpnGroupPolicy entities, then concatenates two
 * lists: entries for a generated default profile used by policies with no custom profiles, and
 * entries for each custom profile attached to a policy. The default profile comes from an XML
 * template on the classpath, filled with the outside FQDN of the RaVpn singleton and written under
 * diskFileRootDir before its MD5 checksum is taken. When there are files to deploy or the target
 * directory already exists, a purge entry for that directory accompanies the file list.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RaVpnGroupPolicyCliGenHelper;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class generates {@code LinaFileDeploymentTableEntry}-s and {@code LinaDirPurgeTableEntry}-s for AnyConnect client profiles.
 */
@Component
public class AnyConnectClientProfileCollector implements LinaFileCollector {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnyConnectClientProfileCollector.class);
    /**
     * Internal request-source parameter shared by all repository reads here.
     */
    private static final RepositoryParam REPOSITORY_PARAM = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    private static final String DEFAULT_CLIENT_PROFILE_FILE_NAME = "defaultClientProfile";
    private static final String XML_EXTENSION = ".xml";
    private static final String FQDN_PLACEHOLDER = "FQDN";
    private static final String PKGS_DISK0_PATH = "/mnt/disk0/anyconncprofs";
    /**
     * Classpath location of the template, formed by turning this class's package name into a slash
     * path and appending DefaultClientProfile.xml.
     */
    private static final String DEFAULT_CLIENT_PROFILE_TEMPLATE = AnyConnectClientProfileCollector.class.getPackage().getName().replace('.', '/') + "/DefaultClientProfile.xml";

    /**
     * Local root directory holding both stored profile files and the generated default profile;
     * injected from the DiskFileObject.location property.
     */
    @Value("${DiskFileObject.location}")
    public String diskFileRootDir;

    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public AnyConnectClientProfileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public FileContainer collect() {
        Collection<RaVpnGroupPolicy> groupPolicies =
                configurationEntityRepository.getAll(RaVpnGroupPolicy.class, REPOSITORY_PARAM).getEntities();

        // No policies means no profile can be referenced, so nothing is deployed and no purge is
        // requested.
        if (CollectionUtils.isEmpty(groupPolicies)) {
            return FileContainer.EMPTY_FILE_CONTAINER;
        }

        // Default-profile entries come first, followed by custom-profile entries.
        List<LinaFileDeploymentTableEntry> filesToDeploy = Stream.of(
                createDefaultClientProfile(groupPolicies),
                processClientProfiles(groupPolicies))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // the profile directory is purged only when there are files to deploy or it already exists
        if (!CollectionUtils.isNotEmpty(filesToDeploy)
                && !new File(PKGS_DISK0_PATH).exists()) {
            return new FileContainer(filesToDeploy);
        } else {
            // The purge entry is paired with the deploy list; its second argument is passed as
            // zero.
            LinaDirPurgeTableEntry linaDirPurgeTableEntry = new LinaDirPurgeTableEntry(PKGS_DISK0_PATH, 0);
            return new FileContainer(Collections.singletonList(linaDirPurgeTableEntry), filesToDeploy);
        }
    }

    private String getOutsideFqdn() {
        RaVpn raVpn = Entities.getSingleton(configurationEntityRepository, RaVpn.class, REPOSITORY_PARAM);
        // Yields an empty string when no RaVpn singleton exists, which createDefaultClientProfile
        // treats as a signal to skip the default profile.
        return Optional.ofNullable(raVpn).map(RaVpnGroupPolicyCliGenHelper::getOutsideFqdn).orElse("");
    }

    private List<LinaFileDeploymentTableEntry> createDefaultClientProfile(Collection<RaVpnGroupPolicy> groupPolicies) {
        // Only policies without custom client profiles reference the default profile.
        List<RaVpnGroupPolicy> policiesWithDefaultProfile =
                groupPolicies.stream()
                        .filter(raVpnGroupPolicy -> !RaVpnGroupPolicyCliGenHelper.hasCustomClientProfiles(raVpnGroupPolicy))
                        .collect(Collectors.toList());

        String fqdn = getOutsideFqdn();
        // Without an FQDN the template cannot be filled, so no default file is written and no
        // entries are returned.
        if (StringUtils.isEmpty(fqdn)) {
            return Collections.emptyList();
        }

        List<String> template = loadProfileTemplateFile();
        // Example: with diskFileRootDir "/data/files" the generated file is
        // "/data/files/defaultClientProfile.xml", and its LINA target is
        // "/mnt/disk0/anyconncprofs/defaultClientProfile.xml".
        String srcFilePath = new StringBuilder()
                .append(diskFileRootDir)
                .append("/")
                .append(DEFAULT_CLIENT_PROFILE_FILE_NAME)
                .append(XML_EXTENSION)
                .toString();
        // The file must be written before the checksum below is computed from its contents.
        generateDefaultClientProfile(fqdn, template, srcFilePath);
        File file = new File(srcFilePath);
        String linaFilePath = PKGS_DISK0_PATH + "/" + file.getName();

        // Produces one entry per qualifying policy, each with the same source path, target path
        // and checksum.
        return policiesWithDefaultProfile
                .stream()
                .map(policy -> new LinaFileDeploymentTableEntry(DEFAULT_CLIENT_PROFILE_FILE_NAME, srcFilePath, linaFilePath, NGFWFileUtils.getMd5Checksum(file)))
                .collect(Collectors.toList())
                ;
    }

    private List<LinaFileDeploymentTableEntry> processClientProfiles(Collection<RaVpnGroupPolicy> policies) {
        // Each custom profile becomes an entry whose source is its stored disk file and whose
        // target name comes from getCopyToFileName; a profile attached to several policies appears
        // once per policy.
        return policies.stream()
                .map(RaVpnGroupPolicy::getClientProfiles)
                .flatMap(Collection::stream)
                .map(profile -> new LinaFileDeploymentTableEntry(profile.getName(), diskFileRootDir + "/" + profile.getDiskFileName(), getCopyToLinaFilePath(profile), profile.getMd5Checksum()))
                .collect(Collectors.toList())
                ;
    }

    private List<String> loadProfileTemplateFile() {
        try {
            InputStream inputStream = getClass()
                    .getClassLoader()
                    .getResourceAsStream(DEFAULT_CLIENT_PROFILE_TEMPLATE);

            // Reads the template as UTF-8 lines; a read failure surfaces from the stream as
            // UncheckedIOException and is logged and rethrown as IllegalStateException.
            return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.toList());
        } catch (UncheckedIOException e) {
            LOGGER.error("Error reading resource " + DEFAULT_CLIENT_PROFILE_TEMPLATE, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the template lines to the given file, replacing the FQDN placeholder with the given FQDN
     */
    private void generateDefaultClientProfile(String fqdn, List<String> tmplLines, String filePath) {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // Creates the parent directory on first use so the write below does not fail on a missing
        // folder.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // StrSubstitutor replaces each ${FQDN} occurrence in a line with the FQDN; other text is
        // copied unchanged.
        StrSubstitutor substitutor = new StrSubstitutor(ImmutableMap.of(FQDN_PLACEHOLDER, fqdn));
        try {
            Files.write(Paths.get(filePath), tmplLines.stream().map(substitutor::replace).collect(Collectors.toList()));
        } catch (IOException e) {
            LOGGER.error("Error writing to file: " + filePath, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates the LINA file path of the given anyconnect client profile.
     *
     * @param anyConnectClientProfile the anyconnect client profile to generate the LINA file path for
     * @return the LINA file path
     */
    private static String getCopyToLinaFilePath(AnyConnectClientProfile anyConnectClientProfile) {
        // The target always lies inside the profile directory.
        return PKGS_DISK0_PATH + "/" + getCopyToFileName(anyConnectClientProfile);
    }

    /**
     * Generate the filename for the anyconnect client profile to store on LINA.
     *
     * @param diskFile anyconnect client profile
     * @return the name
     */
    private static String getCopyToFileName(DiskFileObject diskFile) {
        // The profile name becomes the target file name, with the disk file's extension appended
        // when the name lacks it.
        String fileName = diskFile.getDiskFileName();
        String profName = diskFile.getName();
        String extension = null;
        int extIndex = fileName.lastIndexOf('.');
        // extIndex > 0 ignores names with no dot (-1) and names whose only dot is the first
        // character (0), so ".xml" yields no extension.
        if (extIndex > 0) {
            extension = fileName.substring(extIndex);
        }

        // Example: disk file "a1b2.xml" with profile name "Corp" gives "Corp.xml"; the name
        // "Corp.XML" stays unchanged because the suffix check ignores case.
        if (extension != null && !org.springframework.util.StringUtils.endsWithIgnoreCase(profName, extension)) {
            profName += extension;
        }

        return profName;
    }
}
