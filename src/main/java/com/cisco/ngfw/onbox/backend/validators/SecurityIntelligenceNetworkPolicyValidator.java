/*
 * Validates the one Security Intelligence network policy, which holds a whitelist and a block
 * blacklist of network entries. Create and update both run three checks: a combined size limit, a
 * check that no entry sits in both lists, and, unless the action is an import, a check that no
 * entry resolves to an any-IP network. Create also rejects a second policy, and delete is always
 * rejected. Each check appends MessageData entries to one violations list that the calling method
 * returns, so a request reports every problem found rather than stopping at the first.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceNetworkPolicyValidator  extends ConfigEntityValidator<SecurityIntelligenceNetworkPolicy> {

    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligenceNetworkPolicyValidator.class);

    /**
     * Location tags handed to the any-IP violation messages so each message names the list that
     * held the offending entry.
     */
    public static final String LOCATION_WHITELIST= "whitelist";
    public static final String LOCATION_BLACKLIST= "blackListForBlock";

    /**
     * Spring injects the value of the si.network.list.size property here, converted to an Integer
     * by the expression. It is the upper bound on the whitelist and blacklist counts added
     * together.
     */
    @Value("#{ new Integer(${si.network.list.size}) }")
    public void setMaxListSize(Integer maxListSize) {
        this.maxListSize = maxListSize;
    }

    /**
     * Stays null until the setter runs. validateNetworkListSize unboxes it, so the property must
     * resolve before any validation is called.
     */
    public Integer maxListSize;
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public SecurityIntelligenceNetworkPolicyValidator(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityIntelligenceNetworkPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData;
        // Reads the policies of this type that the validation context already holds for the
        // request's parameters. A non-empty result means this create would add a second policy.
        Collection<SecurityIntelligenceNetworkPolicy> containerList = context.getAll(SecurityIntelligenceNetworkPolicy.class, context.getParam());
        if (containerList.size() > 0) {
            messageData = new MessageData("VAL.SecurityIntelligenceNetworkPolicyMoreThanOne", entity,
                    new String[]{ActionType.CREATE.toString() });
            logger.error("There's already one Security Intelligence Network Policy. Cannot have more than one Security Intelligence Network Policy.");
            constraintViolations.add(messageData);
        }
        // Runs whatever the uniqueness check found, so a create can report several violations at
        // once.
        validateNetworkListSize(entity, constraintViolations);
        validateDuplicateSecurityIntelligenceNetwork(entity, constraintViolations);
        // Import actions skip only the any-IP check; the size and duplicate checks still apply.
        if (ActionType.IMPORT != action) {
            validateAnyIP(entity, constraintViolations, context);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               SecurityIntelligenceNetworkPolicy entity, ValidationContext context) {
        // Update leaves out the uniqueness check; it runs the same remaining checks as create, in
        // the same order and with the same import rule.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateNetworkListSize(entity, constraintViolations);
        validateDuplicateSecurityIntelligenceNetwork(entity, constraintViolations);
        if (ActionType.IMPORT != action) {
            validateAnyIP(entity, constraintViolations, context);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SecurityIntelligenceNetworkPolicy entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        // Returns null rather than a list; a change to a related entity adds no checks for this
        // policy.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SecurityIntelligenceNetworkPolicy entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        // Fails whatever the entity holds: one VAL.invalidAction message with the DEL action as
        // its argument.
        MessageData messageData = new MessageData("VAL.invalidAction", entity, new String[] { ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        logger.error("Cannot delete default Security Intelligence Network Policy.");
        return constraintViolations;
    }

    private void validateDuplicateSecurityIntelligenceNetwork(SecurityIntelligenceNetworkPolicy entity,
                                                              List<MessageData> constraintViolations) {

        SortedSet<SecurityIntelligenceNetwork> whitelist = entity.getWhitelist();
        SortedSet<SecurityIntelligenceNetwork> blacklistForBlock = entity.getBlacklistForBlock();

        // Only whitelist items drive the loop. The four helpers each compare an item only with
        // blacklist items of their own kind, so a network object is never matched against a group,
        // feed or category, even when the uuid is the same.
        for (SecurityIntelligenceNetwork whitelistItem: whitelist) {
            validateDuplicateNetworkObject(constraintViolations, blacklistForBlock, whitelistItem);
            validateDuplicateNetworkGroupObject(constraintViolations, blacklistForBlock, whitelistItem);
            validateDuplicateNetworkFeed(constraintViolations,blacklistForBlock, whitelistItem);
            validateDuplicateNetworkFeedCategory(constraintViolations,blacklistForBlock,whitelistItem);

        }

    }

    /**
     * Reports a category whose uuid also appears among the blacklist categories. It adds one
     * message for each matching blacklist entry, and the message names the whitelist copy.
     */
    private void validateDuplicateNetworkFeedCategory(List<MessageData> constraintViolations,
                                                      SortedSet<SecurityIntelligenceNetwork> blacklistForBlock,
                                                      SecurityIntelligenceNetwork whitelistItem) {
        if (NetworkFeedCategory.class.isAssignableFrom(whitelistItem.getClass())) {
            NetworkFeedCategory whiteNetworkFeedCategory = (NetworkFeedCategory)whitelistItem;
            for (SecurityIntelligenceNetwork blacklistForBlockItem : blacklistForBlock) {
                if (NetworkFeedCategory.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    NetworkFeedCategory blacklistNetworkFeedCategory = (NetworkFeedCategory)blacklistForBlockItem;

                    // Identity is the uuid, not the name. For example, a category with uuid u in
                    // both lists gives one violation here, even if the two objects carry different
                    // names.
                    if (whiteNetworkFeedCategory.getUuid().equals(blacklistNetworkFeedCategory.getUuid())) {
                        logger.error("Network Feed Category can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteNetworkFeedCategory, new String[]{whiteNetworkFeedCategory.getName()});
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * Same uuid comparison as for categories, applied to network feeds.
     */
    private void validateDuplicateNetworkFeed(List<MessageData> constraintViolations,
                                              SortedSet<SecurityIntelligenceNetwork> blacklistForBlock, SecurityIntelligenceNetwork whitelistItem) {
        if (NetworkFeed.class.isAssignableFrom(whitelistItem.getClass())) {
            NetworkFeed whiteNetworkFeed = (NetworkFeed)whitelistItem;

            for (SecurityIntelligenceNetwork blacklistForBlockItem : blacklistForBlock) {

                if (NetworkFeed.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    NetworkFeed blacklistNetworkFeed = (NetworkFeed)blacklistForBlockItem;
                    if (whiteNetworkFeed.getUuid().equals(blacklistNetworkFeed.getUuid())) {
                        logger.error("Network Feed can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteNetworkFeed, new String[]{whiteNetworkFeed.getName()});
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * Same uuid comparison, applied to network object groups. The group itself is compared; its
     * members are not expanded here.
     */
    private void validateDuplicateNetworkGroupObject(List<MessageData> constraintViolations,
                                                     SortedSet<SecurityIntelligenceNetwork> blacklistForBlock,
                                                     SecurityIntelligenceNetwork whitelistItem) {
        if (NetworkObjectGroup.class.isAssignableFrom(whitelistItem.getClass())) {
            NetworkObjectGroup whiteNetworkObjectGroup = (NetworkObjectGroup)whitelistItem;

            for (SecurityIntelligenceNetwork blacklistForBlockItem : blacklistForBlock) {
                if (NetworkObjectGroup.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    NetworkObjectGroup blacklistNetworkObject = (NetworkObjectGroup)blacklistForBlockItem;

                    if (whiteNetworkObjectGroup.getUuid().equals(blacklistNetworkObject.getUuid())) {
                        logger.error("Network Group Object can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteNetworkObjectGroup, new String[]{whiteNetworkObjectGroup.getName()});
                        constraintViolations.add(messageData);
                    }
                }
            }
        }
    }

    /**
     * Same uuid comparison, applied to plain network objects.
     */
    private void validateDuplicateNetworkObject(List<MessageData> constraintViolations,
                                                SortedSet<SecurityIntelligenceNetwork> blacklistForBlock,
                                                SecurityIntelligenceNetwork whitelistItem) {
        if (NetworkObject.class.isAssignableFrom(whitelistItem.getClass())) {
            NetworkObject whiteNetworkObject = (NetworkObject)whitelistItem;

            for (SecurityIntelligenceNetwork blacklistForBlockItem : blacklistForBlock) {
                if (NetworkObject.class.isAssignableFrom(blacklistForBlockItem.getClass())) {
                    NetworkObject blacklistNetworkObject = (NetworkObject)blacklistForBlockItem;

                    if (whiteNetworkObject.getUuid().equals(blacklistNetworkObject.getUuid())) {
                        logger.error("Network Object can either be included in whitelist or in blacklist.");
                        MessageData messageData = new MessageData("VAL.SecurityIntelligenceDuplicateEntryInWhiteAndBlackList",
                                whiteNetworkObject, new String[]{whiteNetworkObject.getName()});
                        constraintViolations.add(messageData);
                    }
                }

            }

        }

    }

    private void validateNetworkListSize(SecurityIntelligenceNetworkPolicy entity, List<MessageData> constraintViolations) {

        SortedSet<SecurityIntelligenceNetwork> whitelist = entity.getWhitelist();
        SortedSet<SecurityIntelligenceNetwork> blacklistForBlock = entity.getBlacklistForBlock();

        // The limit is on the two lists together. For example, with a limit of 10, six whitelist
        // entries plus five blacklist entries give 11 and fail.
        int totalSize = whitelist.size() + blacklistForBlock.size();

        // The comparison is strict, so a total exactly equal to the limit passes. At most one
        // message is added, whatever the amount of the excess.
        if (totalSize > maxListSize) {
            MessageData messageData = new MessageData("VAL.SecurityIntelligenceExceededMaxNetworkListSize", new String[]{});
            constraintViolations.add(messageData);
            logger.error("The combined number of entries in the network whitelist and blacklist exceeded 255");
        }

    }

    /**
     * The blacklist is checked first, so its messages come before the whitelist's. Each list gets
     * its own message key and location tag.
     */
    private void validateAnyIP(SecurityIntelligenceNetworkPolicy entity, List<MessageData> constraintViolations,
                               ValidationContext context) {
        // check for black list
        validateAnyIP(entity.getBlacklistForBlock(), context, constraintViolations,
                "VAL.securityIntelligenceBlacklistPolicyUnsupportedNetwork", LOCATION_BLACKLIST);

        // check for white list
        validateAnyIP(entity.getWhitelist(), context, constraintViolations,
                "VAL.securityIntelligenceWhitelistPolicyUnsupportedNetwork", LOCATION_WHITELIST);
    }

    private void validateAnyIP(SortedSet<SecurityIntelligenceNetwork> list, ValidationContext context,
                               List<MessageData> constraintViolations, String constraintMessage, String location) {
        for (SecurityIntelligenceNetwork item : list) {
            // A plain network object is tested on its own and yields one message, carrying its
            // name, if it is an any-IP network.
            if (NetworkObject.class.isAssignableFrom(item.getClass()) &&
                    NetworkObjectUtils.isAnyIP((NetworkObject) item)) {
                MessageData messageData = new MessageData(constraintMessage, location , item,
                        new String[]{((NetworkObject) item).getName()});
                constraintViolations.add(messageData);
            }
            // A group is first flattened into allNetworks through ValidationUtils, passing this
            // validator, with nested groups included. It then yields a single message naming the
            // group, however many of its members are any-IP.
            if (NetworkObjectGroup.class.isAssignableFrom(item.getClass())) {
                List<NetworkObject> allNetworks = new ArrayList<>();
                ValidationUtils.extractNetworkObjectsFromNestedNetworkGroups(allNetworks, (NetworkObjectGroup) item,
                        context, this);
                if (allNetworks.stream().anyMatch(o -> NetworkObjectUtils.isAnyIP(o))) {
                    MessageData messageData = new MessageData(constraintMessage, location, item,
                            new String[]{((NetworkObjectGroup) item).getName()});
                    constraintViolations.add(messageData);
                }
            }
        }
    }
}
