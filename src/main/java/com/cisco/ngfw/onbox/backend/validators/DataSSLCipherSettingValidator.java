/*
 * Checks DataSSLCipherSetting entities before they are saved. On create only the export-compliance
 * rule runs. On update, and whenever an assigned SSLCipher changes, it also checks that no
 * protocol version is claimed by two ciphers, that both Diffie-Hellman groups are supported, that
 * a TLS-family version is present (with TLSV1_2 whenever DTLSV1_2 is), and that the non-DTLS
 * versions form an unbroken run of enum ordinals. Each private check appends to the caller's
 * MessageData list rather than returning its own, so one pass can report several problems. Export
 * compliance comes from the SmartAgentStatus singleton read through the injected repository.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.javers.common.collections.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSSLCipherSettingValidator extends ConfigEntityValidator<DataSSLCipherSetting> {

    @Autowired
    private EntityRepository entityRepository;

    private static final Logger logger = LoggerFactory.getLogger(DataSSLCipherSettingValidator.class);

    /**
     * Prefix matched against enum constant names, so every version whose name starts with DTLS is
     * left out of the ordering check.
     */
    private static final String DTLSV_TAG  = "DTLS";
    /**
     * Tags passed to isSupportedGroupType to ask whether the assigned group is valid as a
     * Diffie-Hellman or an elliptic-curve Diffie-Hellman group, respectively.
     */
    private static final String DH_TAG  = "DH";
    private static final String ECDH_TAG  = "ECDH";

    /**
     * Field locations attached to violations: sslCiphers is used for every cipher and
     * protocol-version error, and the other two for the group errors.
     */
    private static final String CIPHERS_LOCATION  = "sslCiphers";
    private static final String DH_LOCATION  = "diffieHellmanGroup";
    private static final String ECDH_LOCATION  = "ellipticalCurveDHGroup";

    @Override
    protected List<MessageData> validateCreate(ActionType action, DataSSLCipherSetting entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Create runs only the export rule; the protocol-version and group checks run on update
        // and on dependent change.
        validateExportCompliance(entity.getSslCiphers(), constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DataSSLCipherSetting entity,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateExportCompliance(entity.getSslCiphers(), constraintViolations);
        validateForCipherObjectsHaveDiffProtocolVersions(entity.getSslCiphers(), constraintViolations);
        validateGroupAttributes(entity, constraintViolations);
        validateTLSVProtocolVersionsAssigned(entity.getSslCiphers(), constraintViolations);
        validateProtocolVersionsOrder(entity.getSslCiphers(), constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DataSSLCipherSetting entity, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (target instanceof SSLCipher) {
            SSLCipher modifiedCipherInstance = (SSLCipher) target;
            Set<SSLCipher> assignedCiphers = entity.getSslCiphers();
            // Builds a copy of the assigned set in which the changed cipher replaces the stored
            // one whose UUID matches case-insensitively, so the set-wide checks see the pending
            // edit; e.g. assigned {A, B} with an edited B gives {A, B'}.
            Set<SSLCipher> modifiedCiphersSet = new HashSet<>();
            for(SSLCipher cipherAssigned: assignedCiphers){
                if(cipherAssigned.getUuid().equalsIgnoreCase(modifiedCipherInstance.getUuid()))
                    modifiedCiphersSet.add(modifiedCipherInstance);
                else
                    modifiedCiphersSet.add(cipherAssigned);
            }
            // Export compliance is checked on the changed cipher alone, whereas the
            // protocol-version checks below use the substituted set.
            validateExportCompliance(Sets.asSet((SSLCipher) target), constraintViolations);
            validateForCipherObjectsHaveDiffProtocolVersions(modifiedCiphersSet, constraintViolations);
            // The group check reads the setting's own groups, which the cipher substitution does
            // not affect.
            validateGroupAttributes(entity, constraintViolations);
            validateTLSVProtocolVersionsAssigned(modifiedCiphersSet, constraintViolations);
            validateProtocolVersionsOrder(modifiedCiphersSet, constraintViolations);
        }
        return constraintViolations;
    }

    /**
     * Adds at most one VAL.CryptoRestrictedSSLCipher violation. When export compliance is off, the
     * first cipher whose security level is not LOW fails and the loop stops; a null set passes.
     * The compliance flag is looked up again on every iteration until that failure.
     */
    private void validateExportCompliance(Set<SSLCipher> sslCiphers, List<MessageData> constraintViolations) {
        if(sslCiphers != null) {
            for (SSLCipher sslCipher : sslCiphers) {
                if (!getCryptoCompliantFlag() && !sslCipher.getSecurityLevel().equals(SSLSecurityLevelType.LOW)) {
                    logger.error("DataSSLCipher Validation failed because strong cipher object cannot be associated when export compliance is disabled ");
                    constraintViolations.add(new MessageData("VAL.CryptoRestrictedSSLCipher"));
                    break;
                }
            }
        }
    }

    /**
     * Reports whether export control is enabled, taken from the exportControl value on the
     * SmartAgentStatus singleton.
     */
    private boolean getCryptoCompliantFlag() {
        SmartAgentStatus agentStatus = Entities.getSingleton(entityRepository, SmartAgentStatus.class);
        if (agentStatus == null) {
            return false; // without a smart agent status, treat export compliance as disabled
        }
        return isTrue(agentStatus.getExportControl());
    }

    /**
     * Adds one VAL.SSLSettingSameProtocolVersion violation when any version appears in more than
     * one cipher. The first message argument holds the duplicated version names and the second
     * holds the offending cipher names.
     */
    private void validateForCipherObjectsHaveDiffProtocolVersions(Set<SSLCipher> sslCiphers, List<MessageData> constraintViolations){
        String[] overlapsCipherNameAndProtocol= this.getCipherObjectsHaveDiffProtocolVersions(sslCiphers);
        if(overlapsCipherNameAndProtocol != null){
            logger.error("DataSSLCipher Validation failed because more than one SSL Cipher objects with same protocol version is assigned ");
            constraintViolations
                    .add(new MessageData("VAL.SSLSettingSameProtocolVersion", CIPHERS_LOCATION, null, new String[]{overlapsCipherNameAndProtocol[0], overlapsCipherNameAndProtocol[1]}));
        }
    }


    /**
     * Each group is checked independently, so both violations can be added in a single pass.
     */
    private void validateGroupAttributes(DataSSLCipherSetting cipherSetting, List<MessageData> constraintViolations){
        if(! cipherSetting.getDiffieHellmanGroup().isSupportedGroupType(DH_TAG)) {
            logger.error("DataSSLCipher Validation failed as invalid Diffie Hellman group assigned");
            constraintViolations
                    .add(new MessageData("VAL.SSLSettingInvalidDHGroup", DH_LOCATION, null, null));
        }

        if(! cipherSetting.getEllipticalCurveDHGroup().isSupportedGroupType(ECDH_TAG)) {
            logger.error("DataSSLCipher Validation failed as Elliptical Curve Diffie Hellman group assigned");
            constraintViolations
                    .add(new MessageData("VAL.SSLSettingInvalidECDHGroup",ECDH_LOCATION, null, null));
        }
    }

    private void validateTLSVProtocolVersionsAssigned(Set<SSLCipher> ciphers, List<MessageData> constraintViolations){
        // Kept as a list, duplicates included, so the DTLSV1_2 check below sees every version from
        // every cipher.
        List<SSLProtocolVersionType> protocolVersions = new ArrayList<>();
        ciphers.forEach(cipher -> cipher.getProtocolVersions().forEach(protocol -> protocolVersions.add(protocol)));
          // Needs at least one collected version whose getSSlProtocolVersionName begins with
          // lowercase tlsv, so an empty cipher set fails as well.
          if(protocolVersions.stream().filter(p -> p.getSSlProtocolVersionName().startsWith("tlsv")).collect(Collectors.toList()).size() < 1 ) {
                logger.error("DataSSLCipher Validation failed as no TLSV family protocol versions are assigned");
                constraintViolations
                        .add(new MessageData("VAL.SSLSettingNoTLSVProtocolsAssigned",CIPHERS_LOCATION,  null, null));
            }
            // Runs whatever the outcome above, so both violations can be reported together.
            validateDTLSV1_2ProtocolVersionAssignment(protocolVersions, constraintViolations);
    }


    private void validateDTLSV1_2ProtocolVersionAssignment(List<SSLProtocolVersionType> ciphers, List<MessageData> constraintViolations){
        // DTLSV1_2 is allowed only when TLSV1_2 is also assigned to some cipher, which need not be
        // the same one.
        if(ciphers.contains(SSLProtocolVersionType.DTLSV1_2) && !ciphers.contains(SSLProtocolVersionType.TLSV1_2)) {
            logger.error("DataSSLCipher Validation failed as DTLSV1_2 version without a TLSV1_2  family protocol version is assigned");
            constraintViolations
                    .add(new MessageData("VAL.SSLSettingNoTLSV1_2ProtocolsAssigned",CIPHERS_LOCATION,  null, null));
        }
    }

    /**
     * Requires the non-DTLS versions to be consecutive enum constants: after sorting by ordinal,
     * each must be exactly one past the previous. E.g. ordinals {2, 3, 5}: 2 and 3 match, but 5 is
     * not the expected 4, so the violation names the constant at ordinal 4, the first missing
     * version.
     */
    private void validateProtocolVersionsOrder(Set<SSLCipher> ciphers, List<MessageData> constraintViolations){
        // A set, so a version that several ciphers share counts once and does not break the run.
        Set<SSLProtocolVersionType> protocolVersions = new HashSet<>();
        List<SSLProtocolVersionType> protocolVersionsWithoutDTLS = new ArrayList<>();
        ciphers.forEach(cipher -> cipher.getProtocolVersions().forEach(protocol -> protocolVersions.add(protocol)));
        protocolVersionsWithoutDTLS = protocolVersions.stream().filter(f -> !f.name().startsWith(DTLSV_TAG)).collect(Collectors.toList());
        // Enum sorting follows declaration order, which the ordinal comparison below relies on.
        Collections.sort(protocolVersionsWithoutDTLS);
        // With no non-DTLS versions there is nothing to order; the tlsv check reports that case
        // separately.
        if (protocolVersionsWithoutDTLS == null || protocolVersionsWithoutDTLS.size() == 0) {
            return;
        }
        int minProtocolVersionOrdinal = protocolVersionsWithoutDTLS.get(0).ordinal();
        boolean isValid = true;
        for(SSLProtocolVersionType protocolVersionType : protocolVersionsWithoutDTLS){
            // The loop stops once the expected ordinal passes the enum's last constant, so it
            // compares against the enum's length. Example: ordinals {1,2,3} check 1, 2 and 3.
            if (minProtocolVersionOrdinal >= SSLProtocolVersionType.values().length) {
                break;
            }
            if (minProtocolVersionOrdinal != protocolVersionType.ordinal()){
                isValid = false;
                break;
            }
            minProtocolVersionOrdinal ++;
        }
        // After a mismatch, minProtocolVersionOrdinal still holds the expected ordinal that was
        // absent, and that constant's name becomes the message argument.
        if (!isValid){
            logger.error("DataSSLCipher Validation failed as there are missing TLSV family protocol versions between the Min and Max supported versions");
            constraintViolations
                    .add(new MessageData("VAL.SSLSettingProtocolVersionsNotOrdered",CIPHERS_LOCATION, null, new String[]{SSLProtocolVersionType.values()[minProtocolVersionOrdinal].name()}));
        }
    }

    /**
     * Walks the ciphers and records each version the first time it is seen; a cipher that repeats
     * an already-seen version is flagged together with those versions. E.g. A {TLSV1_2} then B
     * {TLSV1_1, TLSV1_2} flags B and TLSV1_2, but which cipher counts as first depends on the
     * set's iteration order. Returns null when nothing repeats, otherwise {joined versions, joined
     * cipher names}, each joined with ", ".
     */
    private String[] getCipherObjectsHaveDiffProtocolVersions(Set<SSLCipher> assignedCiphers){
        List<SSLProtocolVersionType> sslProtocols = new ArrayList<>();
        Set<String> duplicateCipherObjectNames = new HashSet<>();
        Set<String> duplicateProtocolNames = new HashSet<>();

        for(SSLCipher cipher: assignedCiphers){
            Set<SSLProtocolVersionType> duplicateProtocols = new HashSet<>();
            for(SSLProtocolVersionType protocolVersion : cipher.getProtocolVersions()){
                if(sslProtocols.contains(protocolVersion))
                    duplicateProtocols.add(protocolVersion);
                else
                    sslProtocols.add(protocolVersion);
            }
            if(!duplicateProtocols.isEmpty()){
                duplicateCipherObjectNames.add(cipher.getName());
                duplicateProtocols.forEach(protocol -> duplicateProtocolNames.add(protocol.name()));
            }
        }
        if(duplicateCipherObjectNames.isEmpty() && duplicateProtocolNames.isEmpty())
            return null;
        else {
            String duplicateCipherNames = StringUtils.join(duplicateCipherObjectNames.toArray(new String[duplicateCipherObjectNames.size()]), ", ").trim();
            String duplicateProtocolNamesString = StringUtils.join(duplicateProtocolNames.toArray(new String[duplicateProtocolNames.size()]), ", ").trim();
            return new String[]{duplicateProtocolNamesString, duplicateCipherNames};
        }
    }





}
