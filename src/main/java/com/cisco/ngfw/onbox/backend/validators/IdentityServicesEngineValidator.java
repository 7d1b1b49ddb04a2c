/*
 * Validates the single identity services engine configuration on create, on update, and when an
 * entity it references changes. Create first rejects the request if any engine is already visible
 * through the context for this user, then runs the shared engine checks; update runs only the
 * shared checks. The shared checks resolve the referenced internal certificate, decrypt its stored
 * text and pass it to the injected sanity tool, reject a secondary server equal to the primary,
 * and reject network filters that resolve to FQDN, range or non-IPv4 objects. Every check appends
 * to one list that the caller receives, so several violations can be reported together.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityServicesEngine;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.CertificateSanityTools;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityServicesEngineValidator extends ConfigEntityValidator<IdentityServicesEngine> {

    /**
     * Injected by Spring and used only by validateCertificate, so it must be set before any
     * validation that reaches the certificate check.
     */
    @Autowired
    CertificateSanityTools certificateSanityTools;

    /**
     * @param action {@code ActionType} create, modify or delete
     * @param entity entity to be compared or updated
     * @param context {@code ValidationContext} used to run the validation
     * @return {@code List<MessageData>} list of ConstraintViolation Messages
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, IdentityServicesEngine entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName());
        // Any engine already returned for this user makes the collection non-empty and blocks a
        // second one.
        Collection<IdentityServicesEngine> containerList = context.getAll(IdentityServicesEngine.class, contextParam);
        if (!CollectionUtils.isEmpty(containerList)) {
            // Returns at once, so no certificate, address or filter check runs after this message.
            // The message argument is always the CREATE name; the action parameter is not
            // consulted.
            constraintViolations.add(new MessageData("VAL.moreThanOneISE", new String[] {ActionType.CREATE.toString()}));
            return constraintViolations;
        }

        validateEngineConstraints(entity, context, constraintViolations);
        return constraintViolations;
    }

    /**
     * @param action ActionType create, modify or delete
     * @param entity entity to be compared or updated
     * @param context {@code ValidationContext} used to run the validation
     * @return {@code List<MessageData>} list of ConstraintViolation Messages
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, IdentityServicesEngine entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Update does not repeat the single-engine count and goes straight to the shared checks.
        validateEngineConstraints(entity, context, constraintViolations);
        return constraintViolations;
    }

    /***
     * Process dependent object change (internal cert changes, network filters changes)
     * @param entity IdentityServicesEngine
     * @param target dependent entity
     * @param relName relationship name
     * @param traversalDepth traversal depth
     * @param context context that is used for validation
     * @return list of constraint violation messages
     */
    @Override
    protected List<MessageData> validateDependentChange(IdentityServicesEngine entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        // A null target yields an immutable empty list rather than a fresh mutable one.
        if (target == null) {
            return Collections.emptyList();
        }
        List<MessageData> constraintViolations = new ArrayList<>();
        // Only a certificate change re-checks the certificate. The certificate checked is the one
        // the engine references, resolved again through the context, not the target object itself.
        if (target instanceof InternalCertificate) {
            InternalCertificate certificate = resolveReferencedEntity(
                    InternalCertificate.class, entity.getFtdCertificate(), context);
            String certString = EncryptionUtil.decrypt(certificate.getCert().getEncryptedString());
            validateCertificate(certString, context, constraintViolations);
        }
        // Network filters are re-checked for every non-null target, including certificate changes.
        validateNetworkFilters(entity.getIseNetworkFilters(), context, constraintViolations);
        return constraintViolations;
    }

    private void validateEngineConstraints(IdentityServicesEngine engine, ValidationContext context, List<MessageData> constraintViolations) {
        // The certificate is resolved and decrypted before any check, so an exception here
        // propagates before any of the three checks can add a message.
        InternalCertificate certificate = resolveReferencedEntity(
                InternalCertificate.class, engine.getFtdCertificate(), context);
        String certString = EncryptionUtil.decrypt(certificate.getCert().getEncryptedString());
        validatePrimaryAndSecondaryIseAddress(engine, constraintViolations);
        validateCertificate(certString, context, constraintViolations);
        validateNetworkFilters(engine.getIseNetworkFilters(), context, constraintViolations);
    }

    private void validatePrimaryAndSecondaryIseAddress(IdentityServicesEngine entity, List<MessageData> constraintViolations) {
        // A null secondary never conflicts. A null primary with a non-null secondary also passes,
        // because equals against null is false.
        if (entity.getSecondaryIseServer() != null && entity.getSecondaryIseServer().equals(entity.getPrimaryIseServer()))
            constraintViolations.add(new MessageData("VAL.primaryAndSecondaryIseConflict", new String[]{}));
    }

    private void validateCertificate(String certString, ValidationContext context, List<MessageData> constraintViolations) {
        // The context argument is not used by this check; only the decrypted text matters.
        if (!certificateSanityTools.verifyInternalCertificate(certString))
            constraintViolations.add(new MessageData("VAL.internalCertValidationError", new String[]{}));
    }

    private void validateNetworkFilters(Set<NetworkObjectBase> networkFilters, ValidationContext context, List<MessageData> constraintViolations) {
        // The helper turns the filter set into concrete network objects. Because anyMatch stops at
        // the first hit, only one message is added, however many unsupported objects there are.
        List<NetworkObject> networks = ValidationUtils.extractNetworkObjects(networkFilters, context, this);
        if (networks.stream().anyMatch(this::isUnsupportedNetwork))
            constraintViolations.add(new MessageData("VAL.iseNetworkFilterInvalid", new String[]{}));
    }

    private boolean isUnsupportedNetwork(NetworkObject networkObject) {
        // FQDN and RANGE subtypes are always rejected. Every other subtype passes only when
        // flagged IPv4, so an IPv6 object returns true.
        switch (networkObject.getSubType()) {
            case FQDN:
            case RANGE:
                return true;
            default:
                return !networkObject.getIsIPV4();
        }
    }
}
