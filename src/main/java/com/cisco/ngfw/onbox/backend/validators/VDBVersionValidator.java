/*
 * Keeps VDBVersion to a single instance. A create is rejected whenever the validation context
 * already holds any VDBVersion. Update, delete and dependent changes are never rejected and return
 * null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VDBVersionValidator extends ConfigEntityValidator<VDBVersion> {
	private static final Logger logger = LoggerFactory.getLogger(VDBVersionValidator.class);
	
	@Override
	protected List<MessageData> validateCreate(ActionType action, VDBVersion entity, ValidationContext context) {
		// Reads every VDBVersion from the context, using a default ContextParam.
		Collection<VDBVersion> vdbVersionList = context.getAll(VDBVersion.class, new ContextParam());
        // Any existing instance blocks the create, even a single one. For example, with one stored
        // version the size is 1 and 1 > 0, so one violation is returned. With none, the method
        // falls through to null.
        if (vdbVersionList.size() > 0) {
        	logger.error("More than one instance of VDBVersion object found.");
            final ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
            // The message argument is always CREATE's toString(), whatever action was passed in.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
            return constraintViolations;
        }
		// Null rather than an empty list signals that the create may proceed.
		return null;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, VDBVersion entity, ValidationContext context) {
		// Updates, deletes and dependent changes are accepted unconditionally.
		return null;
	}

	@Override
	protected List<MessageData> validateDelete(ActionType action, VDBVersion entity, ValidationContext context) {
		return null;
	}

	@Override
	protected List<MessageData> validateDependentChange(VDBVersion entity, ConfigEntity target, String relName,
			int traversalDepth, ValidationContext context) {
		return null;
	}
}
