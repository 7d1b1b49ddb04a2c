/*
 * Validates dynamic objects built from security group tags. Create and update share one path: a
 * duplicate-name check that ends validation if it fails, then the tag checks. The tag checks
 * reject an empty tag set, then any external id not shaped like a UUID, then ask the tag service
 * for tags that were expected but deleted and for invalid tags. Deleted tags are removed from the
 * entity's own set before the invalid-tag lookup. Import and dependent changes return an empty
 * list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.SecurityGroupTagEntityService;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SGTDynamicObject;
import com.cisco.ngfw.onbox.models.SecurityGroupTagEntry;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.hazelcast.util.CollectionUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SGTDynamicObjectValidator extends ConfigEntityValidator<SGTDynamicObject>{
    /**
     * Eight, four, four, four and twelve hex digits of either case; matches() requires the whole
     * string to fit, e.g. "123e4567-e89b-12d3-a456-426614174000" passes but the same text with a
     * trailing character fails.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    @Autowired
    private SecurityGroupTagEntityService securityGroupTagEntityService;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, SGTDynamicObject entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        constraintViolations.addAll(commonValidations(entity, context));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SGTDynamicObject entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        constraintViolations.addAll(commonValidations(entity, context));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SGTDynamicObject entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, SGTDynamicObject entity, ValidationContext context) {
        return Collections.emptyList();
    }

    private List<MessageData> commonValidations(SGTDynamicObject entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();
        violations.addAll(commonRules.checkForDuplicateName(SGTDynamicObject.class, entity.getName(), entity.getUuid(), context));
        // A name clash returns before any tag lookup, so the tag service is not called for such
        // entities.
        if (!violations.isEmpty()){
            return violations;
        }
        violations.addAll(findTagViolations(entity));
        return violations;
    }

    public List<MessageData> findTagViolations(SGTDynamicObject entity){
        List<MessageData> violations = new ArrayList<>();
        Set<SecurityGroupTagEntry> tags = entity.getTags();

        // CollectionUtil.isEmpty treats a null set like an empty one, giving one message either
        // way.
        if(CollectionUtil.isEmpty(tags)) {
            violations.add(new MessageData("VAL.emptySGTTags"));
            return violations;
        }

        // addAll returns true only when at least one id was malformed, so any such id stops
        // validation before the service lookups.
        if(violations.addAll(validateUUID(tags))) {
            return violations;
        }
        try {

            Set<SecurityGroupTagEntry> deletedTags = securityGroupTagEntityService.findExpectedButDeletedTags(tags);
            deletedTags.stream()
                    .forEach(deleted -> violations.add(new MessageData("VAL.ISETagDeleted",
                            new String[]{deleted.getExternalId()})));
            // removeAll changes the entity's own tag set, so only the remaining tags are checked
            // for invalidity. Example: tags A, B, C with B deleted give one deleted-tag message
            // for B and an invalid-tag check on A and C.
            tags.removeAll(deletedTags);
            Set<SecurityGroupTagEntry> invalidTags = securityGroupTagEntityService.findInvalidTags(tags);

            invalidTags.stream()
                    .forEach(tag -> violations.add(new MessageData("VAL.ISETagInvalid",
                            new String[]{tag.getTag().toString(), tag.getExternalId()})));

        } catch (SQLException se) {
            violations.add(new MessageData("VAL.dynamicObjectGeneral"));
        }

        return violations;
    }


    /**
     * Checks every tag rather than stopping at the first bad one, adding one message per malformed
     * id; each id is HTML-escaped before being placed in the message.
     */
    private List<MessageData> validateUUID(Set<SecurityGroupTagEntry> tags){
        List<MessageData> violations = new ArrayList<>();
        Iterator<SecurityGroupTagEntry> tagIterator = tags.iterator();

        while (tagIterator.hasNext()){
            SecurityGroupTagEntry tag = tagIterator.next();
            Matcher m = UUID_PATTERN.matcher(tag.getExternalId());
            if (!m.matches()) {
                String escapedUuid = StringEscapeUtils.escapeHtml4(tag.getExternalId());
                violations.add(new MessageData("VAL.invalidUuid",new String[]{escapedUuid}));
            }
        }
        return violations;
    }


}
