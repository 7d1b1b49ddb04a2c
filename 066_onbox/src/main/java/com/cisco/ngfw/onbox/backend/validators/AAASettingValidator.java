package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.models.auth.UseLocal;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validate AAASetting Objects. Defined rules:
 * 1. If the identity source group is set to Local Identity Source,
 *    the useLocal field must be set to Not Applicable
 * 2. If using the HTTPS protocol and the group is not the Local Identity Source,
 *    useLocal field must not be Not Applicable (Before or After)
 * 3. If using the SSH protocol and the group is not the Local Identity Source,
 *    useLocal field must be set to Before
 * 4. The name field is immutable
 * 5. The protocolType of the object is immutable
 */
@Component
public class AAASettingValidator extends ConfigEntityValidator<AAASetting> {
    private static final String AAA_SETTING_NAME_FIELD = "name";
    private static final String IDENTITY_SOURCE_GROUP_FIELD_NAME = "identitySourceGroup";
    private static final String PROTOCOL_TYPE_FIELD_NAME = "protocolType";
    private static final String USE_LOCAL_FIELD_NAME = "useLocal";
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    private static Logger logger = LoggerFactory.getLogger(AAASetting.class);

    /**
     * Nothing is validated on create.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, AAASetting entity, ValidationContext context) {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AAASetting entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateFields(action, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(AAASetting entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        // No dependent change is ever rejected; the list is always empty.
        List<MessageData> constraintViolations = new ArrayList<>();
        return constraintViolations;
    }

    /**
     * Validate the following fields:
     *  name—must not differ from the stored value (taken over when not given)
     *  protocolType—must not differ from the stored value
     *  useLocal—must be set to a value based on the protocolType and whether the
     *  identitySourceGroup is the Local Identity Source; checked only when the other fields are valid
     */
    protected List<MessageData> validateFields(ActionType action, @NotNull AAASetting entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        // A fresh ServiceParam carrying only the caller's user name is used for the lookups of the
        // stored entity.
        ServiceParam serviceParam = (ServiceParam) new ServiceParam().userName(context.getParam().getUserName());

        validateName(entity, constraintViolations, serviceParam);
        validateProtocolType(entity, constraintViolations, serviceParam);

        // useLocal is checked only once name and protocolType match the stored entity, so at most
        // those two messages or the useLocal one are reported.
        if (constraintViolations.isEmpty()) {
            validateUseLocalField(entity, constraintViolations);
        }

        return constraintViolations;
    }

    private void validateName(AAASetting entity, List<MessageData> constraintViolations, ServiceParam serviceParam) {
        // Assumes the uuid refers to a stored entity; a missing one fails on getName below.
        AAASetting existingSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class, entity.getUuid(), serviceParam);
        if (entity.getName() == null) {
            // A missing name is taken over from the stored entity, so an update may omit it
            // without tripping the check.
            entity.setName(existingSetting.getName());
        } else if (!existingSetting.getName().equals(entity.getName())) {
            // name is immutable
            logger.error("Cannot change the name on a AAASetting");
            MessageData msg = new MessageData("VAL.aaaUpdatingName", AAA_SETTING_NAME_FIELD, entity);
            constraintViolations.add(msg);
        }
    }

    private void validateProtocolType(AAASetting entity, List<MessageData> constraintViolations, ServiceParam serviceParam) {
        // get the existing entity for comparison with the updated entity values
        AAASetting existingSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class, entity.getUuid(), serviceParam);
        // Compared by reference, which suits enum constants; a null protocolType on either side
        // counts as a change unless both are null.
        if (existingSetting.getProtocolType() != entity.getProtocolType()) {
            // protocolType is immutable
            logger.error("Cannot change the protocolType on a AAASetting");
            MessageData msg = new MessageData("VAL.aaaUpdatingProtocolType", PROTOCOL_TYPE_FIELD_NAME, entity);
            constraintViolations.add(msg);
        }
    }

    private void validateUseLocalField(AAASetting entity, List<MessageData>constraintViolations) {
        // identitySourceGroup must be non-null or the uuid lookup below throws.
        IdentitySourceBase identitySourceGroup = entity.getIdentitySourceGroup();
        IdentitySourceProtocolType protocolType = entity.getProtocolType();
        UseLocal useLocal = entity.getUseLocal();
        // UUID of the built-in Local Identity Source
        boolean isLocalIdentitySource = identitySourceGroup.getUuid().equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9");

        // useLocal value must be set based on the protocolType and identitySource selection
        String expectedUseLocalValues = "";
        // Only the first matching branch applies; an empty expected value means useLocal is
        // acceptable, e.g. HTTPS with a non-local group and AFTER.
        if (isLocalIdentitySource && !UseLocal.NOT_APPLICABLE.equals(useLocal)) {
            expectedUseLocalValues = String.format("\"%s\"", UseLocal.NOT_APPLICABLE.toString());
        } else if (IdentitySourceProtocolType.HTTPS.equals(protocolType) && !isLocalIdentitySource && UseLocal.NOT_APPLICABLE.equals(useLocal)) {
            expectedUseLocalValues = String.format("\"%s\" or \"%s\"", UseLocal.BEFORE.toString(),
                    UseLocal.AFTER.toString());
        } else if (IdentitySourceProtocolType.SSH.equals(protocolType) && !isLocalIdentitySource &&
                !UseLocal.BEFORE.equals(useLocal)) {
            // SSH with a non-local group accepts only BEFORE, so AFTER and NOT_APPLICABLE are both
            // rejected.
            expectedUseLocalValues = String.format("\"%s\"",UseLocal.BEFORE.toString());
        }

        if (!expectedUseLocalValues.isEmpty()) {
            String identitySourceGroupType = identitySourceGroup.getKind();
            String msg = String.format("%s AAA setting using \"%s\" type for the \"%s\" field must set the \"useLocal\" " +
                            "to %s",  protocolType.toString(), identitySourceGroupType, IDENTITY_SOURCE_GROUP_FIELD_NAME,
                    expectedUseLocalValues);
            logger.error(msg);
            // The arguments fill the message in the same order as the logged text: protocol, group
            // kind, field name, expected values.
            constraintViolations.add(new MessageData("VAL.aaaInvalidUseLocalConfig", USE_LOCAL_FIELD_NAME,
                    entity, new String[] {protocolType.toString(),identitySourceGroupType,
                            IDENTITY_SOURCE_GROUP_FIELD_NAME, expectedUseLocalValues}));
        }
    }
}
