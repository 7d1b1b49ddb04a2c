package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;

import java.io.IOException;
import java.net.URI;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * This class represents the handler class for websocket connection.
 *  
 */

public class WebsocketConnectionHandler {

    /**
     * Only set by initWebsocket; shutDownConnection needs it to be non-null.
     */
    private WebsocketClientEndpoint websocketClientEndPoint;

    private String websocketURL;

    /**
     * Here the instance fields are,
     *                              1.WebsocketClientEndPoint
     *                              2.WebSocketURL     
     * The class Constructor takes in the WebSocketUrl and return the instance of this class. 
     * @param websocketURL of type String.
     */
    public WebsocketConnectionHandler(String websocketURL) {
        this.websocketURL = websocketURL;
    }

    /**
     * This method initiate the websocket connection.
     * @returns WebsocketClientEndPoint
     */
    public WebsocketClientEndpoint initWebsocket() {
        // init websocket
        try {
            websocketClientEndPoint = new WebsocketClientEndpoint(new URI(this.websocketURL));
        } catch (Exception e) {
            LogUtil.error(WebsocketConnectionHandler.class, e.getMessage(), e);
            // Wrapped unchecked, which also covers a malformed URL passed to new URI.
            throw new RuntimeException(e);
        }
        return websocketClientEndPoint;
    }

    /**
     * shuts down the current WebSocket connection
     */
    public void shutDownConnection() {
        CloseReason reason = new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE,"CSD is disabled by the user so closing the connection");
        Session userSession = websocketClientEndPoint.getUserSession();
        // Closing the session makes the container call the endpoint's onClose, which runs the local
        // cleanup; a session already closed has had its onClose.
        try {
            if (userSession != null) {
                userSession.close(reason);
            }
        } catch (IOException e) {
            LogUtil.error(WebsocketConnectionHandler.class, e.getMessage(), e);
        }
    }

}
