/*
 * Validates static route entry containers by overriding the three hooks of the generic config
 * entity validator, none of which adds an error.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryContainerValidator extends ConfigEntityValidator<StaticRouteEntryContainer>
{
	@Autowired
	CommonRules commonRules;

	@Override
	protected List<MessageData> validateCreate(ActionType action, StaticRouteEntryContainer entity, ValidationContext context)
	{
		// Create checks always pass: the list is returned empty.
		List<MessageData> errors = new ArrayList<MessageData>();
		return errors;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, StaticRouteEntryContainer entity, ValidationContext context)
	{
		// Returns null instead of a list, and no update rules are checked.
		return null;
	}

	@Override
	protected List<MessageData> validateDependentChange(StaticRouteEntryContainer entity, ConfigEntity target, String relName, int traversalDepth,
			ValidationContext context)
	{
		// Returns null as well, so changes to related entities produce no messages here.
		return null;
	}
}
