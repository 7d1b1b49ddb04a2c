/*
 * Rewrites show-command requests going from the manager to the device and normalizes the device's
 * responses on the way back, but only when AppLauncher.isOffBox is set; otherwise both methods
 * return messages unchanged. processMessageTypeRequest records each request in messageMap by
 * message id and returns a clone carrying a rebuilt ShowDataType with a bounded output threshold.
 * processMessageResponse later removes that entry and deduplicates the CLI results and orders them
 * by numeric id. When the device reports that its output went to a file, it instead hands the
 * response to a ShowCmdResponseUploader thread and returns null. A single eagerly created instance
 * holds the map and the local authority string.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.DescriptionType;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.ShowDataType;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShowCmdProcessor {

    private static Logger logger = Logger.getLogger(ShowCmdProcessor.class);
    /**
     * Eagerly built singleton; getInstance always returns this object, so messageMap is shared by
     * every caller.
     */
    private static ShowCmdProcessor showCmdProcessor = new ShowCmdProcessor();

    /**
     * Original requests keyed by message id. An entry is removed when its request fails to be
     * rewritten or when its response has been processed.
     */
    private Map<String, MessageType> messageMap = null;
    private String localUUID = null;

    private static final String SHOW_COMMAND_THRESHOLD = "show-command-threshold";
    private static final String SHOW_COMMAND_REDIRECTED_STRING = "show-command-redirected-string";

    private ShowCmdProcessor() {
        messageMap = new HashMap<>();
        try {
            // The local authority string later becomes part of the upload path for redirected
            // output. On IOException it falls back to an empty string rather than failing
            // construction.
            localUUID = Util.getLocalAuthority();
        } catch (IOException e) {
            logger.error(e);
            localUUID = "";
        }
    }

    public static ShowCmdProcessor getInstance() {
        return showCmdProcessor;
    }

    /*
     * update fields in message from manager to fit device needs.
     */
    public MessageType processMessageTypeRequest(MessageType message) {

        if (!AppLauncher.isOffBox) {
            return message;
        }

        String commonLogger = String.format("For message Id: %s ", message.getMessageId());

        try {
            ShowDataType showCommand = (ShowDataType) JibxXMLUtility.unmarshallMessage(message.getContent(), ShowDataType.class);
            // Content that does not parse as ShowDataType yields null here, and the original
            // message is returned unchanged.
            if (showCommand == null) {
                return message;
            }
            messageMap.put(message.getMessageId(), message);
            // The threshold and content changes below are applied to this clone, not to the
            // message stored in messageMap.
            MessageType modifiedMessageType = (MessageType) message.clone();

            // A fresh ShowDataType receives only the cdata flag, config action, errors,
            // output-as-file flag and CLI list, so any other field of the request is not carried
            // over.
            ShowDataType modifiedShowDataType = new ShowDataType();
            modifiedShowDataType.setCdataRequired(showCommand.isCdataRequired());
            modifiedShowDataType.setConfigAction(showCommand.getConfigAction());
            modifiedShowDataType.setErrors(showCommand.getErrors());

            if ("true".equalsIgnoreCase(showCommand.getShowCommandOutputAsFile())) {
                // indicate that output needs to be set to a file
                modifiedShowDataType.setShowCommandOutputAsFile("true");

                // The device limit comes from the show-command-threshold property, defaulting to
                // 1000000 bytes. A non-numeric property value throws NumberFormatException, which
                // the outer catch turns into returning the original message.
                long showCommandThreshold = Long.parseLong(
                        NgfwMgrPropUtil.getProperty(SHOW_COMMAND_THRESHOLD, "1000000"));
                logger.debug("Show Command Threshold (bytes):" + showCommandThreshold);
                long threshold = modifiedMessageType.getThreshold();
                logger.debug("Manager configured  Threshold (bytes):" + threshold);

                // Example with the default limit of 1000000: a manager threshold of 0 becomes
                // 1000000, 500000 stays 500000, and 2000000 is capped to 1000000.
                if (threshold <= 0) {
                    logger.debug("No threshold configured from Manager");
                    modifiedMessageType.setThreshold(showCommandThreshold);
                } else if (threshold <= showCommandThreshold) {
                    logger.debug("Setting the threshold passed from Manager: " + threshold);
                    modifiedMessageType.setThreshold(threshold);
                } else {
                    logger.error("Threshold from Manager is greater than FTD limit. Using the threshold from configs instead: " + showCommandThreshold);
                    // resetting to the threshold from configs
                    modifiedMessageType.setThreshold(showCommandThreshold);
                }
            }

            List<CliType> modifiedCliTypeList = new ArrayList<>();
            modifiedShowDataType.setCliList(modifiedCliTypeList);

            List<CliType> cliList = showCommand.getCliList();
            // Null entries are dropped; the remaining entries are the same CliType objects as in
            // the parsed request, not copies.
            for (CliType cliType : cliList) {
                CliType modifiedCliType = cliType;
                if (modifiedCliType != null) {
                    logger.debug(String.format(commonLogger + "Adding cli with id %s and data %s to request", modifiedCliType.getId(), MaskUtil.getMaskedData(modifiedCliType.getString())));
                    modifiedCliTypeList.add(modifiedCliType);
                }
            }

            modifiedMessageType.setContent(JibxXMLUtility.marshallMessage(modifiedShowDataType));
            return modifiedMessageType;
        } catch (Throwable ex) {
            messageMap.remove(message.getMessageId());
        }
        return message;
    }

    /*
     * This function process and updates response format to Display it properly in Manager and return the message.
     */
    public MessageType processMessageResponse(MessageType response, CcmCommunicatorInterface ccmInterface, MessageRouter messageRouter) {

        if (!AppLauncher.isOffBox) {
            return response;
        }

        try {
            String messageId = response.getMessageId();

            String commonLogger = String.format("For message Id: %s ", messageId);
            String content = response.getContent();
            logger.trace(String.format(commonLogger + "received response %s ", MaskUtil.getMaskedData(content)));
            List<CliType> cliTypeList = null;

            ShowDataType showDataType = null;
            try {
                // If unmarshalling fails, the error is logged and showDataType stays null, which
                // sends the content down the ErrorListType path.
                showDataType = (ShowDataType) JibxXMLUtility.unmarshallMessage(content, ShowDataType.class);
                logger.debug(String.format(commonLogger + "No ShowDataType response "));
            } catch (Throwable t) {
                logger.error(t);
            }

            if (showDataType == null) {
                ErrorListType errorListObject = (ErrorListType) JibxXMLUtility.unmarshallMessage(content, ErrorListType.class);
                List<ErrorType> errorTypes = errorListObject.getErrorTypeList();
                String showCommandRedirectedString = null;
                DescriptionType description = null;
                if (errorTypes != null) {
                    for (ErrorType errorType : errorTypes) {
                        description = errorType.getDescription();
                        logger.debug(String.format(commonLogger + " ErrorType severity %s description %s", errorType.getSeverity(), MaskUtil.getMaskedData(description.getString())));
                        showCommandRedirectedString = NgfwMgrPropUtil.getProperty(SHOW_COMMAND_REDIRECTED_STRING, "XML response too big:");
                        // The prefix comes from show-command-redirected-string, defaulting to "XML
                        // response too big:". The first matching error starts the uploader thread
                        // and null is returned, so the caller forwards nothing now. The uploader
                        // reports back through messageRouter once the archive has been
                        // transferred.
                        if (description.getString().startsWith(showCommandRedirectedString)) {
                            ShowCmdResponseUploader showCmdResponseUploader = new ShowCmdResponseUploader(description.getString(), response, ccmInterface, messageRouter,
                                    localUUID);
                            showCmdResponseUploader.start();
                            return null;
                        }
                    }
                }
            } else {
                cliTypeList = showDataType.getCliList();
            }

            // Keying by id drops duplicates; a later entry for an id replaces the earlier one.
            Map<String, CliType> cliMap = new HashMap<>();

            if (cliTypeList != null) {
                for (CliType cliType : cliTypeList) {
                    cliMap.put(cliType.getId(), cliType);
                }
            }

            List<CliType> finalCliList = new ArrayList<>();
            finalCliList.addAll(cliMap.values());
            // Ids are compared as trimmed integers, so " 10" sorts after "9". An id that does not
            // parse throws, and the outer catch returns the response with its content unmodified.
            Collections.sort(finalCliList, new Comparator<CliType>() {

                public int compare(CliType cliType1, CliType cliType2) {
                    int cliId1 = Integer.parseInt(cliType1.getId().trim());
                    int cliId2 = Integer.parseInt(cliType2.getId().trim());
                    return cliId1 - cliId2;
                }

            });

            // An error list without a redirect reaches this point with no CLI entries, so its
            // content is replaced by an empty ShowDataType.
            if (showDataType == null)
                showDataType = new ShowDataType();
            showDataType.setCliList(finalCliList);
            response.setContent(JibxXMLUtility.marshallMessage(showDataType));
            return response;
        } catch (Throwable t) {
            logger.error("", t);
        } finally {
            // Runs on every path, including the null return after starting an upload, so the
            // request entry never outlives its response.
            messageMap.remove(response.getMessageId());
        }
        return response;
    }
}
