/*
 * Validates applications on create and update by limiting name and description lengths. A separate
 * violation is added for each field that is too long. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Validator for Application */
@Component
public class ApplicationValidator extends ConfigEntityValidator<Application> {

    /**
     * Upper bound on description length; a 512-character description passes and 513 fails.
     */
    private static final int APP_DESCRIPTION_MAX_LEN = 512;

	/**
	 * Upper bound on name length; 128 characters pass and 129 fail.
	 */
	private static final int APP_NAME_MAX_LEN = 128;

	@Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    public boolean notifyDependent() {
        return false;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action,
            Application entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations =
                new ArrayList<MessageData>(1);
        checkParams(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
            Application entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations =
                new ArrayList<MessageData>(1);
        checkParams(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * A null name or description is skipped, so neither limit requires the field to be present.
     */
    private void checkParams(Application app,
            List<MessageData> constraintViolations, ValidationContext context) {
    	/* Check the parameters */
    	/* Application name length */
    	if(app.getName()!=null && app.getName().length() > APP_NAME_MAX_LEN) {
    		// The key carries the validated value and max placeholders, and the limit is passed as
    		// the second argument to fill the max.
    		MessageData violationData = new MessageData(new String("VAL.stringTooLong|${validatedValue}|{max}"), APP_NAME_MAX_LEN, new String[]{});
        	constraintViolations.add(violationData);
    	}
    	/* Application description length */
    	if(app.getDescription()!=null && app.getDescription().length() > APP_DESCRIPTION_MAX_LEN) {
    		MessageData violationData = new MessageData("VAL.stringTooLong|${validatedValue}|{max}", APP_DESCRIPTION_MAX_LEN, new String[]{});
        	constraintViolations.add(violationData);
    	}
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator#validateDependentChange(com.cisco.ngfw.onbox.models.ConfigEntity, com.cisco.ngfw.onbox.models.ConfigEntity, java.lang.String, int, com.cisco.ngfw.onbox.backend.validators.ValidationContext)
     */
    @Override
    protected List<MessageData> validateDependentChange(Application entity,
            ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        // Dependent changes yield null rather than a list.
        return null;
    }


}
