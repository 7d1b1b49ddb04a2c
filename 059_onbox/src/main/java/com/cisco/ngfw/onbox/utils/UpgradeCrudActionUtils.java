/*
 * Turns an upgrade script exit code into message text by looking the code up in
 * FtdLeanUpgradeCrudConstants.EXIT_CODE_2_ERROR_MESSAGE. A mapped code builds the message from its
 * key. An unmapped code is logged and builds the generic unexpected-exit-code message, with the
 * code passed as an argument.
 */
package com.cisco.ngfw.onbox.utils;

import static com.cisco.ngfw.onbox.exceptions.messages.FtdLeanUpgradeMessageTemplateNames.VAL_UNEXPECTED_EXIT_CODE;

import com.cisco.ngfw.onbox.constants.FtdLeanUpgradeCrudConstants;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeCrudActionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeCrudActionUtils.class);

    public String getErrorMessageByCode(final int exitCode) {
        String errMsg = FtdLeanUpgradeCrudConstants.EXIT_CODE_2_ERROR_MESSAGE.get(exitCode);
        MessageData msgData;
        if (null == errMsg) {
            LOGGER.error("getErrorMessageByCode - unexpected exit code from the script: " + exitCode);
            errMsg = VAL_UNEXPECTED_EXIT_CODE;
            // Example: code 99 gives MessageData(VAL_UNEXPECTED_EXIT_CODE, "99"), so the code goes
            // to MessageData as an argument instead of being appended to the finished text.
            msgData = new MessageData(errMsg, exitCode + "");
        } else {
            msgData = new MessageData(errMsg);
        }
        return msgData.getMessage();
    }

}
