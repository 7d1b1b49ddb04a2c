package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.LinaInterfaceJsonStore;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.ComputeChecksumUtils;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * This class extends the LinaCommunicatorImpl class functionality to support
 * Getting Interface updates from Lina Interface Events and Responses.
 * 
 * @see LinaCommunicatorImpl
 */
public class LinaCommunicatorImplSupportingInterfaceUpdates extends
		LinaCommunicatorImpl implements LinaCommunicatorInterface, MsgHandler {

	private static Logger logger = Logger
			.getLogger(LinaCommunicatorImplSupportingInterfaceUpdates.class);

	/**
	 * A second reference to the same handler passed to the parent;
	 * setMessageLayerCommunicationHandler does not update it, so sends here use the
	 * parent's current handler instead.
	 */
	private CommunicationInterface msgLayerCommunicationHandler;

	// Store the flag to check if there is any NodeStatus query received from UM
	// before. This flag is set to true after sending interface request msg to
	// Lina.
	// It is reset after receiving the interface response/event from lina.
	private static volatile boolean isNodeStatusQueryFromUM = false;

	private static final String GET_INTERFACES = "GetInterfaces";

	public LinaCommunicatorImplSupportingInterfaceUpdates(
			BlockingDeque<ResponseTrigger> responseQ) {
		super(responseQ);
	}

	public LinaCommunicatorImplSupportingInterfaceUpdates(
			BlockingDeque<ResponseTrigger> responseQ,
			CommunicationInterface messageLayerCommunicationHandler,
			BlockingDeque<ClusteringMessage> linaMWriterQ) {
		super(responseQ, messageLayerCommunicationHandler, linaMWriterQ);
		this.msgLayerCommunicationHandler = messageLayerCommunicationHandler;
	}

	@Override
	public boolean handle(MessageType msg) {
		AddressType toAddress = null;
		// Client id 3 is UM
		if ((toAddress = msg.getTo()) != null
				&& toAddress.getClientId().intValue() == 3) {
			logger.debug(StringUtils.getPrintableMessage(msg,
					"Received Message with Client Id as UM :"));
		} else {
			logger.info(StringUtils.getPrintableMessage(msg,
					"Received Message with Client Id as CD :"));
		}
		String msgName = msg.getName();
		switch (msgName) {
		case "Cd-Interface-Event":
			extractInterfaceContentFromMessage(msg);
			break;
		case "Cd-Interface-Response":
			extractInterfaceContentFromMessage(msg);
			// Only a response closes the pending request made by
			// sendLinaInterfaceChangesQueryToLina; an unsolicited event has no entry to remove.
			getRequestResponseMessageMap().removeEntry(msg);
			break;
		default:
			// Returning here skips the true below, so the parent's result decides whether the
			// message counts as handled.
			return super.handle(msg);
		}
		return true;
	}

	@Override
	public void registerHandlers() {
		logger.info("Registering Handlers for LinaCommunicator");
		super.registerHandlers();
		CommunicationInterface cm = getMessageLayerCommunicationHandler();
		cm.registerHandler("Cd-Interface-Event", this);
		cm.registerHandler("Cd-Interface-Response", this);
	}

	/**
	 * This function is used to extract the interfaceModel information present
	 * in the input message. ClusteringMessage is retrieved from the input
	 * message's content, JsonData is extracted. Check for any change in the
	 * Interface Changes from the previous one. If there is a change in
	 * Interface, Store the InterfaceChanges in StateStore and Then Send
	 * NodeStatus to UM if node Status query is received else Sent NodeStateEvent
	 * 
	 * @param msg
	 *            Input Message from Lina
	 */
	public void extractInterfaceContentFromMessage(MessageType msg) {
		// The clustering tag is added before unmarshalling; the content is also overwritten on msg
		// itself, so later readers see the tagged form.
		msg.setContent(StringUtils.addClusteringTag(msg.getContent()));
		logger.info(StringUtils.getPrintableMessage(msg,
				"Handling Lina Interface Event/Response Changes "));
		try {
			ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility
					.unmarshallMessage(msg.getContent(),
							ClusteringMessage.class);
			String jsonData = responseMessage.getJsonData();
			String interfaceChangeChecksum = ComputeChecksumUtils
					.computeChecksumForString(jsonData);
			// If no checksum was stored before, any payload counts as a change and is saved.
			if (HelperUtils.getLinaInterfaceChangesChecksum() != null
					&& interfaceChangeChecksum.equals(HelperUtils
							.getLinaInterfaceChangesChecksum())) {
				// Same interface data: UM is only answered if it asked; unsolicited events with no
				// change send nothing.
				if (isNodeStatusQueryFromUM) {
					getMsgRouter().getCcmCommunicator()
							.sendNodeStatusResponseMessage();
				} else {
					logger.info("There is no change in Lina Interface settings from the Events. Not Sending NodeStatus to UM");
				}
			} else {
				logger.info("Lina Interface changes detected. Need to Send NodeStatus to UM");
				logger.trace("JSON DATA:" + jsonData
						+ "\nInterfaceChangeChecksum: "
						+ interfaceChangeChecksum);
				storeLinaInterfaceChangesInJsonStore(
						responseMessage.getJsonData(),
						interfaceChangeChecksum);
			}
		} catch (Exception e) {
			logger.error("Interface Response/Event messages Unmarshalling Error ",
					e);
		} finally {
			// Cleared in finally so one query answers one message; a failed message still consumes
			// the pending query flag.
			isNodeStatusQueryFromUM = false;
		}
	}

	/**
	 * This function is used to store the jsonContent and checksum of the
	 * Interface changes to the State Store. This function sends the
	 * NodeStateEvent or NodeStatus to UM after Storing the Interface Changes.
	 * 
	 * @param jsonContent
	 *            jsonContent of interfaceModel information
	 * @param checksum
	 *            checksum of the interface information
	 */
	public void storeLinaInterfaceChangesInJsonStore(String jsonContent,
			String checksum) {
		logger.debug("Storing InterfaceChanges to State Store");
		try {
			LinaInterfaceJsonStore linaInterfaceJsonStore = new LinaInterfaceJsonStore(
					jsonContent, checksum);
			StateStore.getStateStoreInstance().saveLinaInterfaceJsonChanges(
					linaInterfaceJsonStore);
		} catch (Exception e) {
			logger.error("Invalid Json Content or Checksum", e);
		}
		// A pending UM query gets a NodeStatus response; otherwise the change is pushed as a
		// NodeStateEvent.
		if (isNodeStatusQueryFromUM) {
			getMsgRouter().getCcmCommunicator().sendNodeStatusResponseMessage();
		} else {
			getMsgRouter().getCcmCommunicator().sendNodeStateEventMessage();
		}
	}

	/**
	 * This function is used to Send Query to Lina to get entire LinaInterface
	 * Information.
	 */
	@Override
	public void sendLinaInterfaceChangesQueryToLina() {
		MessageType linaInterfaceChangesQuery = new MessageType();
		linaInterfaceChangesQuery
				.setName("Cd-Interface-Request");
		// Registers the request so the matching Cd-Interface-Response can be removed in handle.
		this.updateRequestResponseMapForOutgoingMessage(linaInterfaceChangesQuery);
		// Client id 1 is CD, client id 0 is Lina
		AddressType from = new AddressType();
		from.setClientId(1);
		AddressType to = new AddressType();
		to.setClientId(0);
		linaInterfaceChangesQuery.setFrom(from);
		linaInterfaceChangesQuery.setTo(to);
		linaInterfaceChangesQuery.setContent(GET_INTERFACES);
		// Set before sending, so a response handled on another thread finds the pending query.
		isNodeStatusQueryFromUM = true;
		getMessageLayerCommunicationHandler().sendMsg(linaInterfaceChangesQuery);
		logger.info("Sent LinaInterfaceQuery to get entire LinaInterface information.");
	}
}
