/*
 * Checks a request to import custom rules into rule groups before the job runs. Validate-only
 * requests pass with no checks. Otherwise the request must name at least one group and a known
 * import mode, and must use at most one group in REPLACE mode. Each group ID must also exist and
 * not be system-defined. Every violation is returned together rather than stopping at the first.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.enums.RuleImportMode;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomRulesFileImportImmediateValidator extends
    JobExecutionImmediateValidator<CustomRulesFileImportImmediate> {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(CustomRulesFileImportImmediateValidator.class);

  private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;

  @Autowired
  public CustomRulesFileImportImmediateValidator(
      IntrusionRuleGroupRepository intrusionRuleGroupRepository) {
    this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
  }

  @Override
  protected List<MessageData> validateCreate(ActionType action,
      CustomRulesFileImportImmediate entity,
      ManagementEntityValidationContext context) {
    // A validate-only request returns an empty list, so none of the group or mode checks apply.
    if (entity.getValidateOnly()) {
      return Collections.emptyList();
    }
    List<MessageData> violations = new ArrayList<>();
    // Zero when the group list is null or empty. For example, REPLACE with two groups gives
    // numGroups 2 and adds the multiple-groups message.
    int numGroups;
    if (CollectionUtils.isEmpty(entity.getRuleGroups())) {
      numGroups = 0;
      violations.add(new MessageData("VAL.MustProvideRuleGroupId"));
    } else {
      numGroups = CollectionUtils.size(entity.getRuleGroups());
    }
    if (entity.getRuleImportMode() == null) {
      violations.add(new MessageData("VAL.InvalidRuleImportMode"));
    } else if (entity.getRuleImportMode() == RuleImportMode.REPLACE && numGroups > 1) {
      violations.add(new MessageData("VAL.MultipleGroupsReplace"));
    }

    if (numGroups > 0) {
      for (String groupID : entity.getRuleGroups()) {
        IntrusionRuleGroup ruleGroup = intrusionRuleGroupRepository
            .getObjectByUuid(groupID, context.getParam());
        // The unknown ID is HTML-escaped before it goes into the log and the message. The continue
        // skips the system-defined check, which needs a found group.
        if (ruleGroup == null) {
          String escapedID = StringEscapeUtils.escapeHtml4(groupID);
          LOGGER.error(String.format("could not find rule group with ID: %s", escapedID));
          MessageData messageData = new MessageData("VAL.InvalidRuleGroupId");
          messageData.setExpressionVariables(new String[]{escapedID});
          violations.add(messageData);
          continue;
        }
        if (ruleGroup.getIsSystemDefined()) {
          MessageData messageData = new MessageData("VAL.RulesImportSystemDefinedGroup");
          messageData.setExpressionVariables(new String[]{ruleGroup.getName()});
          violations.add(messageData);
        }
      }
    }
    return violations;
  }

}
