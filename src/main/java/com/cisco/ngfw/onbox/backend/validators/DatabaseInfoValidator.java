/*
 * Guards the DatabaseInfo management entity so that at most one can be created and none can be
 * deleted. Create is rejected with VAL.invalidAction whenever the management service already
 * returns any DatabaseInfo, update is always accepted, and every delete is rejected. A null return
 * means no violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for database update files
 */
@Component
public class DatabaseInfoValidator extends ManagementEntityValidator<DatabaseInfo> {

	private Logger LOGGER = LoggerFactory.getLogger(DatabaseInfoValidator.class);

	@Autowired
	ManagementEntityService managementEntityService;

	@Override
	protected List<MessageData> validateCreate(ActionType action, DatabaseInfo entity, ManagementEntityValidationContext context) {
		// reject creation if a database info entity already exists
		int count = 0;

		// If the lookup throws, the error is only logged and count stays 0, so the create is
		// allowed.
		try {
			count = managementEntityService.getAll(DatabaseInfo.class, null, null, null, new ServiceParam()).getEntities().size();
		} catch (NGFWApplicationException e) {
			LOGGER.error("Error while retrieving database info", e);
		}
		if (0 != count) {
			ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
			// The rejected action's name, CREATE, is the message argument; delete below does the
			// same with DEL.
			MessageData messageData = new MessageData("VAL.invalidAction", new String[] { ActionType.CREATE.toString() });
			constraintViolations.add(messageData);
			return constraintViolations;
		}

		return null;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, DatabaseInfo entity, ManagementEntityValidationContext context) {
		return null;
	}

	@Override
	protected List<MessageData> validateDelete(ActionType action, DatabaseInfo entity, ManagementEntityValidationContext context) {
		// Every delete is refused, whatever the entity's contents.
		ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
		MessageData messageData = new MessageData("VAL.invalidAction", new String[] { ActionType.DEL.toString() });
		constraintViolations.add(messageData);
		return constraintViolations;
	}
}
