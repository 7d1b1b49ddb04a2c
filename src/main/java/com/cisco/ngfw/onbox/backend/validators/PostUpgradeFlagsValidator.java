/*
 * Keeps REST clients from changing post-upgrade flags, while other request sources may change
 * them. A REST update may not set showPostUpgradeDialog to true, and may not change the feature
 * list held in the stored flags. Create and delete return null instead of a list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.PostUpgradeFlags;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PostUpgradeFlagsValidator extends ManagementEntityValidator<PostUpgradeFlags> {

    Logger logger = LoggerFactory.getLogger(PostUpgradeFlagsValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, PostUpgradeFlags entity,
            ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PostUpgradeFlags entity,
            ManagementEntityValidationContext context) {
        List<MessageData> messageDataList = new ArrayList<MessageData>(0);
        // Only a true value is checked, and only for REST requests. Setting it false is always
        // allowed.
        if (entity.getShowPostUpgradeDialog()) {
            if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
                logger.error("The showPostUpgradeDialog cannot be set to true from the Rest call");
                MessageData messageData = new MessageData("VAL.showPostUpgradeDialogCannotBeTrue");
                messageDataList.add(messageData);
            }
        }

        //Validate updatedFeatureList with featureListFromDB, they should match.
        Collection<PostUpgradeFlags> postUpgradeFlags = context.getAll(PostUpgradeFlags.class, new ContextParam());
        // The stored flags are read through the context, and only the first object found is
        // compared.
        Iterator<PostUpgradeFlags> postUpgradeFlagsIterator = postUpgradeFlags.iterator();
        ArrayList<String> featurelistFromDB = null;
        if (postUpgradeFlagsIterator.hasNext()) {
            final PostUpgradeFlags postUpgradeFlag = postUpgradeFlagsIterator.next();
            // Both lists are cast to ArrayList, so the model must return that list type.
            featurelistFromDB = (ArrayList<String>) postUpgradeFlag.getFeatureList();
        }
        final ArrayList<String> updatedFeatureList = (ArrayList<String>) entity.getFeatureList();
        // The lists must be the same size, and the stored list must contain every updated entry.
        // Order does not matter. Example: stored [A, B] and update [B, A] passes, while update [A]
        // fails on size.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            if ((updatedFeatureList.size() != featurelistFromDB.size()) || (!featurelistFromDB.containsAll(updatedFeatureList))) {
                logger.error("The list of features cannot be modified");
                MessageData messageData = new MessageData("VAL.postUpgradefeaturelistChanged");
                messageDataList.add(messageData);
            }
        }

        return messageDataList;
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final PostUpgradeFlags entity,
            final ManagementEntityValidationContext context) {
        return null;
    }
}
