/*
 * Abstract base shared by validators of identity realm subtypes. Create rejects a preset realm id
 * and, for LDAP realms, a masked directory password, then runs isValid. Update runs isValid, then
 * compares the realm id with the stored realm, then checks disabling against the access policy,
 * stopping after the first stage that produced violations. isValid checks for duplicate names
 * first and only then checks the directory configurations, whose encryption protocol and
 * certificate must agree.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class IdentityRealmBaseValidator<T extends IdentityRealmBase> extends ConfigEntityValidator<T> {

    private static Logger logger = LoggerFactory.getLogger(IdentityRealmBaseValidator.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    private BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;
    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateDelete(ActionType action, T entity, ValidationContext context) {
        return null;
    }

    @Override
    public List<MessageData> validateDependentChange(IdentityRealmBase entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IdentityRealmBase entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // realm id cannot be set
        if (entity.getRealmId() != null) {
            MessageData violationData = new MessageData("VAL.realmIdChanged", new String[]{});
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        // Applies to LDAP realms only and assumes a non-null password object. A password flagged
        // as masked rejects the create, and the remaining checks are skipped.
        if (entity instanceof LDAPRealm && ((LDAPRealm) entity).getDirPassword().isMasked()) {
            constraintViolations.add(new MessageData("VAL.cannotCreateWithMask", new String[]{}));
            return constraintViolations;
        }
        //validate if entity is valid
        isValid(entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IdentityRealmBase entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // validate if entity is valid
        isValid(entity, constraintViolations, context);
        // any validation up to now fails, do not move further
        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }

        //realm id should not  be changed
        validateRealmID(entity, constraintViolations,context);
        // any validation up to now fails, do not move further
        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }

        //A disabled realm is rejected while the access policy references an identity policy
        validateIdentityAssociationWithAccessPolicy(entity, context, constraintViolations);

        return constraintViolations;
    }

    /**
     * Duplicate-name violations stop the check before the directory configurations are examined.
     */
    private void isValid(IdentityRealmBase identityRealmBase, List<MessageData> constraintViolations, ValidationContext context) {

        //check for duplicate name in realm
        constraintViolations.addAll(commonRules.checkForDuplicateName(IdentityRealmBase.class, identityRealmBase.getName(), identityRealmBase.getUuid(), context));

        // any validation up to now fails, do not move further
        if (!constraintViolations.isEmpty()) {
            return;
        }

        //Validating directoryConfig
        validateDirectoryConfiguration(identityRealmBase, constraintViolations);
    }

    private void validateIdentityAssociationWithAccessPolicy(IdentityRealmBase identityRealmBase, ValidationContext context, List<MessageData> constraintViolations) {
        // One reference level is loaded so that the access policy's identity policy reference is
        // filled in.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<AccessPolicy> containerList = context.getAll(AccessPolicy.class, contextParam);

        // Only the first access policy is examined. next() throws NoSuchElementException if the
        // context holds no access policy.
        AccessPolicy accessPolicy = containerList.iterator().next();

        // Enabled realms always pass. A disabled realm fails whenever the access policy has any
        // identity policy, whether or not that policy refers to this realm.
        if (!identityRealmBase.isEnabled()) {
            IdentityPolicy identityPolicy = accessPolicy.getIdentityPolicy();

            if (identityPolicy != null) {
                MessageData violationData = new MessageData("VAL.missingIdentityPolicyinAccessPolicy", identityRealmBase, new String[]{identityRealmBase.getName()});
                constraintViolations.add(violationData);
            }
        }
    }

    private void validateDirectoryConfiguration(IdentityRealmBase identityRealmBase, List<MessageData> constraintViolations) {
        List<DirectoryConfiguration> listOfDirectoryConfigurations = identityRealmBase.getDirectoryConfigurations();
        // A null or empty configuration list gives one violation, and no per-configuration checks
        // run.
        if (null == listOfDirectoryConfigurations || listOfDirectoryConfigurations.size() == 0) {
            MessageData violationData = new MessageData("VAL.identityRealmNullDirectoryConfig", identityRealmBase, new String[]{});
            constraintViolations.add(violationData);
        } else {
            for (DirectoryConfiguration directoryConfiguration : listOfDirectoryConfigurations) {
                EncryptionProtocol encryptionProtocol = directoryConfiguration.getEncryptionProtocol();
                // STARTTLS and LDAPS need an encryption certificate, and NONE forbids one. A null
                // protocol passes both checks. Each configuration is checked on its own, so two
                // faulty entries give two messages.
                if ((EncryptionProtocol.STARTTLS.equals(encryptionProtocol) || EncryptionProtocol.LDAPS.equals(encryptionProtocol)) &&
                        directoryConfiguration.getEncryptionCert() == null) {
                    MessageData violationData = new MessageData("VAL.identityRealmNullEncryptionCert", identityRealmBase, new String[]{});
                    constraintViolations.add(violationData);
                }
                if (EncryptionProtocol.NONE.equals(encryptionProtocol) && directoryConfiguration.getEncryptionCert() != null) {
                    MessageData violationData = new MessageData("VAL.encProtocolCannotBeNullWithCert", identityRealmBase, new String[]{});
                    constraintViolations.add(violationData);
                }
                // Certificate contents are checked for every configuration after the protocol
                // checks. A NONE entry that carries an empty certificate therefore yields two
                // messages.
                validateSSLCertificate(directoryConfiguration, constraintViolations);
            }
        }
    }

    private void validateSSLCertificate(DirectoryConfiguration directoryConfiguration, List<MessageData> constraintViolations) {
        // A certificate object is present but its inner cert is null or has an empty encrypted
        // string.
        if (directoryConfiguration.getEncryptionCert() != null && (directoryConfiguration.getEncryptionCert().getCert() == null || directoryConfiguration.getEncryptionCert().getCert().getEncryptedString().isEmpty())) {
            logger.error("Certificate field null or empty");
            constraintViolations.add(new MessageData("VAL.invalidCertificate", directoryConfiguration, new String[]{}));
        }
    }

    private void validateRealmID(IdentityRealmBase realm, List<MessageData> constraintViolations, ValidationContext context) {
        // realm id cannot be null
        Integer realmId = realm.getRealmId();
        // An update must carry a realm id. When it is missing, the stored-value comparison is
        // skipped.
        if (realmId == null) {
            MessageData violationData = new MessageData("VAL.noRealmId", new String[]{});
            constraintViolations.add(violationData);
            return;
        }

        // Realm ID has to match the stored one.
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);

        IdentityRealmBase realmFromDb = configurationEntityRepository.getObjectByUuid(IdentityRealmBase.class, realm.getUuid(), param);

        // If the stored id is 3 and the request sends 5, one violation is added with the arguments
        // "3" and "5". The stored realm and its id are assumed to exist.
        if (!realmId.equals(realmFromDb.getRealmId())) {
            MessageData violationData = new MessageData("VAL.realmIdChanged", realm, new String[]{realmFromDb.getRealmId().toString(), "" + realm.getRealmId()});
            constraintViolations.add(violationData);
        }
    }

}
