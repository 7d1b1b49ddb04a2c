package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * This class represents client endpoint which is used to communicate with
 * remote web socket server.
 * 
 */
@ClientEndpoint(configurator = UserAwareConfigurator.class)
public class WebsocketClientEndpoint {
    
    /**
     * Set by onOpen and cleared by onClose; sendMessage and sendFileInChunks dereference it, so
     * they fail with a NullPointerException once the session is closed.
     */
    private Session userSession = null;
    private WebSocketContainer container;
    
    // 1 mb size buffer for sending bytes
    private static final int BYTE_BUFFER_SIZE = 1024 * 1024;
    private TextMessageHandler textMessageHandler;
    /**
     * Used with TimeUnit.HOURS in onOpen, so a ping goes out every 6 hours; the log line there
     * says "minutes".
     */
    private static final int PING_INTERVAL = 6;
    /**
     * Created once per endpoint and shut down in onClose; a shut-down executor rejects new tasks,
     * so a reopened session needs a new endpoint.
     */
    private ScheduledExecutorService pingService = Executors.newSingleThreadScheduledExecutor();

    /**
     *  
     * @param endpointURI - dynamic websocket url
     */
    public WebsocketClientEndpoint(URI endpointURI) {
        try {
            container = ContainerProvider.getWebSocketContainer();
            // connectToServer may call onOpen before it returns, so onOpen must not depend on
            // textMessageHandler, which is only assigned on the next line.
            container.connectToServer(this, endpointURI);
            textMessageHandler = new TextMessageHandler(this);
        } catch (Exception e) {
            LogUtil.error(WebsocketClientEndpoint.class, e.getMessage(), e);
            // Wrapped unchecked so callers of the constructor need no throws clause; no endpoint
            // is returned when the connection fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return session object for current session
     */
    public Session getUserSession() {
        return userSession;
    }

    /**
     * sets the userSession with input session object 
     * @param userSession object of Session to be set as user session 
     */
    public void setUserSession(Session userSession) {
        this.userSession = userSession;
    }

    /**
     * This callback hook is called when a new connection is established.
     * @param userSession
     *            the user-session which is opened.
     */
    @OnOpen
    public void onOpen(Session userSession) {
        LogUtil.info(WebsocketClientEndpoint.class, "Session created successfully");
        this.userSession = userSession;
        Thread pingExecutor = new PingPongExecutor(userSession);
        // The thread object is only used as a Runnable by pingService, so its daemon flag does not
        // affect the executor's own worker thread.
        pingExecutor.setDaemon(true);
        LogUtil.info(WebsocketClientEndpoint.class, "Starting the ping-pong thread executor service with ping interval of "+PING_INTERVAL + " minutes");
        // Initial delay 0 sends the first ping right away; fixed delay means the next one is timed
        // from the end of the previous run.
        pingService.scheduleWithFixedDelay(pingExecutor, 0 , PING_INTERVAL, TimeUnit.HOURS);
    }

    /**
     * This callback hook is called when web socket connection is closed.
     * 
     * @param userSession
     *            the user-session which is opened.
     * @param reason
     *            the reason for connection close
     */
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        // Cleared first so later sends fail fast instead of writing to a closed session.
        this.userSession = null;
        LogUtil.info(WebsocketClientEndpoint.class, "Session closed successfully");
        LogUtil.info(WebsocketClientEndpoint.class, "Shutting down the ping-pong thread executor service");
        pingService.shutdownNow();
        // Throws a NullPointerException if the constructor never got as far as creating the
        // handler.
        textMessageHandler.cleanUp();

        try {
            // Only on FTD is the connection re-enabled after a close; a failure there is logged
            // and not rethrown, so closing always completes.
            if (CSDConstants.NGFWEnvironment.FTD.equals(CSDExecutor.ngfwEnvironment)) {
                CSDExecutor.enableWebSocketConnectionOnFTD();
            }
         }catch (Exception e) {
                LogUtil.info(WebsocketClientEndpoint.class, "Executor is failed", e);
            }
    }
    
    
    /**
     * TAC will not send text message to CSD on any request so this callback hook is actually not needed
     * But there is Web Application Identification which is enabled on FTD web socket connection when CSD feature has been enabled on FTD 
     * which actually sends us a handshake message "Server recieved connection" as soon as web socket connection is established
     * So to skip this message we have added below block and handling the same. 
     * 
     * This callback hook is called when new text message arrived
     * @param message text message 
     */
    @OnMessage(maxMessageSize = 512000)
    public void onMessage(String message) {
        LogUtil.info(WebsocketClientEndpoint.class, "Message received : "+message);
        // Comparison ignores case; a matching handshake text never reaches textMessageHandler.
        if(message.equalsIgnoreCase(CSDConstants.CDX_HANDSHAKE_MESSAGE)) {
            LogUtil.info(WebsocketClientEndpoint.class, "Handshake message : "+ message + " received from CDX. Skipping this message for further processing. Wait for new message");
            return ;
        }   
        // Every other text message goes to the handler, including the empty string.
        textMessageHandler.handleMessage(message);
    }

    /**
     * TAC will not send binary message to CSD on any request so this callback hook is actually not needed
     * However, in case if they send us we will warn CSD user that such a request arrives 
     *  
     * This callback hook is called when new binary message arrived
     * @param buffer input byte buffer
     */
    @OnMessage(maxMessageSize = 256)
    public void handleBinaryMessage(byte[] buffer) {
        // Frames over 256 bytes are refused by the container before this method runs; the payload
        // is only logged, never used.
        LogUtil.warn(WebsocketClientEndpoint.class, "NGFW device should not get the binary request from TAC. Something wrong happend at TAC side");
    }
    
    /**
     * This callback hook is called when new Pong message arrived
     * @param pongMessage pong message sent by other endpoint
     */
    @OnMessage
    public void handlePongMessage(PongMessage pongMessage) {
        LogUtil.info(WebsocketClientEndpoint.class, "Pong message received");
    }
    
    
    /**
     * Sends  the message to the server
     * @param message text message
     */
    public void sendMessage(String message) {
        LogUtil.info(WebsocketClientEndpoint.class, "Sending json message to websocket - " + message);
        // Asynchronous send: the method returns before delivery, and errors are not reported here.
        userSession.getAsyncRemote().sendText(message);
    }
    
    /**
     *  This method reads the input file and sends file contents parts to server web-socket server. 
     * @param fileName file full name with full path 
     */
    public void sendFileInChunks(String fileName) throws Exception{
            RandomAccessFile  randomAcessFile = null;
            FileChannel inChannel = null;
            try {
                randomAcessFile = new RandomAccessFile(fileName, "r");
                inChannel = randomAcessFile.getChannel();
                // Two buffers are needed because one chunk must be held back until the next read
                // shows whether it is the last.
                ByteBuffer buffer = ByteBuffer.allocate(BYTE_BUFFER_SIZE);
                ByteBuffer bufferCopy = ByteBuffer.allocate(BYTE_BUFFER_SIZE);
                // Read one chunk ahead; an empty file gives 0 or -1 here, so no frame is sent at
                // all.
                int readBuffer = inChannel.read(buffer);
                while(readBuffer > 0) {
                    buffer.flip();
                    // Moves the chunk just read into bufferCopy, leaving buffer free for the
                    // look-ahead read.
                    bufferCopy.put(buffer);
                    buffer.clear();
                    // The look-ahead read decides the isLast flag of the frame sent below.
                    // Example: a 2.5 MB file is sent as 1 MB and 1 MB with false, then 0.5 MB with
                    // true.
                    readBuffer = inChannel.read(buffer);
                    bufferCopy.flip();
                    if(readBuffer > 0)
                        userSession.getBasicRemote().sendBinary(bufferCopy, false);
                    else
                        userSession.getBasicRemote().sendBinary(bufferCopy, true);
                    // Resets bufferCopy for the next chunk; the blocking basic send has already
                    // finished with it by this point.
                    bufferCopy.clear();
                }
            } catch (FileNotFoundException e) {
               LogUtil.error(WebsocketClientEndpoint.class, e.getMessage(), e);
               throw e;
            } catch(IOException ioe) {
                LogUtil.error(WebsocketClientEndpoint.class, ioe.getMessage(), ioe);
                throw ioe;
            }finally {
                // Both handles are closed whether or not reading or sending failed.
                if(inChannel != null)
                    inChannel.close();
                if(randomAcessFile != null)
                    randomAcessFile.close();
            }
            
    }

}
