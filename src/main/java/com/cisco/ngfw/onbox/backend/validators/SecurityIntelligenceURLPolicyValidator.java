/*
 * Validates the security intelligence URL policy on create, update and delete, returning
 * MessageData violations rather than throwing. Create first looks up the policies already stored
 * and rejects a second one. Create and update then run the same two checks: the combined whitelist
 * and block-list size against a configured limit, and a pairwise scan for any entry whose UUID
 * appears in both lists. Delete is rejected whatever the policy holds. Each check appends to one
 * list owned by the calling method, so a single request can report several violations at once.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLObject;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURL;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceURLPolicyValidator extends ConfigEntityValidator<SecurityIntelligenceURLPolicy> {
    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceURLPolicyValidator.class);
    /**
     * Used only by validateCreate, to count the policies already stored.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Upper bound on whitelist plus block-list entries, read from the si.url.list.size property
     * and turned into an Integer by the SpEL expression. A total equal to it still passes.
     */
    @Value("#{ new Integer(${si.url.list.size}) }")
    public Integer maxListSize;

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceURLPolicy entity,
                                               ValidationContext context) {
        // Asks for zero reference levels for the requesting user. Only the number of returned
        // policies is used below.
        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);
        List<MessageData> constraintViolations = new ArrayList<>(1);
        Collection<SecurityIntelligenceURLPolicy> containerList =
                configurationEntityRepository.getAll(SecurityIntelligenceURLPolicy.class, repositoryParam).getEntities();
        // Any stored policy makes this one a second policy. Validation goes on, so size and
        // duplicate violations are reported in the same response.
        if (containerList.size() > 0) {
            MessageData messageData = new MessageData("VAL.SecurityIntelligenceURLPolicyMoreThanOne",
                    entity, new String[]{ ActionType.CREATE.toString() });
            logger.error("There's already one Security Intelligence URL Policy. Cannot have more than one " +
                    "Security Intelligence URL Policy.");
            constraintViolations.add(messageData);
        }
        // Both list checks run whatever the result above, and add to the same list.
        validateURLListSize(entity, constraintViolations);
        validateDuplicateSecurityIntelligenceURL(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityIntelligenceURLPolicy entity,
                                               ValidationContext context) {
        // Unlike create, no repository lookup is made here; only the two list checks run.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateURLListSize(entity, constraintViolations);
        validateDuplicateSecurityIntelligenceURL(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SecurityIntelligenceURLPolicy entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligenceURLPolicy entity,
                                               ValidationContext context) {
        // Deletion is refused for every policy, so this always returns exactly one violation
        // tagged with the DEL action.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", entity, new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        logger.error("Cannot delete default Security Intelligence URL Policy.");
        return constraintViolations;
    }

    /**
     * Compares every whitelist entry with every block-list entry. Each of the four helpers handles
     * one entry type and ignores the rest. Block-list entries are compared only against the
     * whitelist, never against each other.
     */
    private void validateDuplicateSecurityIntelligenceURL(SecurityIntelligenceURLPolicy entity,
                                                          List<MessageData> constraintViolations) {
        List<SecurityIntelligenceURL> whitelist = entity.getWhitelist();
        List<SecurityIntelligenceURL> blacklistForBlock = entity.getBlacklistForBlock();
        // An empty whitelist skips all four checks.
        for (SecurityIntelligenceURL whitelistItem : whitelist) {
            validateDuplicateURLObject(constraintViolations, blacklistForBlock, whitelistItem);
            validateDuplicateURLGroupObject(constraintViolations, blacklistForBlock, whitelistItem);
            validateDuplicateURLFeed(constraintViolations, blacklistForBlock, whitelistItem);
            validateDuplicateURLFeedCategory(constraintViolations, blacklistForBlock, whitelistItem);
        }
    }

    /**
     * Reports a URLObject whitelist entry whose UUID is also on a URLObject block-list entry. One
     * violation is added per matching block-list entry, so a UUID listed twice on the block list
     * yields two messages.
     */
    private void validateDuplicateURLObject(List<MessageData> constraintViolations,
                                            List<SecurityIntelligenceURL> blacklistForBlock,
                                            SecurityIntelligenceURL whitelistItem) {
        // isAssignableFrom also matches subclasses of URLObject, so those are compared too.
        if (URLObject.class.isAssignableFrom(whitelistItem.getClass())) {
            URLObject whiteURLObject = (URLObject)whitelistItem;
            for (SecurityIntelligenceURL blacklistForBlockItem : blacklistForBlock) {
                if (URLObject.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    URLObject blacklistURLObject = (URLObject)blacklistForBlockItem;
                    // Identity is the UUID, not the name: two objects with the same name but
                    // different UUIDs pass. The whitelist entry's UUID must be non-null.
                    if (whiteURLObject.getUuid().equals(blacklistURLObject.getUuid())) {
                        logger.error("URL Object can either be included in whitelist or blacklist.");
                        // The violation carries the whitelist object and names it by its name.
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteURLObject, new String[]{ whiteURLObject.getName() });
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * Same UUID match applied to URLObjectGroup entries. Both sides must be URLObjectGroup, so a
     * group and a plain object with equal UUIDs are never compared here.
     */
    private void validateDuplicateURLGroupObject(List<MessageData> constraintViolations,
                                                 List<SecurityIntelligenceURL> blacklistForBlock,
                                                 SecurityIntelligenceURL whitelistItem) {
        if (URLObjectGroup.class.isAssignableFrom(whitelistItem.getClass())) {
            URLObjectGroup whiteURLObjectGroup = (URLObjectGroup)whitelistItem;
            for (SecurityIntelligenceURL blacklistForBlockItem : blacklistForBlock) {
                if (URLObjectGroup.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    URLObjectGroup blacklistURLObject = (URLObjectGroup) blacklistForBlockItem;
                    if (whiteURLObjectGroup.getUuid().equals(blacklistURLObject.getUuid())) {
                        logger.error("URL Group Object can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteURLObjectGroup, new String[]{ whiteURLObjectGroup.getName() });
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * URLFeed counterpart: whitelist and block-list entries must both be URLFeed instances and are
     * matched by UUID.
     */
    private void validateDuplicateURLFeed(List<MessageData> constraintViolations,
                                          List<SecurityIntelligenceURL> blacklistForBlock,
                                          SecurityIntelligenceURL whitelistItem) {
        if (URLFeed.class.isAssignableFrom(whitelistItem.getClass())) {
            URLFeed whiteURLFeed = (URLFeed) whitelistItem;
            for (SecurityIntelligenceURL blacklistForBlockItem : blacklistForBlock) {
                if (URLFeed.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    URLFeed blacklistNetworkFeed = (URLFeed) blacklistForBlockItem;
                    if (whiteURLFeed.getUuid().equals(blacklistNetworkFeed.getUuid())) {
                        logger.error("Network Feed can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteURLFeed, new String[]{ whiteURLFeed.getName() });
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * URLFeedCategory counterpart, again matched by UUID and reported once per matching block-list
     * entry.
     */
    private void validateDuplicateURLFeedCategory(List<MessageData> constraintViolations,
                                                  List<SecurityIntelligenceURL> blacklistForBlock,
                                                  SecurityIntelligenceURL whitelistItem) {
        if (URLFeedCategory.class.isAssignableFrom(whitelistItem.getClass())) {
            URLFeedCategory whiteURLFeedCategory = (URLFeedCategory) whitelistItem;
            for (SecurityIntelligenceURL blacklistForBlockItem : blacklistForBlock) {
                if(URLFeedCategory.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    URLFeedCategory blacklistURLFeedCategory = (URLFeedCategory) blacklistForBlockItem;
                    if (whiteURLFeedCategory.getUuid().equals(blacklistURLFeedCategory.getUuid())) {
                        logger.error("Network Feed Category can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteURLFeedCategory, new String[]{ whiteURLFeedCategory.getName() });
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * Example: with maxListSize 10, a whitelist of 6 and a block list of 5 total 11, which exceeds
     * the limit and adds one violation. A whitelist of 6 and a block list of 4 total exactly 10
     * and pass. Both lists must be non-null.
     */
    private void validateURLListSize(SecurityIntelligenceURLPolicy entity, List<MessageData> constraintViolations) {
        List<SecurityIntelligenceURL> whitelist = entity.getWhitelist();
        List<SecurityIntelligenceURL> blacklistForBlock = entity.getBlacklistForBlock();
        int totalSize = whitelist.size() + blacklistForBlock.size();
        if (totalSize > maxListSize) {
            // At most one size violation is added, with no arguments and no entity attached.
            MessageData messageData = new MessageData("VAL.SecurityIntelligenceExceededMaxURLListSize", new String[0]);
            constraintViolations.add(messageData);
            logger.error("The combined number of entries in the URL whitelist and blacklist exceeded 32767");
        }
    }
}
