/*
 * Adds a package-specific rule to disk file validation: only one HostScan package file may exist.
 * The expected file extension is always .pkg, whatever the entity.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * HostScanPackageFileValidator - validator for HostScanPackageFile file objects.
 *
 */
@Component
public class HostScanPackageFileValidator extends DiskFileObjectValidator<HostScanPackageFile> {
    private static final String EXT = ".pkg";

    @Override
    protected void checkDiskFileContent(ActionType action, HostScanPackageFile entity, List<MessageData> messages,
            ValidationContext context) {
        MessageData error = validateSinglePackage(action, entity, context);
        // At most one message is added per call.
        if (error != null) {
            messages.add(error);
        }
    }

    private MessageData validateSinglePackage(ActionType action, HostScanPackageFile entity,
            ValidationContext context) {
        // Only creation is limited; other actions pass. The lookup uses the entity's runtime class
        // and the requesting user's name. Even one existing object yields VAL.invalidAction with
        // the action as its data.
        if (action == ActionType.CREATE) {
            ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName());
            Collection<? extends HostScanPackageFile> pkgs = context.getAll(entity.getClass(), contextParam);

            if (pkgs != null && !pkgs.isEmpty()) {
                return new MessageData("VAL.invalidAction", action, new String[0]);
            }
        }

        return null;
    }

    @Override
    protected String getExpectedFileExtension(HostScanPackageFile entity, List<MessageData> messages) {
        return EXT;
    }
}
