/*
 * Adds one create-time rule to scheduled backup jobs: after the inherited job checks, a masked
 * encryption key is rejected.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BackupScheduledValidator extends JobExecutionScheduledValidator<BackupScheduled> {

    /**
     * Field name that the violation is attached to.
     */
    protected static final String ENCRYPTIONKEY = "encryptionKey";

    @Override
    protected List<MessageData> validateCreate(ActionType action, BackupScheduled entity,
            ManagementEntityValidationContext context) {
        // The inherited result may be null and is replaced so the new rule can append.
        List<MessageData> msgs = super.validateCreate(action, entity, context);
        if (msgs == null) msgs = new ArrayList<>();

        //A masked encryption key is rejected.
        if (entity.getEncryptionKey() != null && entity.getEncryptionKey().isMasked()) {
            // Shows fixed asterisks, never the key value.
            msgs.add(new MessageData("VAL.backupInvalidEncryptionKey", ENCRYPTIONKEY, entity, new String[] {"*********"}));
        }

        return msgs;
    }
}
