package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responsible for forming Config XML request to send it to LINA.
 *
 */
public class ConfigXmlRequestHandler extends AbstractCdMessageHandler {
	
	private static Logger logger = Logger.getLogger(ConfigXmlRequestHandler.class);
	
	/**
	 * Populate the response Map with the response sent by Lina. 
	 * 
	 * @param context UM context
	 * @param commandResponse response sent by the LINA process
	 * @return configXmlRespMap Map containing the response
	 * @throws MessageHandlerException 
	 */
	@Override
	protected Map<String, Object> populateAndReturnResponseMap(
			Context context, MessageType commandResponse) throws MessageHandlerException {

		Map<String, Object> configXmlRespMap = new HashMap<String, Object>();
		// The whole Lina response is stored unparsed, so the caller interprets its content.
		configXmlRespMap.put("CONFIG_XML_RESPONSE", commandResponse);
		return configXmlRespMap;
	}

	/**
	 * Form the request message that needs to be sent to Lina for getting config.xml from
	 * running-config.
	 * 
	 * @param context UM context.
	 * @return MessageType
	 * @throws MessageHandlerException
	 */
	@Override
	protected MessageType formCommandRequestFromContext(Context context)
										throws MessageHandlerException {

		// The message is built elsewhere and passed in whole under "CONFIG_XML"; a missing entry
		// gets the same error as a null context.
		if (null == context || null == context.get("CONFIG_XML")) {
			throw new MessageHandlerException("Context cannot be null");
		}
		MessageType configXmlMsg = (MessageType)context.get("CONFIG_XML");
		// The caller's message object is changed in place with a new id, so reusing it after
		// sending never repeats an id.
		configXmlMsg.setMessageId(HelperUtils.getNextMessageId());
		logger.debug(StringUtils.getPrintableMessage(configXmlMsg, "Sending config XML request to LINA"));
		return configXmlMsg;
	}

}
