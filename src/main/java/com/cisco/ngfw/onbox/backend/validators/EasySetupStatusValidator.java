/*
 * Blocks creation of the easy setup status until two marker files exist on disk: the EULA
 * acceptance file and the password-changed file. Each missing file logs an error and adds its own
 * violation, so both can be reported at once. Update and delete add no checks and return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EasySetupStatusValidator extends ManagementEntityValidator<EasySetupStatus> {
    private static Logger logger = LoggerFactory.getLogger(EasySetupStatusValidator.class);

    @Value("${eulaAgreement.location}")
    protected String eulaAgreementFileDir;

    @Value("${eulaAgreement.file}")
    protected String eulaAgreementFile;

    /**
     * This value is relocated and used as one path, unlike the EULA file, which is split into a
     * directory value and a file-name value.
     */
    @Value("${passwdChanged.file}")
    public String passwdChangedFile;

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               EasySetupStatus entity,
                                               ManagementEntityValidationContext context) {
        // Update performs no checks and returns null rather than a list.
        return null;
    }

    /* Sanity check: need to verify eula agreement before update easy setup */
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               EasySetupStatus entity,
                                               ManagementEntityValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();

        // The directory and file name are joined by plain string concatenation with no separator
        // added. The directory value therefore needs its own trailing separator for the path to
        // point inside it.
        final String eulaFilePath = Utils.relocateFile(eulaAgreementFileDir + eulaAgreementFile);
        final File eulaFile = new File(eulaFilePath);

        // Only the file's existence is tested; its contents are never read.
        if(!eulaFile.exists()) {
            logger.error("Eula has not been accepted, unable to update easysetup status.");
            final MessageData msgData = new MessageData("VAL.updateEasysetupStatusWithoutEula");
            constraintViolations.add(msgData);
        }

        /* Sanity check: need to verify password is changed before update easy setup */
        final File passwordFile = new File(Utils.relocateFile(passwdChangedFile));

        // This is checked even when the EULA file is missing, so one create attempt reports every
        // unmet prerequisite.
        if(!passwordFile.exists()) {
            logger.error("Password has not been changed, unable to update easysetup status.");
            final MessageData msgData = new MessageData("VAL.updateEasysetupStatusWithoutPasswordChange");
            constraintViolations.add(msgData);
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
                                               EasySetupStatus entity,
                                               ManagementEntityValidationContext context) {
        // Delete performs no checks and returns null.
        return null;
    }

}
