/*
 * Rewrites show-command requests before they are forwarded and reshapes their responses, doing
 * either only off-box. A request is parsed as a ShowDataType, its original message is recorded by
 * id, and a clone is returned carrying a rebuilt ShowDataType with selected fields, an output
 * threshold and the non-null CLI entries. A response is parsed as a ShowDataType or, failing that,
 * as an ErrorListType. An error whose description starts with the configured redirect prefix
 * starts a ShowCmdResponseUploader and the method returns null. Otherwise the CLI entries are
 * de-duplicated by id, sorted numerically and marshalled back into the response.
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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShowCmdProcessor
{

    private static Logger logger = Logger.getLogger(ShowCmdProcessor.class);

    /**
     * Eager singleton; the private constructor means getInstance is the only way to reach it.
     */
    private static ShowCmdProcessor showCmdProcessor = new ShowCmdProcessor();

    /**
     * Original request messages keyed by message id; entries are added when a request is rewritten
     * and removed when that request fails or its response is processed.
     */
    private Map<String, MessageType> messageMap = null;

    /**
     * Passed to each ShowCmdResponseUploader; becomes an empty string if the lookup throws
     * IOException.
     */
    private String localUUID = null;

    private static final String SHOW_COMMAND_THRESHOLD = "show-command-threshold";

    private static final String SHOW_COMMAND_REDIRECTED_STRING = "show-command-redirected-string";

    private ShowCmdProcessor()
    {
        messageMap = new HashMap<String, MessageType>();
        try
        {
            localUUID = Util.getLocalAuthority();
        }
        catch (IOException e)
        {
            logger.error(e);
            localUUID = "";
        }
    }

    public static ShowCmdProcessor getInstance()
    {
        return showCmdProcessor;
    }

    public MessageType processMessageTypeRequest(MessageType message)
    {
        // On-box the request passes through untouched and nothing is recorded.
        if (!AppLauncher.isOffBox)
        {
            return message;
        }
        String commonLogger = String.format("For message Id: %s ", message.getMessageId());

        try
        {
            // A null parse returns the original message unchanged; a thrown parse error goes to
            // the catch below.
            ShowDataType showCommand = (ShowDataType) JibxXMLUtility.unmarshallMessage(message.getContent(),
                                                                                       ShowDataType.class);
            if (showCommand == null)
            {
                return message;
            }

            messageMap.put(message.getMessageId(), message);

            // The clone is what gets modified; the original stays as recorded in messageMap. Only
            // cdataRequired, configAction, errors, the output-as-file flag and the CLI list reach
            // the new ShowDataType.
            MessageType modifiedMessageType = (MessageType) message.clone();
            ShowDataType modifiedShowDataType = new ShowDataType();
            modifiedShowDataType.setCdataRequired(showCommand.isCdataRequired());
            modifiedShowDataType.setConfigAction(showCommand.getConfigAction());
            modifiedShowDataType.setErrors(showCommand.getErrors());

            // The comparison ignores case, so "TRUE" also enables file output; any other value
            // leaves both the flag and the threshold untouched.
            if ("true".equalsIgnoreCase(showCommand.getShowCommandOutputAsFile()))
            {
                modifiedShowDataType.setShowCommandOutputAsFile("true");
                // Defaults to 1000000 when the property is absent; a non-numeric value makes
                // parseLong throw, and the catch then returns the original message.
                long showCommandThreshold = Long
                        .parseLong(NgfwMgrPropUtil.getProperty(SHOW_COMMAND_THRESHOLD, "1000000"));
                logger.debug("Show Command Threshold (bytes):" + showCommandThreshold);
                long threshold = modifiedMessageType.getThreshold();
                logger.debug("Manager configured  Threshold (bytes):" + threshold);
                // The effective threshold is the smaller of the two, with a non-positive manager
                // value meaning none. With a config of 1000000: manager 0 gives 1000000, manager
                // 500000 gives 500000, manager 2000000 gives 1000000.
                if (threshold <= 0)
                {
                    logger.debug("No threshold configured from Manager");
                    modifiedMessageType.setThreshold(showCommandThreshold);
                }
                else if (threshold <= showCommandThreshold)
                {
                    logger.debug("Setting the threshold passed from Manager: " + threshold);
                    modifiedMessageType.setThreshold(threshold);
                }
                else
                {
                    logger.error("Threshold from Manager is greater than FTD limit. Using the threshold from configs instead: "
                            + showCommandThreshold);
                    modifiedMessageType.setThreshold(showCommandThreshold);
                }
            }

            List<CliType> modifiedCliTypeList = new ArrayList<CliType>();

            modifiedShowDataType.setCliList(modifiedCliTypeList);

            List<CliType> cliList = showCommand.getCliList();
            // Null entries are dropped; the rest are the same objects, not copies. If getCliList
            // returns null, the loop throws and the catch returns the original message.
            for (CliType cliType : cliList)
            {
                CliType modifiedCliType = cliType;
                if (modifiedCliType != null)
                {
                    logger.debug(String.format(commonLogger + "Adding cli with id %s and data %s to request",
                                               modifiedCliType.getId(),
                                               MaskUtil.getMaskedData(modifiedCliType.getString())));
                    modifiedCliTypeList.add(modifiedCliType);
                }
            }
            modifiedMessageType.setContent(JibxXMLUtility.marshallMessage(modifiedShowDataType));
            return modifiedMessageType;
        }
        catch (Throwable ex)
        {
            // Any failure drops the recorded entry and falls through to return the unmodified
            // original.
            messageMap.remove(message.getMessageId());
        }
        return message;
    }

    public MessageType processMessageResponse(MessageType response, CcmCommunicatorInterface ccmInterface,
                                              MessageRouter messageRouter)
    {
        if (!AppLauncher.isOffBox)
        {
            return response;
        }
        try
        {
            String messageId = response.getMessageId();
            String commonLogger = String.format("For message Id: %s ", messageId);

            String content = response.getContent();
            logger.trace(String.format(commonLogger + "received response %s ", MaskUtil.getMaskedData(content)));

            List<CliType> cliTypeList = null;
            ShowDataType showDataType = null;
            try
            {
                // A parse failure is treated as "not a ShowDataType" and handled through the
                // error-list path below.
                showDataType = (ShowDataType) JibxXMLUtility.unmarshallMessage(content, ShowDataType.class);
                logger.debug(String.format(commonLogger + "No ShowDataType response "));
            }
            catch (Throwable t)
            {
                // content does not have ShowDataType
                logger.error(t);
            }
            if (showDataType == null)
            {

                // If this parse throws, or yields null, the outer catch returns the response with
                // its content unchanged.
                ErrorListType errorListObject = (ErrorListType) JibxXMLUtility.unmarshallMessage(content,
                                                                                                 ErrorListType.class);
                List<ErrorType> errorTypes = errorListObject.getErrorTypeList();
                if (errorTypes != null)
                {
                    for (ErrorType errorType : errorTypes)
                    {
                        DescriptionType description = errorType.getDescription();
                        logger.debug(String.format(commonLogger + " ErrorType severity %s description %s",
                                                   errorType.getSeverity(),
                                                   MaskUtil.getMaskedData(description.getString())));
                        // The prefix is read again for each error and defaults to "XML response
                        // too big:".
                        String showCommandRedirectedString = NgfwMgrPropUtil
                                .getProperty(SHOW_COMMAND_REDIRECTED_STRING, "XML response too big:");
                        // On the first matching description, the response is handed to a new
                        // uploader thread, and null is returned in place of a response; the
                        // finally block still removes the map entry.
                        if (description.getString().startsWith(showCommandRedirectedString))
                        {
                            ShowCmdResponseUploader showCmdResponseUploader =
                                new ShowCmdResponseUploader(description.getString(), response, ccmInterface,
                                                            messageRouter, localUUID);
                            showCmdResponseUploader.start();
                            return null;
                        }
                    }
                }
            }
            else
            {
                cliTypeList = showDataType.getCliList();
            }
            // An error list with no matching description reaches here with no CLI list, so its
            // content is replaced by an empty ShowDataType. Duplicate ids keep the last entry: ids
            // "2", "1", "2" leave two entries.
            Map<String, CliType> cliMap = new HashMap<String, CliType>();
            if (cliTypeList != null)
            {
                for (CliType cliType : cliTypeList)
                {
                    cliMap.put(cliType.getId(), cliType);
                }
            }

            List<CliType> finalCliList = new ArrayList<CliType>();
            finalCliList.addAll(cliMap.values());
            // Ids are compared as trimmed integers, so "9" sorts before " 10", though string order
            // would put "10" first. A non-numeric id throws, and the catch returns the response
            // with its original content, since the content is only replaced after sorting.
            Collections.sort(finalCliList, new Comparator<CliType>()
            {
                @Override
                public int compare(CliType cliType1, CliType cliType2)
                {
                    int cliId1 = Integer.parseInt(cliType1.getId().trim());
                    int cliId2 = Integer.parseInt(cliType2.getId().trim());
                    return (cliId1 - cliId2);
                }
            });
            if (showDataType == null)
            {
                showDataType = new ShowDataType();
            }
            showDataType.setCliList(finalCliList);
            response.setContent(JibxXMLUtility.marshallMessage(showDataType));
            return response;
        }
        catch (Throwable t)
        {
            logger.error("", t);
        }
        finally
        {
            // Runs on every exit, including the null return for redirected output, so each
            // response clears its request's entry.
            messageMap.remove(response.getMessageId());
        }
        return response;
    }
}
