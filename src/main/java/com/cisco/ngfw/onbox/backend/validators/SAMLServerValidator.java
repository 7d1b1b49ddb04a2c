/*
 * Validates SAML server settings, using the same checks for create and update: the name must not
 * belong to another SAML server, a signature type needs getFtdCert to be set, and the issuer
 * certificate must not be system defined. All messages accumulate, so one request can report all
 * three.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SAMLServerValidator extends ConfigEntityValidator<SAMLServer> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, SAMLServer entity, ValidationContext context) {

        return commonValidations(entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SAMLServer entity, ValidationContext context) {

        return commonValidations(entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(SAMLServer entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns null, not an empty list, for dependent changes.
        return null;
    }

    private List<MessageData> commonValidations(SAMLServer entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        constraintViolations.addAll(commonRules.checkForDuplicateName(SAMLServer.class, entity.getName(),
                                                                      entity.getUuid(), context));

        if (entity.getSignatureType() != null && entity.getFtdCert() == null) {
            constraintViolations.add(new MessageData("VAL.SAMLSignAndCert"));
        }

        // getSamlIssuerCert is dereferenced without a null check, so an issuer certificate must be
        // present when this runs.
        if (entity.getSamlIssuerCert().getIsSystemDefined()) {
            constraintViolations.add(new MessageData("VAL.SAMLSystemDefinedCert"));
        }
        
        return constraintViolations;
    }
}
