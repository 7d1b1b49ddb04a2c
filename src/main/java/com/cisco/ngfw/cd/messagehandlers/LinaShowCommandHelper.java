/*
 * Sends show commands to LINA and maps each command string to its output.
 * formCommandRequestFromContext reads the String[] under SHOW_COMMANDS, numbers the commands from
 * 0 as cli ids and marshals them into a SHOW_XML_REQUEST. populateAndReturnResponseMap unmarshals
 * the stored request and the reply, then pairs them by cli id in request order. Two reply shapes
 * that are not a show list become special maps instead: a FIPS running-config query answered by an
 * "XML no output" error, and a bare status 50 reply.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.ShowDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinaShowCommandHelper extends AbstractCdMessageHandler {


    private final String CONTINUE = "continue";
    private final String MERGE = "merge";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String LINA_SHOW_REQ_MESSAGE = "SHOW_XML_REQUEST";
    /**
     * Context key that callers fill with a String[] of commands before the request is formed; the
     * other command-list keys here are not read by this class.
     */
    public static final String SHOW_COMMANDS = "SHOW_COMMANDS";
    public static final String SHOW_FIPS_MODE_COMMANDS = "SHOW_FIPS_MODE_COMMANDS";
    public static final String SHOW_RUNNING_CONFIG_FAILOVER_COMMANDS = "SHOW_RUNNING_CONFIG_FAILOVER_COMMANDS";
    public static final String LIST_ANY_CONNECT_PACKAGES_COMMANDS = "LIST_ANY_CONNECT_PACKAGES_COMMANDS";
    private static Logger logger = Logger.getLogger(LinaShowCommandHelper.class);
    private final String ERROR = "error";
    private final String INFO = "info";

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType commandResponse)
            throws MessageHandlerException {

        if (null == commandResponse) {
            throw new MessageHandlerException("Show command got null response");
        }
        
        // The request is read back from getCommandRequest(), so its cli ids are the ones assigned
        // in createShowMessage.
        ShowDataType showRequest = (ShowDataType) JibxXMLUtility.unmarshallMessage(getCommandRequest().getContent(),
                ShowDataType.class);

        ShowDataType showResponse = null;

        try {
            showResponse = (ShowDataType) JibxXMLUtility.unmarshallMessage(commandResponse.getContent(), ShowDataType.class);
        }
        catch (ClassCastException e)
        {
        	// A cast failure is treated as an error-list reply, but only when the request was
        	// exactly the single FIPS running-config command; for example, an error described as
        	// "XML no output" returns a one-entry map of that command constant to "XML no output".
        	List<CliType> cliTypeList = showRequest.getCliList();
        	if(cliTypeList.size() == 1 && cliTypeList.get(0).getString().trim().equals(Constants.SHOW_RUNNING_CONFIG_FIPS))
        	{
        		logger.error("Response is returned as ErrorList not as ShowDataType");
        		ErrorListType errorList = (ErrorListType) JibxXMLUtility.unmarshallMessage(commandResponse.getContent(), ErrorListType.class);
        		if(errorList.getErrorTypeList() != null && errorList.getErrorTypeList().size() > 0)
        		{
        			for (ErrorType error : errorList.getErrorTypeList())
        			{
        				if(error.getDescription().getString().equals("XML no output"))
        				{
        					Map<String, Object> responseMap = new HashMap<String, Object>();
        					responseMap.put(Constants.SHOW_RUNNING_CONFIG_FIPS, "XML no output");
        					return responseMap;
        				}
        			}
        			
        		}
        		
        	}
        	else
        	{
        		logger.error("ClassCastException while parsing show command response", e);
        	}
        }
        catch(Exception e)
        {
        	// Other parse failures only log and leave showResponse null, so the checks below
        	// decide the outcome.
        	logger.error("Exception while parsing show command response", e);
        }
        
        // A null response whose content equals the status 50 element, ignoring case, returns a
        // status map keyed by command instead of reaching the invalid-response error.
        if (null == showResponse && commandResponse.getContent().equalsIgnoreCase("<status>50</status>"))
        {
            Map<String, Object> responseMap = new HashMap<String, Object>();
            List<CliType> cliTypeList = showRequest.getCliList();
            for (CliType eachCli : cliTypeList)
            {
                responseMap.put(eachCli.getString(), "<status>50</status>");
                return responseMap;

            }
        }
        // A null showResponse reaching this point makes getCliRequestResponsePair throw.
        return getCliRequestResponsePair(showRequest, showResponse);

    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {

        // A missing context and a missing SHOW_COMMANDS entry both give the same "Context cannot
        // be null" error.
        if (null != context && null != context.get(SHOW_COMMANDS)) {
            String[] show_commands = (String[]) context.get(SHOW_COMMANDS);
            return createShowMessage(show_commands);
        }
        throw new MessageHandlerException("Context cannot be null");
    }

    /**
     * Create a show message to be sent to LINA based on the show commands
     * 
     * @param showCommands
     * @return
     */
    private MessageType createShowMessage(String[] showCommands) {

        ShowDataType showDataType = new ShowDataType();

        // creating and adding cliList to showDataType
        List<CliType> clis = new ArrayList<CliType>();
        // Each id is the command's position as a string ("0", "1", ...), and the reply is later
        // matched on these ids.
        int cli_id = 0;
        for (String command : showCommands) {
            CliType cli = new CliType();
            cli.setId(Integer.toString(cli_id++));
            cli.setString(command);

            clis.add(cli);
        }
        showDataType.setCliList(clis);

        showDataType.setConfigAction(MERGE);
        showDataType.setErrors(CONTINUE);

        // instruct ASA to always return the cliRequest string as part of
        // response
        showDataType.setCdataRequired(TRUE);

        MessageType messageType = new MessageType();
        messageType.setMessageId(HelperUtils.getNextMessageId());

        messageType.setContent(JibxXMLUtility.marshallMessage(showDataType));

        messageType.setName(LinaShowCommandHelper.LINA_SHOW_REQ_MESSAGE);

        logger.debug(StringUtils.getPrintableMessage(messageType, "Show message to LINA from ConfigDispatcher:"));

        return messageType;
    }

    /**
     * @param showRequest
     * @param showResponse
     * @throws MessageHandlerException
     */
    Map<String, Object> getCliRequestResponsePair(ShowDataType showRequest, ShowDataType showResponse)
            throws MessageHandlerException {
        // Reply CLIs are indexed by id, then the request list is walked so the LinkedHashMap keeps
        // request order. For example, request ids 0 and 1 with a reply only for 1 give a one-entry
        // map for command 1, and the missing one is only traced. A duplicate reply id keeps the
        // last reply, and a duplicate command string keeps the later output.
        Map<String, CliType> responseById = new HashMap<String, CliType>();
        if (null == showResponse) {
            logger.error("invalid response received for show request");
            throw new MessageHandlerException("Response for show command is invalid");
        }
        // Create a map of the response keyed by the cli id

        for (CliType resp : showResponse.getCliList()) {
            responseById.put(resp.getId(), resp);
        }

        Map<String, Object> cliReqResponseMap = new LinkedHashMap<String, Object>();

        // build the list of responses corresponding to each of the show
        // requests
        for (CliType request : showRequest.getCliList()) {
            CliType response = responseById.get(request.getId());
            if (response == null) {
                logger.trace("Request=" + request.getString());
                for (Map.Entry<String, CliType> e : responseById.entrySet()) {
                    logger.trace("Key=" + e.getKey() + " Value:" + e.getValue().getString());
                }
            } else {
                // Runs before the output is stored and only changes the reply's type to info for
                // md5 verify commands on files under disk0:/csm/; the map itself keeps just the
                // reply string.
                convertErrorToInfoForLinaFileCliResponse(request, response);
                cliReqResponseMap.put(request.getString(), response.getString());
            }
        }
        return cliReqResponseMap;
    }

	private void convertErrorToInfoForLinaFileCliResponse(CliType request, CliType response) {
		if(request.getString().contains("failover exec mate verify /md5 disk0:/csm/")) {
			logger.debug("Changing Error type to Info as it is cli response for lina file");
			response.setType(INFO);
		}
	}

    @Override
    public void handle(MessageType message) {
        // Inbound messages go straight to the shared message router; this helper keeps no state of
        // its own for them.
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);

    }
}
