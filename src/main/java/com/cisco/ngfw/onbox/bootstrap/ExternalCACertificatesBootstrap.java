/*
 * Reads PEM certificates from a file, stores each new one as a system-defined
 * ExternalCACertificate, and collects every system-defined certificate into a trusted-authorities
 * group with a fixed UUID. On a delta bootstrap, purgeOldCertificates first empties that group and
 * deletes the system-defined certificates. Any certificate it cannot delete is returned, keyed by
 * name, to the loading step. The loading step drops from that map every name it meets again in the
 * file. It then marks the certificates still in the map as not system-defined, adds a DEPRECATED
 * suffix to their names and updates them. Last, the group step adds all system-defined
 * certificates to the group and either updates or creates it.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.CertificateAttribute;
import com.cisco.ngfw.onbox.utils.security.CertificateConversionTools;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;
import com.cisco.ngfw.onbox.utils.security.DistinguishedNameFilter;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * This class bootstraps external certificate authorities from the pem file given to it.
 */

@BootstrapComponent(name = "ExternalCACertificatesBootstrap",
        timeUnit = 20L,
        description = "Installing External CA Certificates")
public class ExternalCACertificatesBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(ExternalCACertificatesBootstrap.class);

    /**
     * Suffix added to certificates that could not be purged and no longer appear in the file, for
     * example "Root" becomes "Root-DEPRECATED".
     */
    protected static final String DEPRECATED = "DEPRECATED";

    /**
     * Read as a classpath resource or as a file path, depending on whether it starts with a slash.
     */
    @Value("${externalCACertificates.file.location}")
    String externalCACertificatesFileLocation;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private CertificateConversionTools certificateConversionTools;

    @Autowired
    private CertificateSanityTools certificateSanityTools;

    /**
     * certsMap holds the certificates that could not be deleted, keyed by name. This method
     * changes the map: names found in the file are removed, and the entries that remain are
     * renamed and updated.
     */
    private void boostrapExternalCACertificates(Map<String, @NotNull ExternalCACertificate> certsMap)
            throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // An empty location fails with the general error before anything is read. This is the only
        // way this method throws for a missing file setting.
        if (StringUtils.isEmpty(externalCACertificatesFileLocation)) {
            logger.error("external ca certificates location is empty");
            ApplicationException appExp = new ApplicationException("GENERAL.unknownError", new String[0]);
            throw new NGFWApplicationException(appExp);
        }

        logger.info("External CA certificates bootstrap - start");

        ExternalCACertificate certificate = null;
        List<ExternalCACertificate> certificates = new ArrayList<>();
        StringBuffer certificateString = null;
        // Counts how many certificates have used each sanitized base name, so that later
        // duplicates get a numeric suffix.
        Map<String, Integer> nameCount = new HashMap<>();
        String name = null;

        try {
            List<String> linesFromFile = new ArrayList<>();

            // Values that do not start with "/" followed by at least one character, such as
            // "certs/ca.pem", are read through getResourceAsStream relative to this class.
            // Absolute paths such as "/data/ca.pem" are read from the filesystem with the platform
            // default charset.
            if (!externalCACertificatesFileLocation.matches("^/.+")) {
                InputStream in = this.getClass().getResourceAsStream(externalCACertificatesFileLocation);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String nextLine = reader.readLine();
                while (nextLine != null) {
                    linesFromFile.add(nextLine);
                    nextLine = reader.readLine();
                }
            } else {
                linesFromFile = Files.readAllLines(
                    Paths.get(externalCACertificatesFileLocation), Charset.defaultCharset());
            }

            // The loop works line by line. certificateString stays null until the first BEGIN
            // marker, each BEGIN starts a fresh buffer, and each END finishes a certificate. Lines
            // between an END and the next BEGIN go into the finished buffer, which the next BEGIN
            // then replaces.
            for (String line : linesFromFile) {
                // Blank lines are skipped. Lines before the first BEGIN marker are skipped too.
                if (StringUtils.isEmpty(line)) continue;
                if (certificateString == null && !line.contains("-BEGIN CERTIFICATE-")) continue;

                if (line.contains("-BEGIN CERTIFICATE-")) {
                    certificateString = new StringBuffer("");
                }

                certificateString.append(line);
                // A newline is added back after each line because readLine and readAllLines strip
                // line endings, and the PEM text must keep its line structure.
                certificateString.append('\n');

                if (line.contains("-END CERTIFICATE-")) {
                    certificate = new ExternalCACertificate();
                    certificate.setCert(new EncryptedString(certificateString.toString()));

                    if (StringUtils.isEmpty(certificate.getCert().getEncryptedString())) {
                        logger.error("Cannot parse empty certificate");
                        continue;
                    }

                    // Certificates that fail the sanity check are logged and skipped. They are
                    // never stored and are not removed from certsMap.
                    boolean certIsGood = certificateSanityTools
                            .sanitizeCertificateContents(IOUtils.toInputStream(certificate.getCert().getEncryptedString()));

                    if (!certIsGood) {
                        logger.error("Cannot parse certificate: " + certificateString.toString());
                        continue;
                    }

                    Map<String, String> valMap = certificateConversionTools
                            .getCertificateValues(certificate.getCert().getEncryptedString());

                    // The name is taken from the common name of the issuer's distinguished name.
                    // If that is empty, a fixed default is used, and the result is then passed
                    // through sanitizeNameString.
                    name = valMap.get(CertificateConversionTools.getCertificateValueKey(
                            CertificateAttribute.ISSUER_DN,
                            DistinguishedNameFilter.COMMON_NAME));

                    if(StringUtils.isEmpty(name)) name = "NGFW-Default-Certificate";
                    name = Utils.sanitizeNameString(name);

                    certificate.setName(name);

                    // Duplicate base names are numbered from 1. For example, three certificates
                    // named "Root" are stored as Root, Root-1 and Root-2: the first records a
                    // count of 1, the second uses 1 and raises the count to 2, and the third uses
                    // 2.
                    if (nameCount.containsKey(name)) {
                        certificate.setName(String.format("%s-%s", name, nameCount.get(name)));
                        nameCount.put(name, new Integer(nameCount.get(name).intValue() + 1));
                    } else {
                        nameCount.put(name, 1);
                    }

                    certificate.setIsSystemDefined(Boolean.TRUE);

                    // The lookup uses the final, possibly suffixed name. A certificate is queued
                    // only when no stored certificate has that name, so existing entries are never
                    // overwritten from the file.
                    ExternalCACertificate existingCert = configurationEntityService.getObjectByName(
                            ExternalCACertificate.class,
                            certificate.getName(),
                            param);

                    if (existingCert == null) {
                        certificates.add(certificate);
                    }
                    // The name is removed from certsMap whether or not the certificate was queued.
                    // A certificate that could not be purged but still appears in the file is
                    // therefore left unchanged and is not deprecated.
                    certsMap.remove(certificate.getName());
                }
            }

            logger.info("parsed {} certificates from pem file {}", certificates.size(), externalCACertificatesFileLocation);

            if (certificates.size() > 0) {
                configurationEntityService.create(ExternalCACertificate.class, certificates, param);
                logger.info("saved external certificates successfully");
            }

            // Keep remaining certificates but make it non system define
            for (ExternalCACertificate cert : certsMap.values()) {
                cert.setIsSystemDefined(Boolean.FALSE);
                // The stored value is decrypted and wrapped again before the update below.
                cert.setCert(new EncryptedString(EncryptionUtil.decrypt(cert.getCert().getEncryptedString())));
                String newName = String.format("%s-%s", cert.getName(), DEPRECATED);

                // A name that would pass 128 characters with the 11-character suffix keeps its old
                // name. For example, a 120-character name would become 131 characters, so it is
                // left as it is.
                if (newName.length() > 128) {
                    logger.info("skipped adding deprecated to cert: {}", cert.getName());
                } else {
                    cert.setName(newName);
                }
            }

            // Only certificates that could not be purged and were missing from the file are
            // updated. On a non-delta run the map is empty, so no update is made.
            if (certsMap.values().size() > 0) {
                configurationEntityService.update(ExternalCACertificate.class, certsMap.values(), param);
                logger.info("updated external certificates of size: {} successfully", certsMap.values().size());
            }
        } catch(IOException e) {
            // A read failure is only logged, and the method then returns normally. Certificates
            // already queued are not saved, but the group step in bootstrapEntities still runs.
            logger.error("unable to read external ca certificates pem file, {}", e);
        }

        logger.info("External CA certificates bootstrap - end");
    }


    /**
     * Creates (and add certificates to) the external CA group {@link ExternalCACertificateGroup}
     * @throws NGFWApplicationException
     */
    private void boostrapExternalCACertificateGroups() throws NGFWApplicationException {

        // The group uses the same fixed UUID as purgeOldCertificates, which empties it on delta
        // runs before this method fills it again.
        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // All certificates are read after the loading step, so this list includes the certificates
        // just created as well as any the user added.
        EntityList<ExternalCACertificate> certificates =
                configurationEntityService.getAll(ExternalCACertificate.class, serviceParam);

        logger.info("ExternalCACertificateGroups bootstrap - start");

        boolean wasThere = true;

        ExternalCACertificateGroup certGroup = configurationEntityService
                .getObjectByUuid(ExternalCACertificateGroup.class, "49adf398-c01d-11e6-be59-51eddb69b996", serviceParam);


        // A missing group is created with its fixed name, description and UUID. An existing group
        // keeps its name, and only a null description is filled in.
        if (null == certGroup) {
            logger.info("no prior external CA cert group found, initializing...");
            wasThere = false;
            certGroup = new ExternalCACertificateGroup();
            certGroup.setName("Cisco-Trusted-Authorities");
            certGroup.setDescription("Default Cisco Trusted CA Certificates");
            certGroup.setIsSystemDefined(Boolean.TRUE);
            certGroup.setUuid("49adf398-c01d-11e6-be59-51eddb69b996");
        } else if (certGroup.getDescription() == null) {
            logger.info("prior external CA cert group found, updating description....");
            certGroup.setDescription("Default Cisco Trusted CA Certificates");
        }


        // Only system-defined certificates are added, so user-added and deprecated certificates
        // stay out of this group.
        for (ExternalCACertificate cert : certificates.getEntities()) {
            if (cert.getIsSystemDefined())
                certGroup.getCertificates().add(cert);
        }

        // wasThere chooses between an update of the stored group and a create of the new one.
        if (wasThere) {
            configurationEntityService.update(ExternalCACertificateGroup.class, certGroup, serviceParam);
        } else {
            configurationEntityService.create(ExternalCACertificateGroup.class, certGroup, serviceParam);
        }

        logger.info("ExternalCACertificateGroups bootstrap - end");
    }


    /**
     * Follows the same find-or-create pattern with a second fixed UUID. The group is marked not
     * system-defined, and no certificates are added to it.
     */
    private void boostrapDynamicDNSExternalCACertificateGroup() throws NGFWApplicationException {

        ServiceParam serviceParam = new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);


        logger.info("Dynamic DNS ExternalCACertificateGroup bootstrap - start");

        boolean wasThere = true;

        ExternalCACertificateGroup dynamicDNSCertificateGroup = configurationEntityService
            .getObjectByUuid(ExternalCACertificateGroup.class, "62fc9adf-f6a5-11ea-a0ff-675b7219f4c0", serviceParam);


        if (null == dynamicDNSCertificateGroup) {
            logger.info("no prior dynamic dns external CA cert group found, initializing...");
            wasThere = false;
            dynamicDNSCertificateGroup = new ExternalCACertificateGroup();
            dynamicDNSCertificateGroup.setName("Dynamic-DNS-Trusted-CA-Group");
            dynamicDNSCertificateGroup.setDescription("Dynamic DNS Trusted CA Certificates");
            dynamicDNSCertificateGroup.setIsSystemDefined(Boolean.FALSE);
            dynamicDNSCertificateGroup.setUuid("62fc9adf-f6a5-11ea-a0ff-675b7219f4c0");
        } else if (dynamicDNSCertificateGroup.getDescription() == null) {
            logger.info("prior dynamic dns external CA cert group found, updating description....");
            dynamicDNSCertificateGroup.setDescription("Dynamic DNS Trusted CA Certificates");
        }



        if (wasThere) {
            configurationEntityService.update(ExternalCACertificateGroup.class, dynamicDNSCertificateGroup, serviceParam);
        } else {
            configurationEntityService.create(ExternalCACertificateGroup.class, dynamicDNSCertificateGroup, serviceParam);
        }

        logger.info("Dynamic DNS ExternalCACertificateGroup bootstrap - end");
    }

    /**
     * Returns the system-defined certificates whose delete failed, keyed by name. If two such
     * certificates share a name, only the later one stays in the map.
     */
    private Map<String, ExternalCACertificate> purgeOldCertificates() throws NGFWApplicationException {
        logger.info("Purging old and expired certificates");
        Map<String, ExternalCACertificate> certs = new HashMap<>();

        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        ExternalCACertificateGroup group =  configurationEntityService
                .getObjectByUuid(ExternalCACertificateGroup.class, "49adf398-c01d-11e6-be59-51eddb69b996", serviceParam);

        if (null != group) {
            // The group is emptied and saved before the deletes below, so it no longer lists the
            // certificates being removed.
            group.setCertificates(new TreeSet<ExternalCACertificate>());
            configurationEntityService.update(ExternalCACertificateGroup.class, group, serviceParam);
            logger.info("Purged the group ExternalCA group");
        } else {
            logger.info("No ExternalCA group to purge, moving on");
        }

        EntityList<ExternalCACertificate> certificates =
                configurationEntityService.getAll(ExternalCACertificate.class, serviceParam);

        if (null == certificates || null == certificates.getEntities() || certificates.getEntities().isEmpty()) {
            logger.info("No external CA certificates to purge, moving on");
        } else {
            for (ExternalCACertificate cert : certificates.getEntities()) {
                // Only system-defined certificates are deleted, and certificates added by the user
                // are kept.
                if (cert.getIsSystemDefined()) {
                    logger.info("Attempting Purge of certificate " + cert.getName());

                    try {
                        configurationEntityService.delete(ExternalCACertificate.class,
                                cert.getUuid(),
                                serviceParam);
                    } catch (NGFWApplicationException nae) {
                        // A failed delete does not stop the loop. The certificate is kept so that
                        // the loading step can either match it against the file or deprecate it.
                        certs.put(cert.getName(), cert);
                        logger.error("Unable to remove certificate" + cert.getName(), nae);
                    }
                }
            }
        }

        return certs;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        Map<String, ExternalCACertificate> certs = new HashMap<>();

        // Only delta runs purge. Otherwise the empty map means the loading step has nothing to
        // deprecate.
        if (deltaBootstrap) certs = purgeOldCertificates();

        boostrapExternalCACertificates(certs);
        boostrapExternalCACertificateGroups();
    }
}
