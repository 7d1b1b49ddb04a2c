/*
 * Validates internal certificates, which are either self-signed from subject fields or carry an
 * uploaded certificate with a private key. On create, the cert type picks the path. The
 * self-signed path checks the subject fields for restricted characters and requires at least one
 * of them. Every other type runs the inherited certificate checks, then the key checks, then a
 * key-to-certificate match. Update requires cert and key to be masked or unmasked together before
 * running the same inherited, key and match checks. All checks append to one shared violation list
 * instead of stopping early, and the cert counts as valid only when that list is still empty.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalCertificateBaseValidator<T extends InternalCertificateBase>
        extends CertificateBaseValidator<T> {

    private static Logger logger =
            LoggerFactory.getLogger(InternalCertificateBaseValidator.class);
    /**
     * Field names passed as the location argument of violation messages, so each message says
     * which field failed.
     */
    private static final String PRIVATE_KEY = "privateKey";
    private static final String SUBJECT_COUNTRY = "subjectCountry";
    private static final String SUBJECT_STATE = "subjectState";
    private static final String SUBJECT_LOCALITY = "subjectLocality";
    private static final String SUBJECT_ORGANIZATIION = "subjectOrganization";
    private static final String SUBJECT_ORGANIZATION_UNIT = "subjectOrganizationUnit";
    private static final String SUBJECT_COMMON_NAME = "subjectCommonName";
    
    /**
     * Character class matching a backslash, plus, equals sign, double quote, comma or semicolon;
     * any of these inside a subject field is reported.
     */
    private String bouncyCastleRestrictedRegex = "[\\\\+=\",;]";


    @Override
    protected List<MessageData> validateCreate(final ActionType action, final T entity,
            final ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        InternalCertificateBase internalCertificateBase = (InternalCertificateBase) entity;

        /*
         * Certificates imported during an upgrade may carry no cert type; they are treated as
         * uploaded certificates. Otherwise a missing cert type is reported below.
         */
        if (isUpgrade(internalCertificateBase, context)) {
            logger.info("Upgrade path Invoked.");
            internalCertificateBase.setCertType(InternalCertificateType.UPLOAD);
        }

        // An upgrade entity already has UPLOAD set here, so this only fires for other requests
        // with no type. Such an entity still falls to the upload path below, because null is not
        // SELFSIGNED.
        if (null == internalCertificateBase.getCertType()) {
            logger.error("Cert Type is Empty.");
            constraintViolations.add(
                    new MessageData("VAL.certTypeEmpty", internalCertificateBase));
        }

        // Any type other than SELFSIGNED, including a missing one, takes the upload path. A
        // certTypeEmpty violation already in the list makes that path treat the cert as invalid
        // and skip the key match.
        if (internalCertificateBase.getCertType() == InternalCertificateType.SELFSIGNED) {
            validateSelfSignedFields(entity, constraintViolations, context);
        } else {

            validateUploadFields(action, entity, context, constraintViolations);
        }

        return constraintViolations;


    }

    /**
     * True only when the request comes from the upgrade import/export source and no cert type was
     * supplied. An upgrade entity that already has a type is validated as sent.
     */
    private boolean isUpgrade(InternalCertificateBase internalCertificateBase,
            ValidationContext context) {
        if (context.getParam()
                .isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)
                && null == internalCertificateBase.getCertType()) {
            logger.info("Upgrade Path Invoked.");
            return true;
        }
        return false;
    }

    /**
     * Compares only when both cert and key are unmasked, since masked values do not hold the real
     * content; a masked pair passes without a comparison.
     */
    private void verifyPrivateKeyMatchesCertificate(InternalCertificateBase internalCertificateBase,
            List<MessageData> constraintViolations) {
        EncryptedString certString = internalCertificateBase.getCert();
        EncryptedString keyString = internalCertificateBase.getPrivateKey();

        if (!certString.isMasked() && !keyString.isMasked()
                && !certificateSanityTools.verifyPrivateKeyMatchesCertificate(
                        certString.getEncryptedString(), keyString.getEncryptedString())) {
            logger.error("Certificate and Private key does not match");
            constraintViolations.add(new MessageData("VAL.certificateKeyMismatch",
                    internalCertificateBase));
        }
    }

    /**
     * atLeastOneField works as a counter: each non-blank subject field adds one entry, so an empty
     * list after the six field checks means every subject field was blank. Example: only
     * subjectCommonName "host" set gives one entry and no at-least-one-field violation.
     */
    private void validateSelfSignedFields(CertificateBase entity,
            List<MessageData> constraintViolations, final ValidationContext context) {
        List<Boolean> atLeastOneField = new ArrayList<>();

        validateCertificateName(entity, context, constraintViolations);
        validateSubjectDNCountry(atLeastOneField, entity.getSubjectCountry(), entity,
                constraintViolations, SUBJECT_COUNTRY);
        validateSubjectDN(atLeastOneField, entity.getSubjectState(), entity, constraintViolations,
                SUBJECT_STATE);
        validateSubjectDN(atLeastOneField, entity.getSubjectLocality(), entity, constraintViolations,
                SUBJECT_LOCALITY);
        validateSubjectDN(atLeastOneField, entity.getSubjectOrganization(), entity,
                constraintViolations, SUBJECT_ORGANIZATIION);
        validateSubjectDN(atLeastOneField, entity.getSubjectOrganizationUnit(), entity,
                constraintViolations, SUBJECT_ORGANIZATION_UNIT);
        validateSubjectDN(atLeastOneField, entity.getSubjectCommonName(), entity,
                constraintViolations, SUBJECT_COMMON_NAME);

        if (atLeastOneField.isEmpty()) {
            constraintViolations.add(new MessageData("VAL.provideAtLeaseOneField", entity));
        }
    }

    /**
     * A non-blank code must be exactly two characters, measured untrimmed, so "USA" and " US" both
     * fail. Either way the code is still scanned for restricted characters and counts toward the
     * at-least-one rule.
     */
    private void validateSubjectDNCountry(List<Boolean> atleastOneField, String countryCode,
            CertificateBase entity, List<MessageData> constraintViolations, String location) {
        if (StringUtils.isNotBlank(countryCode)) {
            if (2 != countryCode.length()) {
                logger.error("Country code is not two letters");
                constraintViolations.add(new MessageData("VAL.invalidCountryCode", entity));
            }
            validateSubjectDN(atleastOneField, countryCode, entity, constraintViolations, location);
        }
    }

    /**
     * Blank or null fields are skipped entirely, neither scanned nor counted.
     */
    private void validateSubjectDN(List<Boolean> atleastOneField, String subjectDNField,
            CertificateBase entity, List<MessageData> constraintViolations, String location) {
        if (StringUtils.isNotBlank(subjectDNField)) {
            validateSelfSignedCertificateForSpecialCharacters(subjectDNField, constraintViolations,
                    location, entity);
            atleastOneField.add(true);
        }
    }

    private void validateUploadFields(final ActionType action, T entity,
            final ValidationContext context, List<MessageData> constraintViolations) {

        // isValidCert means the list holds no violation at all after the inherited create checks.
        // That includes violations added earlier by validateCreate, not only certificate faults.
        boolean isValidCert = false;
        constraintViolations.addAll(super.validateCreate(action, entity, context));
        if (constraintViolations.isEmpty()) {
            isValidCert = true;
        }

        InternalCertificateBase internalCertificateBase = (InternalCertificateBase) entity;

        // Key checks run even when the cert failed, so both kinds of violation are reported
        // together; only the match check is skipped.
        boolean isValidKey = isValidKey(internalCertificateBase, constraintViolations);

        if (isValidCert && isValidKey) {
            verifyPrivateKeyMatchesCertificate(internalCertificateBase, constraintViolations);
        }
    }

    /**
     * Collects every restricted character found, in order and with repeats, into one violation.
     * Example: "Acme, Inc=1" matches ',' then '=', building ", = ", which is trimmed to ", =".
     */
    private void validateSelfSignedCertificateForSpecialCharacters(String stringToMatch,
            List<MessageData> constraintViolations, String location, CertificateBase entity) {
        Pattern pattern = Pattern.compile(bouncyCastleRestrictedRegex);
        Matcher regexMatcher = pattern.matcher(stringToMatch);
        StringBuilder patterns = new StringBuilder("");
        while (regexMatcher.find()) {
            if (0 != (regexMatcher.group().length()))
                patterns.append(regexMatcher.group().trim()).append(" ");
        }

        if (StringUtils.isNotBlank(patterns.toString())) {
            logger.error("Special character found in location " + location);
            constraintViolations.add(new MessageData("VAL.invalidCharacters", location, entity,
                    patterns.toString().trim()));
        }
    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, T entity,
            final ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Rejects an update where exactly one of cert and key is masked, for example a new cert
        // sent with the stored masked key. The null checks guard both isMasked calls.
        if (entity.getCert() != null && entity.getPrivateKey() != null
                && ((entity.getCert().isMasked() && !entity.getPrivateKey().isMasked())
                || (!entity.getCert().isMasked() && entity.getPrivateKey().isMasked()))) {
            logger.error("both cert and private key should be updated");
            constraintViolations.add(new MessageData("VAL.updateCertAndKey"));
        }

        boolean isValidCert = false;
        // The list may already hold the updateCertAndKey violation, so mismatched masking also
        // marks the cert invalid and suppresses the key-match check.
        constraintViolations.addAll(super.validateUpdate(action, entity, context));
        if (constraintViolations.isEmpty()) {
            isValidCert = true;
        }

        InternalCertificateBase internalCertificateBase = (InternalCertificateBase) entity;
        boolean isValidKey = isValidKey(internalCertificateBase, constraintViolations);

        // A null cert skips the match check, but isValidKey above still reports a missing or bad
        // key.
        if (isValidCert && isValidKey && entity.getCert() != null) {
            verifyPrivateKeyMatchesCertificate(internalCertificateBase, constraintViolations);
        }


        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity, final ConfigEntity target,
            String relName, int traversalDepth, final ValidationContext context) {
        return super.validateDependentChange(entity, target, relName, traversalDepth, context);
    }

    /**
     * Returns false and adds a violation when the key is null or blank, or when it is unmasked and
     * rejected by the sanity tool. A masked key is not inspected and counts as valid.
     */
    private boolean isValidKey(final InternalCertificateBase entity,
            List<MessageData> constraintViolations) {
        boolean isValidKey = true;
        if (entity.getPrivateKey() == null
                || StringUtils.isBlank(entity.getPrivateKey().getEncryptedString())) {
            logger.error("Key field is null or empty");
            constraintViolations.add(new MessageData("VAL.emptyKeyString", PRIVATE_KEY,
                    entity));
            isValidKey = false;
        }

        // This condition is the exact complement of the one above, so at most one of the two key
        // violations is added.
        if (entity.getPrivateKey() != null
                && StringUtils.isNotBlank(entity.getPrivateKey().getEncryptedString())) {
            EncryptedString privateKey = entity.getPrivateKey();

            if (!privateKey.isMasked()
                    && !certificateSanityTools.sanitizeKeyContents(
                            IOUtils.toInputStream(privateKey.getEncryptedString()))) {
                logger.error("Key is invalid");
                constraintViolations.add(new MessageData("VAL.invalidKey", PRIVATE_KEY, entity));
                isValidKey = false;
            }
        }

        return isValidKey;
    }

}
