/*
 * Validates IPS variable sets as a Spring component. Creation checks only for repeated variable
 * names. Updates also refuse changes to one hard-coded system-defined set and, for REST and
 * import/export requests, any addition or removal of variable names compared with the stored set.
 * Each check appends message keys to a shared list, which the validate method returns.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPSVariablesValidator extends ConfigEntityValidator<IPSVariables> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, IPSVariables entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkForCircularReferences (entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IPSVariables entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkForSystemDefined(entity, constraintViolations, (RepositoryParam) context.getParam());
        checkForCircularReferences (entity, constraintViolations);
        checkForVPOGOrVNOGDeletes(entity, constraintViolations, (RepositoryParam) context.getParam());
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(IPSVariables entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        return null;
    }

    private void checkForVPOGOrVNOGDeletes(IPSVariables newVariables, List<MessageData> constraintViolations,
                                           RepositoryParam param) {
        // Requests from any other source, internal ones included, skip the name comparison
        // entirely.
        if (!param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            return;
        }
        IPSVariables oldVariables = configurationEntityRepository.getObjectByUuid(IPSVariables.class, newVariables.getUuid(), param);
        List<String> oldNames = getListOfNames(oldVariables);
        List<String> newNames = getListOfNames(newVariables);
        // A copy of the old names is kept because oldNames is trimmed before newNames is compared
        // against it.
        List<String> originalOldNames = new ArrayList<>(oldNames);

        // After both removals, oldNames holds the dropped names and newNames holds the added ones.
        // For example, old [a,b] and new [b,c] leave [a] and [c], so a message is raised.
        // Reordering the variables, or changing them under the same names, passes.
        oldNames.removeAll(newNames);
        newNames.removeAll(originalOldNames);

        if (oldNames.size() != 0 || newNames.size() != 0) {
            MessageData violationData = new MessageData("VAL.variablesetmodify");
            constraintViolations.add(violationData);
        }
    }

    private List<String> getListOfNames(IPSVariables variables) {
        List<String> nameList = new ArrayList<>(variables.getIntrusionVars().size());
        for(IPSVariableBase variableBase : variables.getIntrusionVars()) {
            nameList.add(variableBase.getName());
        }
        return nameList;
    }

    private void checkForSystemDefined(IPSVariables entity, List<MessageData> constraintViolations, RepositoryParam param) {
        // The constant UUID is compared first, so a null entity UUID simply fails the check.
        // Internal requests may still modify this set.
        if(("76fa83ea-c972-11e2-8be8-8e45bb1343c0".equals(entity.getUuid()))
                && param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)){
            MessageData violationData = new MessageData("VAL.systemDefinedObject");
            constraintViolations.add(violationData);
        }
    }

    // Flags every variable whose name was already used earlier in the set.
    private void checkForCircularReferences (IPSVariables entity, List<MessageData> msgs) {
        Set<String> availableKeys = new HashSet<>();
        for (IPSVariableBase ref : entity.getIntrusionVars()) {
            // Names a, b, a, a produce two messages, one for each repeat after the first
            // occurrence.
            if (availableKeys.contains(ref.getName())) {
                MessageData violationData = new MessageData("VAL.duplicateName");
                msgs.add(violationData);
            }
            availableKeys.add(ref.getName());
        }
    }
}
