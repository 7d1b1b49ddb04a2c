/*
 * Validates a custom logging list the same way on create and update through one shared routine,
 * and collects every violation rather than stopping at the first. It checks the name against
 * reserved keywords, then for duplicates and case-insensitive prefix clashes with other lists. It
 * also checks the name against log-level names and tokens. It then requires at least one criterion
 * and checks each message-id range. Finally it looks for repeated log classes and overlapping
 * message ranges across entries.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.acl.LogLevel;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListLogLevel;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListMessage;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomLoggingListValidator extends ConfigEntityValidator<CustomLoggingList> {

    @Autowired
    private CommonRules commonRules;

    private List<MessageData> isValid(CustomLoggingList entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // CommonRules appends into the same list, which is then tested for emptiness below.
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);

        // When the name is a reserved keyword, the duplicate and prefix checks are skipped, but
        // every later check still runs.
        if(constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(CustomLoggingList.class, entity.getName(), entity.getUuid(), context));

            ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
            Collection<CustomLoggingList> existingLists = context.getAll(CustomLoggingList.class, contextParam);
            for (CustomLoggingList existingEntity : existingLists) {
                // Skips the list being validated, matched by uuid.
                if (!existingEntity.getUuid().equals(entity.getUuid())) {
                    // The prefix test is case-insensitive and works in either direction, so "Web"
                    // clashes with "webTraffic" and equal names clash too. Only the first clash is
                    // reported.
                    if (existingEntity.getName().toLowerCase().startsWith(entity.getName().toLowerCase()) ||
                            entity.getName().toLowerCase().startsWith(existingEntity.getName().toLowerCase())) {
                        constraintViolations.add(new MessageData("VAL.loggingListNameSubString",
                                "name", entity.getName()));
                        break;
                    }
                }
            }
        }
        // A name equal to a log level is rejected outright. Otherwise the name is rejected if any
        // level's command token starts with it: a token starting with "de" rejects the name "de".
        if(EnumType.toEnum(LogLevel.class, entity.getName()) == null) {
            for(LogLevel level : LogLevel.values()) {
                if(level.getCommandToken().startsWith(entity.getName().toLowerCase())) {
                    constraintViolations.add(new MessageData("VAL.invalidLoggingListName",
                            "name", entity.getName()));
                    break;
                }
            }
        } else {
            constraintViolations.add(new MessageData("VAL.invalidLoggingListName",
                    "name", entity.getName()));
        }


        // Needs at least one message or log-class criterion.
        if(entity.getMessagesCriteria().size() == 0 && entity.getLogClassCriteria().size() == 0) {
            constraintViolations.add(new MessageData("VAL.invalidLoggingListParams",
                    "logClassCriteria", entity.getLogClassCriteria()));
        }

        // With both ids present, start must be strictly below end. An end id without a start id is
        // rejected, and a start id alone stands for a single message.
        for(CustomLoggingListMessage m : entity.getMessagesCriteria()) {
            if(m.getMessageStartId() != null && m.getMessageEndId() != null) {
                if(m.getMessageStartId() >= m.getMessageEndId()) {
                    constraintViolations.add(new MessageData("VAL.invalidLoggingListInvalidRange",
                            "messagesCriteria", entity.getMessagesCriteria()));
                }
            }

            if(m.getMessageStartId() == null && m.getMessageEndId() != null) {
                constraintViolations.add(new MessageData("VAL.invalidLoggingListProvideStartId",
                        "messagesCriteria", entity.getMessagesCriteria()));
            }
        }

        // A class repeated three times is listed twice. Entries with no class name are ignored,
        // and substring(2) drops the leading ", ".
        StringBuffer duplicates = new StringBuffer();
        Set<String> uniqueClasses = new HashSet<>();
        for(CustomLoggingListLogLevel level : entity.getLogClassCriteria()) {
            if(level.getClassName() != null && !uniqueClasses.add(level.getClassName().name())) {
                duplicates.append(", ");
                duplicates.append(level.getClassName().name());
            }
        }
        if(duplicates.length() > 0) {
            constraintViolations.add(new MessageData("VAL.duplicatesClasses",
                    "logClassCriteria", entity.getLogClassCriteria(), new String[]{duplicates.substring(2).toString()}));
        }

        if(entity.getMessagesCriteria() != null) {
            // Holds non-overlapping closed intervals already accepted from earlier entries,
            // compared against each later entry.
            List<int[]> ranges = new ArrayList<>();
            for(CustomLoggingListMessage message : entity.getMessagesCriteria()) {
                Integer startVal = message.getMessageStartId();
                // Entries without a start id are already reported above
                if(startVal == null) {
                    continue;
                }
                // A missing end id makes the entry a single message, start to start.
                Integer endVal = message.getMessageEndId() == null ? message.getMessageStartId() : message.getMessageEndId();
                // Reversed ranges were reported earlier and take no part in the overlap check.
                if(startVal > endVal) {
                    continue;
                }
                // A long sentinel so that no int id can equal it.
                long firstCollision = Long.MAX_VALUE;
                for(int[] range : ranges) {
                    // Two closed intervals overlap when each one starts no later than the other
                    // ends.
                    if(range[0] <= endVal && startVal <= range[1]) {
                        firstCollision = Math.min(firstCollision, Math.max((long) startVal, (long) range[0]));
                    }
                }
                // Each colliding entry adds its own message, and only its part before the first
                // clash is kept. For example, [100,200] is kept, then [50,150] clashes at 100 and
                // adds [50,99], and then [120,130] clashes at 120 and adds nothing.
                if(firstCollision != Long.MAX_VALUE) {
                    constraintViolations.add(new MessageData("VAL.invalidLoggingListRangeCollision",
                            "messagesCriteria", entity.getMessagesCriteria()));
                    if(firstCollision > startVal) {
                        ranges.add(new int[]{startVal, (int) (firstCollision - 1)});
                    }
                } else {
                    ranges.add(new int[]{startVal, endVal});
                }
            }
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, CustomLoggingList entity, ValidationContext context) {
        return isValid(entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CustomLoggingList entity, ValidationContext context) {
        return isValid(entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(CustomLoggingList entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}
