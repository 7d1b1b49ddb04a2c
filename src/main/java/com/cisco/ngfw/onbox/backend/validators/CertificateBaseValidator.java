package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared name and certificate-content checks for certificate entities.
 */
public abstract class CertificateBaseValidator<T extends CertificateBase> extends ConfigEntityValidator<T> {

    private static Logger   logger             = LoggerFactory.getLogger(CertificateBaseValidator.class);

    private static String   CERT = "cert";
    
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    @Autowired
    CertificateSanityTools certificateSanityTools;

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity,
            ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<MessageData>();

        // Certificate name should not be a reserved keyword
        // and there should not be duplicate entries.
        validateCertificateName(entity, context, constraintViolations);

        // Certificate must be valid.
        isValidCertificate(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity,
            ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<MessageData>();

        // Certificate name should not be a reserved keyword
        // and there should not be duplicate entries.
        validateCertificateName(entity, context, constraintViolations);

        // Validate certificate only if a different certificate is uploaded.
        if ((entity.getCert()!= null && entity.getCert().getEncryptedString() != null)
                   && !entity.getCert().getEncryptedString().isEmpty()
                   && !entity.getCert().isMasked()) {
            // Certificate must be valid.
            isValidCertificate(entity, constraintViolations, context);
        }

        return constraintViolations;
    }

    /**
     * Validating the certificate name
     * @param entity certiificate entity
     * @param context validation context
     * @param constraintViolations
     */
    protected void validateCertificateName(CertificateBase entity,
            ValidationContext context, List<MessageData> constraintViolations) {

        // The reserved-keyword check runs first; if it adds a violation, or the list already holds
        // one, the duplicate-name query is skipped.
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if(!constraintViolations.isEmpty()){
            /*
             * If the above validation failed, checking for certificate
             * name duplication is not required.
             */
        } else {
            constraintViolations.addAll(commonRules.checkForDuplicateName(CertificateBase.class, entity.getName(),
                    entity.getUuid(), context));            
        }
    }

    /**
     * Validating the certificate
     * @param entity certiificate entity
     * @param context validation context
     * @param constraintViolations
     */
    private void isValidCertificate(CertificateBase entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        //Certificate string should not be empty
        if(!isCertificateEmpty(entity,constraintViolations)) {
            String certificate = entity.getCert().getEncryptedString();
            //Certificate string should be parsable.
            if (!certificateSanityTools.sanitizeCertificateContents(IOUtils.toInputStream(certificate))) {
                logger.error("Selected certificate is not a valid certificate object.");
                constraintViolations.add(new MessageData("VAL.invalidCertificate",CERT,entity));
            }
            else {
                //Certificate should not be expired
                checkCertificateExpiry(entity,constraintViolations,certificate,context);
            }
        }
    }

    /**
     * Method to check expiry date of the certificate - other then backend call
     * @param entity certiificate entity
     * @param constraintViolations
     * @param certificate
     * @param context
     */
    private void checkCertificateExpiry(CertificateBase entity,
            List<MessageData> constraintViolations, String certificate, ValidationContext context) {
        // An expired certificate is rejected only for requests from the REST client or config
        // import/export; other sources accept it.
        if ((!certificateSanityTools.checkCertificateValidity(certificate)) &&
            (context.getParam().isFromEitherOf(new RepositoryParam.RequestSourceType [] {
                    RepositoryParam.RequestSourceType.REST_CLIENT,
                    RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT
            }))) {
            logger.error("Selected certificate is Expired.");
            constraintViolations.add(new MessageData("VAL.expiredCertificatePaste",CERT,entity));
        }
    }

    /**
     * Validating a certificate string is not empty
     * @param entity certiificate entity
     * @param constraintViolations
     * @return boolean true if the certificate is empty
     */
    private boolean isCertificateEmpty(CertificateBase entity, List<MessageData> constraintViolations) {
        // Blank means null, or a string form that is empty or only whitespace.
        if(null==entity.getCert()
                || StringUtils.isBlank(entity
                        .getCert().toString())){
            logger.error("Certificate field is empty.");
            constraintViolations.add(new MessageData(
                    "VAL.emptyCertificateString",entity,new String[]{}));
            return true;
        }
        return false;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity,
            ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        // Null here means no violations when a dependent entity changes.
        return null;
    }

}
