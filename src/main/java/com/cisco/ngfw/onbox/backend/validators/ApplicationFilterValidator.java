/*
 * Validates application filters on create, update, import, delete and when a dependent entity
 * changes. Create, update and import each run the shared duplicate-name rule and then scan the
 * referenced applications for deprecated ones. That scan only logs a warning and never adds a
 * violation. A dependent change checks the filter's conditions: conditions must exist unless
 * applications are set, each condition's contents must be valid, and the cross-condition duplicate
 * check runs only if nothing failed earlier. Every helper appends MessageData to one list owned by
 * the calling method, and delete refuses system-defined filters.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.ApplicationFilterConditionSignature;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ProductivityCondition;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.cisco.ngfw.onbox.models.TypeCondition;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationFilterValidator extends ConfigEntityValidator<ApplicationFilter> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Used only by checkForDeprecatedApps, to load an application that arrives without a uuid by
     * its node id.
     */
    @Autowired
    NgfwTemplate ngfwTemplate;

    /**
     * Supplies the duplicate-name rule for create, update and import.
     */
    @Autowired
    CommonRules commonRules;

    private static Logger logger =
            LoggerFactory.getLogger(ApplicationFilterValidator.class);

    public boolean notifyDependent() {
        return false;
    }

    /**
     * Validates the filter conditions when a dependent entity changes.
     * @param entity
     * @param target
     * @param relName
     * @param traversalDepth
     * @param context
     * @return
     */
    @Override
    public List<MessageData> validateDependentChange
            (ApplicationFilter entity, ConfigEntity target,
                    String relName, int traversalDepth, ValidationContext context) {

        // Capacity is only a hint; the helpers append as many violations as they find.
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        // The filter is passed both as the entity that violations are reported against and as the
        // source of its own condition list.
        checkApplicationFilterConditions(entity, entity.getApplicationFilterConditions(),
                constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action,
            ApplicationFilter entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();

        // Create passes an empty string where update and import pass the entity's uuid.
        constraintViolations.addAll(
        		commonRules.checkForDuplicateName(ApplicationFilter.class, entity.getName(), "", context));

        /* Check for deprecated applications */
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        // Adds nothing to constraintViolations, so deprecated applications never block a create;
        // they are only logged.
        checkForDeprecatedApps(entity.getApplications(), context, constraintViolations, contextParam);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
            ApplicationFilter entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();

        constraintViolations.addAll(
        		commonRules.checkForDuplicateName(ApplicationFilter.class, entity.getName(), entity.getUuid(), context));

        /* Check for deprecated applications */
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        checkForDeprecatedApps(entity.getApplications(), context, constraintViolations, contextParam);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(ActionType action,
            ApplicationFilter entity, ValidationContext context) {
        
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();
        
        constraintViolations.addAll(
      		commonRules.checkForDuplicateName(ApplicationFilter.class, entity.getName(), entity.getUuid(), context));

        /* Check for deprecated applications */
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        checkForDeprecatedApps(entity.getApplications(), context, constraintViolations, contextParam);

        return constraintViolations;
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator#validateDelete(com.cisco.ngfw.onbox.relations.ActionType, com.cisco.ngfw.onbox.models.ConfigEntity, com.cisco.ngfw.onbox.backend.validators.ValidationContext)
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action,
            ApplicationFilter entity, ValidationContext context) {
        // System-defined filters can never be deleted, and the base delete rules are skipped for
        // them.
        if(entity.getIsSystemDefined()) {
            ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();
            MessageData violationData = new MessageData("VAL.systemDefinedObject", new String[]{});
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        // User-defined filters fall through to the inherited delete rules.
        return super.validateDelete(action, entity, context);
    }

    /**
     * Checks run in order: existence, then per-condition contents, then duplicates across
     * conditions. An early return ends the method as soon as required conditions are missing.
     */
    protected void checkApplicationFilterConditions(ConfigEntity configEntity,
            List<ApplicationFilterCondition> applicationFilterConditions,
            List<MessageData> constraintViolations, ValidationContext context) {

        // ApplicationFilter can have Application Filter Conditions or Applications.
        // Conditions are only required when no applications are set.
        Boolean checkConditionsExistence = true;
        // Only an ApplicationFilter can exempt itself by having applications; any other entity
        // passed here always needs conditions.
        if (configEntity instanceof ApplicationFilter) {
            ApplicationFilter appFilter = (ApplicationFilter) configEntity;
            if ((null != appFilter.getApplications()) && !appFilter.getApplications().isEmpty()) {
                checkConditionsExistence = false;
            }
        }

        // Example: a filter with no applications and an empty condition list gets exactly one
        // appFilterEmptyMatchers violation and nothing else is checked.
        if (checkConditionsExistence && (null == applicationFilterConditions || applicationFilterConditions.isEmpty())) {
            MessageData violationData = new MessageData(
                    "VAL.appFilterEmptyMatchers",
                    configEntity,
                    new String[]{});
            constraintViolations.add(violationData);
            return;
        }

        // Reached with null conditions only when applications are set, so there is nothing further
        // to validate.
        if (null == applicationFilterConditions) {
            return;
        }

        /* Enum duplicates (within a condition or across conditions) and null values are not allowed */
        checkApplicationFilterConditionContents(configEntity, applicationFilterConditions, constraintViolations);

        // Tests the whole shared list, so any violation already in it, including ones from the
        // caller, suppresses the cross-condition check.
        if (constraintViolations.isEmpty()) {
            checkAcrossApplicationFilterConditions(configEntity, applicationFilterConditions, constraintViolations);
        }
    }

    /**
     * The sets are recreated for each condition, so a repeated rank or type is flagged only within
     * one condition, not across conditions.
     */
    private void checkApplicationFilterConditionContents(ConfigEntity configEntity,
            List<ApplicationFilterCondition> applicationFilterConditions,
            List<MessageData> constraintViolations) {

        for (ApplicationFilterCondition condition : applicationFilterConditions) {

            Set<ProductivityRank> productivityEnums = new HashSet<ProductivityRank>(6);
            Set<RiskRank> riskEnums = new HashSet<RiskRank>(6);
            Set<ApplicationType> applicationTypeEnums = new HashSet<ApplicationType>(3);

            // An all-empty condition gets the same key as a missing condition list, and its value
            // lists are skipped.
            if (condition.allFieldsEmpty()) {
                MessageData violationData = new MessageData(
                        "VAL.appFilterEmptyMatchers",
                        configEntity,
                        new String[]{});
                constraintViolations.add(violationData);
                continue;
            }

            // Validate that no duplicate productivity values are present; Also check for null or UNKNOWN values
            for(Iterator<ProductivityCondition> itProd = condition.getProductivities().iterator(); itProd.hasNext();) {
                ProductivityCondition productivityCondition = itProd.next();

                // Null and UNKNOWN are both rejected as invalid. Any other value is rejected only
                // on its second and later occurrence, so a rank listed three times yields two
                // appFilterDupProductivity violations.
                if (null != productivityCondition.getProductivity() && !productivityCondition.getProductivity().equals(ProductivityRank.UNKNOWN)) {
                    if (productivityEnums.contains(productivityCondition.getProductivity())) {
                        MessageData violationData = new MessageData(
                                "VAL.appFilterDupProductivity",
                                configEntity,
                                new String[]{productivityCondition.getProductivity().toString()});
                        constraintViolations.add(violationData);
                    } else {
                        productivityEnums.add(productivityCondition.getProductivity());
                    }
                } else {
                    MessageData violationData = new MessageData(
                            "VAL.appFilterInvalidProductivityValue",
                            configEntity,
                            new String[]{productivityCondition.getProductivity() == null ? "NULL" : ProductivityRank.UNKNOWN.getLabel()});
                    constraintViolations.add(violationData);
                }
            }

            // Validate that no duplicate risk values are present
            for(Iterator<RiskCondition> itRisk = condition.getRisks().iterator(); itRisk.hasNext();) {
                RiskCondition riskCondition = itRisk.next();

                // Same rule as productivity: null or UNKNOWN is invalid, and repeats after the
                // first are duplicates.
                if (null != riskCondition.getRisk() && !riskCondition.getRisk().equals(RiskRank.UNKNOWN)) {
                    if (riskEnums.contains(riskCondition.getRisk())) {
                        MessageData violationData = new MessageData(
                                "VAL.appFilterDupRisk",
                                configEntity,
                                new String[]{riskCondition.getRisk().toString()});
                        constraintViolations.add(violationData);
                    } else {
                        riskEnums.add(riskCondition.getRisk());
                    }
                } else {
                    MessageData violationData = new MessageData(
                            "VAL.appFilterInvalidRiskValue",
                            configEntity,
                            new String[]{riskCondition.getRisk() == null ? "NULL" : RiskRank.UNKNOWN.getLabel()});
                    constraintViolations.add(violationData);
                }
            }

            // Validate that no duplicate ApplicationType values are present
            for(Iterator<TypeCondition> itType = condition.getTypes().iterator(); itType.hasNext();) {
                TypeCondition typeCondition = itType.next();

                // Types have no UNKNOWN exclusion; only null is invalid, and it is reported
                // without arguments.
                if (null == typeCondition.getApplicationType()) {
                    MessageData violationData = new MessageData(
                            "VAL.appFilterInvalidTypeValue",
                            configEntity,
                            new String[]{});
                    constraintViolations.add(violationData);
                } else {
                    if (applicationTypeEnums.contains(typeCondition.getApplicationType())) {
                        MessageData violationData = new MessageData(
                                "VAL.appFilterDupClassificationType",
                                configEntity,
                                new String[]{typeCondition.getApplicationType().toString()});
                        constraintViolations.add(violationData);
                    } else {
                        applicationTypeEnums.add(typeCondition.getApplicationType());
                    }
                }
            }
        }
    }

    /**
     * Identity of conditions is decided by ApplicationFilterConditionSignature equality and
     * hashing, not by the condition objects themselves.
     */
    private void checkAcrossApplicationFilterConditions(ConfigEntity configEntity,
            List<ApplicationFilterCondition> applicationFilterConditions,
            List<MessageData> constraintViolations) {

        Set<ApplicationFilterConditionSignature> signatures = new HashSet<ApplicationFilterConditionSignature>();

        for (ApplicationFilterCondition condition : applicationFilterConditions) {

            ApplicationFilterConditionSignature signature = new ApplicationFilterConditionSignature(condition);

            if (signatures.contains(signature)) {
                logger.error("At least one duplicate ApplicationFilterCondition was found.");
                MessageData violationData = new MessageData(
                        "VAL.appFilterDupCondition",
                        configEntity,
                        new String[]{});
                constraintViolations.add(violationData);
                // Stops at the first repeat, so at most one appFilterDupCondition is added however
                // many duplicates exist.
                break;
            } else {
                signatures.add(signature);
            }
        }
    }

    /**
     * A null set returns immediately; the constraintViolations argument is never modified here.
     */
    public void checkForDeprecatedApps(Set<Application> applications,
    		ValidationContext context,
    		List<MessageData> constraintViolations,
    		ContextParam contextParam) {

    	if(applications == null)
    		return;

    	StringBuilder sb = new StringBuilder();
    	for(Application app:applications) {
	    	/* Load the app */
	    	if(app.getUuid() == null) {
	    		// An application without a uuid is first loaded by node id so that its uuid is
	    		// available for the lookup below.
	    		app = (Application) ngfwTemplate.load(app.getClass(), app.getNodeId());
	    	}
	    	// The deprecated flag and name are read from the object the context returns, not from
	    	// the one held in the set.
	    	app = context.getObjectByUuid(Application.class, app.getUuid(), contextParam);

	    	/* Check if app is deprecated */
	    	if(app.getDeprecated()) {
	    		// The first deprecated name gets the prefix and later ones a comma, e.g. two
	    		// deprecated apps A and B give "Deprecated application(s) found: A, B".
	    		if(sb.length() == 0)
	    			sb.append("Deprecated application(s) found: "); else sb.append(", ");
	    		sb.append(app.getName());
	    	}
    	}
    	// Only a warning is logged when any deprecated application is found.
    	if(sb.length() > 0)
    		logger.warn(sb.toString());
    }
}
