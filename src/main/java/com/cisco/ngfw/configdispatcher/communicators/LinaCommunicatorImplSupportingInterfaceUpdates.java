package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.LinaInterfaceJsonStore;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.ComputeChecksumUtils;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class LinaCommunicatorImplSupportingInterfaceUpdates extends LinaCommunicatorImpl
		implements LinaCommunicatorInterface, MsgHandler {
	private static Logger logger = Logger.getLogger(LinaCommunicatorImplSupportingInterfaceUpdates.class);
	private CommunicationInterface msgLayerCommunicationHandler;
	/**
	 * Static flag, so it is shared by every instance. It is set just before an interface request
	 * goes to Lina, and it is cleared in the finally block of extractInterfaceContentFromMessage.
	 * The next interface event or response therefore consumes it, whatever the outcome.
	 */
	private static volatile boolean isNodeStatusQueryFromUM=false;
	private static final String GET_INTERFACES="GetInterfaces";
	private static LinaCommunicatorInterface linaCommunicatorInterface=null;

	/**
	 * Creates a communicator with only the response trigger queue.
	 * 
	 * @param deque
	 */
	public LinaCommunicatorImplSupportingInterfaceUpdates(BlockingDeque<ResponseTrigger> deque) {
		super(deque);
	}

	/**
	 * Creates a communicator bound to the given message layer handler.
	 * 
	 * @param deque
	 * @param messageLayerCommunicationHandler
	 * @param linaEventQueue
	 */
	public LinaCommunicatorImplSupportingInterfaceUpdates(BlockingDeque<ResponseTrigger> deque,
			CommunicationInterface messageLayerCommunicationHandler, BlockingDeque<ClusteringMessage> linaEventQueue) {
		super(deque, messageLayerCommunicationHandler, linaEventQueue);
		this.msgLayerCommunicationHandler=messageLayerCommunicationHandler;
	}
	
	/**
	 * Makes the shared instance anew on the given handler, once for each start of the dispatcher.
	 * @param triggerQ 
	 * @param m_linaCommunicationHandler
	 * @param linaEventQ
	 * @return the shared LinaCommunicatorInterface
	 */
	public static LinaCommunicatorInterface getNewInstance(BlockingDeque<ResponseTrigger> triggerQ,CommunicationHandler m_linaCommunicationHandler, BlockingDeque<ClusteringMessage> linaEventQ){
		linaCommunicatorInterface= new LinaCommunicatorImplSupportingInterfaceUpdates(triggerQ,m_linaCommunicationHandler, linaEventQ);
		return linaCommunicatorInterface;
	}

	@Override
	public boolean handle(MessageType message) {
		AddressType toAddress;
		// Client id 3 only changes the log level here. Routing below depends on the message name
		// alone.
		if ((toAddress = message.getTo()) != null
				&& toAddress.getClientId().intValue() == 3) {
			logger.debug(StringUtils.getPrintableMessage(message, "Received Message with Client Id as UM :"));
		} else {
			logger.info(StringUtils.getPrintableMessage(message, "Received Message with Client Id as CD :"));
		}
		switch (message.getName()) {
		case "Cd-Interface-Event":
			extractInterfaceContentFromMessage(message);
			break;
		// After processing, the pending entry registered by sendLinaInterfaceChangesQueryToLina is
		// removed, because this response closes that request cycle.
		case "Cd-Interface-Response":
			extractInterfaceContentFromMessage(message);
			//As the current waited Request - Response cycle is complete, removing the Message from Map.
			getRequestResponseMessageMap().removeEntry(message);
			break;
		default:
			// Any other name goes to the parent handler, and its result is returned as is.
			return super.handle(message);
		}
		return true;
	}
	
	@Override
	public void registerHandlers() {
		logger.info("Registering Handlers for LinaCommunicator");
		// The parent handlers are registered first, then the two interface message names this
		// class handles itself.
		super.registerHandlers();
		CommunicationInterface cm = this.getMessageLayerCommunicationHandler();
		cm.registerHandler("Cd-Interface-Event", this);
		cm.registerHandler("Cd-Interface-Response", this);
	}
	
	/**
	 * This Method extracts json content from ClusteringMessage and process the content.
	 * If there is no change in json Content, then it directly replies to the requester in case of query from UM i.e isNodeStatusQueryFromUM = true
	 * @param MessageType msg
	 */
	public void extractInterfaceContentFromMessage(MessageType msg) {
		// The content is wrapped with the clustering tag before it is unmarshalled as a
		// ClusteringMessage.
		msg.setContent(StringUtils.addClusteringTag(msg.getContent()));
		logger.info(StringUtils.getPrintableMessage(msg, "Handling Lina Interface Event/Response Changes "));
		/* extract messages and store them appropriately */
		try {
			ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(),ClusteringMessage.class);
			String jsonData=responseMessage.getJsonData();
			String interfaceChangeChecksum= ComputeChecksumUtils.computeChecksumForString(jsonData);
			// The new checksum is compared with the stored one. While nothing is stored yet, the
			// first data received always counts as a change.
			if(HelperUtils.getLinaInterfaceChangesChecksum()!=null && interfaceChangeChecksum.equals(HelperUtils.getLinaInterfaceChangesChecksum())){
				if(isNodeStatusQueryFromUM==true){
					/*There is no change in Lina Interface settings reported from the Nic Card. Saying Okay to Update Manager */
					getMsgRouter().getCcmCommunicator().sendNodeStatusResponseMessage();
				}
				else{
					logger.info("There is no change in Lina Interface settings from the Events. Not Sending NodeStatus to UM");	
				}
			}
			else{
				logger.info("Lina Interface changes detected. Need to Send NodeStatus to UM");
				logger.trace("JSON DATA:"+jsonData+"\nInterfaceChangeChecksum: "+interfaceChangeChecksum);
				// Storing also notifies the UM, so no separate reply is sent from this branch.
				storeLinaInterfaceChangesInJsonStore(responseMessage.getJsonData(), interfaceChangeChecksum);
			}
		} catch (Exception e) {
			logger.error("Interface Response/Event messages Unmarshalling Error ", e);
		} finally{
			//resetting isNodeStatusQueryFromUM to false, once NodeStatus Message is sent to UM
			isNodeStatusQueryFromUM=false;	
		}
	}
	

	/* Store the json data */
	public void storeLinaInterfaceChangesInJsonStore(String jsonContent,String checksum) {
		logger.debug("Storing InterfaceChanges to State Store");

		try {
			LinaInterfaceJsonStore linaInterfaceJsonStore=new LinaInterfaceJsonStore(jsonContent,checksum);
			StateStore.getStateStoreInstance().saveLinaInterfaceJsonChanges(linaInterfaceJsonStore);
		} catch (Exception e) {
			logger.error("Invalid Json Content or Checksum", e);
		}
		/* Reply to a pending UM query, otherwise trigger NodeStateEvent message to UM to notify that Interface
		 * change is done
		 */
		if(isNodeStatusQueryFromUM == true){
			getMsgRouter().getCcmCommunicator().sendNodeStatusResponseMessage();
		}
		else{
			getMsgRouter().getCcmCommunicator().sendNodeStateEventMessage();
		}

	}


	@Override
	public void sendLinaInterfaceChangesQueryToLina(){
		/*Querying Lina for entire Interface Settings*/
		MessageType linaInterfaceChangesQuery = new MessageType();
		linaInterfaceChangesQuery.setName("Cd-Interface-Request");
		// The request is registered before sending, so its response can be matched and removed in
		// handle.
		updateRequestResponseMapForOutgoingMessage(linaInterfaceChangesQuery);

		AddressType from = new AddressType();
		// Sent from client 1 to client 0.
		from.setClientId(1);
		AddressType to = new AddressType();
		to.setClientId(0);

		linaInterfaceChangesQuery.setFrom(from);
		linaInterfaceChangesQuery.setTo(to);
		linaInterfaceChangesQuery.setContent(GET_INTERFACES);
		// This marks the next interface event or response as the answer to a UM query.
		isNodeStatusQueryFromUM = true;
		getMessageLayerCommunicationHandler().sendMsg(linaInterfaceChangesQuery);
		logger.info("Sent LinaInterfaceQuery to get entire LinaInterface information.");
	}
	
	/**
	 * @return the linaCommunicatorInterface
	 */
	public static LinaCommunicatorInterface getInstance() {
		return linaCommunicatorInterface;
	}

}
