/*
 * Maps a request to a new handler, chosen by the type that CSDConstants derives from the request.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.model.RequestModel;

public class RequestHandlerFactory {
	
	public RequerstHandlerType getRunnableRequestHandlerBasedOnType(final RequestModel requestModel) {
		CSDConstants.RequestType requestType = CSDConstants.getRequestType(requestModel);
		switch (requestType) {
		case TROUBLESHOOT_FILE_GENERATION:
			// Handlers are built with a null model; RequestHandler supplies the real one through
			// setReqModel before processing.
			TroubleshootGenerationRequestHandler tsGenerationRequestHandler = new TroubleshootGenerationRequestHandler(
					null);
			return tsGenerationRequestHandler;
		case FILE_GENERATION_STATUS_CHECK:
			StatusCheckRequestHandler statusCheckRequestHandler = new StatusCheckRequestHandler(null);
			return statusCheckRequestHandler;
		case FILE_RESEND:
			TroubleshootGenerationRequestHandler tsResendRequestHandler = new TroubleshootGenerationRequestHandler(
					null);
			// A resend reuses the generation handler class, told apart only by this flag.
			tsResendRequestHandler.setResendRequest(true);
			return tsResendRequestHandler;
		default:
			// Null tells RequestHandler to log the request and skip it.
			return null;
		}
	}
}
