/*
 * Guards the single special identity realm. Delete always fails, update is allowed only for
 * imports, and create, import and allowed updates share one routine. That routine checks the name
 * is unique among identity realms, the realm's UUID or name matches the fixed pair, and the realm
 * ID is zero. Problems are logged and added to the returned list. Dependent changes are not
 * checked and return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A SpecialRealm cannot be deleted and can only be updated through import.
 */
@Component
public class SpecialRealmValidator extends ConfigEntityValidator<SpecialRealm> {

    @Autowired
    CommonRules commonRules;

    private static final Logger logger = LoggerFactory.getLogger(SpecialRealmValidator.class);

    /**
     * Returns one violation on every call, whatever the action or entity.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SpecialRealm entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        constraintViolations.add(new MessageData("VAL.cannotEditDeleteSpecialRealm", entity, new String[] {}));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SpecialRealm entity, ValidationContext context) {
        return validateObject(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SpecialRealm entity, ValidationContext context) {
        // An update is accepted only when the action is IMPORT. Any other action returns the same
        // single error that delete returns.
        if (ActionType.IMPORT == action) {
            return validateObject(action, entity, context);
        } else {
            List<MessageData> constraintViolations = new ArrayList<MessageData>();
            constraintViolations.add(new MessageData("VAL.cannotEditDeleteSpecialRealm", entity, new String[] {}));
            return constraintViolations;
        }
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, SpecialRealm entity, ValidationContext context) {
        return validateObject(action, entity, context);
    }

    /**
     * Starts from the duplicate-name result and adds to that same list, so every problem found is
     * reported together.
     */
    private List<MessageData> validateObject(ActionType action, SpecialRealm entity, ValidationContext context){
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(IdentityRealmBase.class,
                entity.getName(), entity.getUuid(), context);
        // Logging happens only when a duplicate was found. The duplicate's violations stay in the
        // list either way.
        if(null!=constraintViolations && 0<constraintViolations.size()) {
            logger.error("Duplicate name for the SpecialRealm:"+ entity.getName());
        }
        // A violation is added only when both the UUID and the name differ from the fixed values.
        // For example, a realm named Special-Identities-Realm with any other UUID passes this
        // check.
        if(!entity.getUuid().equals("f0550b71-0175-40fb-a34f-cbc7655b6fb5") && !entity.getName().equals("Special-Identities-Realm")){
            constraintViolations.add(new MessageData("VAL.invalidSpecialRealmId", new String [] {}));
            logger.error("Invalid ID for the SpecialRealm:" + entity.getName());
        }

        // The realm ID must be exactly 0. Any other value, negative or positive, adds
        // VAL.invalidRealmId.
        if(entity.getRealmId()!=0){
            constraintViolations.add(new MessageData("VAL.invalidRealmId", new String [] {}));
            logger.error("Invalid ID for the Realm:" + entity.getName());
        }

        return constraintViolations;
    }

	@Override
	protected List<MessageData> validateDependentChange(SpecialRealm entity, ConfigEntity target, String relName,
			int traversalDepth, ValidationContext context) {
		// Changes to related entities are not checked, and null is returned rather than a list.
		return null;
	}

}
