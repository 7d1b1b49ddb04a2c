/*
 * Connects to a per-peer Unix domain socket, registers one service id with the tunnel there, and
 * exchanges framed messages made of a tunnel header, an optional guaranteed header and a payload.
 * Outgoing messages go sendMessage → send → channelWrite under the instance monitor. Incoming
 * bytes are read without blocking and assembled over repeated readAndProcessMessage calls, with
 * partial state kept in fields; processTunnelMessage then handles session, ack and reset control
 * or hands data to the registered handlers on a shared thread pool. In guaranteed mode one message
 * at a time waits for its ack: the sender waits on the monitor and is woken by the reader's ack,
 * by checkMessageTimeout, or by a disconnect. Failed waits schedule reconnect on a shared
 * scheduler guarded by reconnectLock; connect must be called before sending, and disconnect stops
 * further reconnects.
 */
package com.cisco.sftunnel;

import com.cisco.ngfw.utils.CustomExecutors;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.ngfw.utils.logger.LogUtil;
import com.cisco.sftunnel.file.FileStreamer;
import com.cisco.sftunnel.message.AckMessage;
import com.cisco.sftunnel.message.GuaranteedHeader;
import com.cisco.sftunnel.message.MessageNotReceivedException;
import com.cisco.sftunnel.message.ResetMessage;
import com.cisco.sftunnel.message.SessionMessage;
import com.cisco.sftunnel.message.TunnelData;
import com.cisco.sftunnel.message.TunnelHeader;
import com.cisco.sftunnel.message.TunnelMessage;
import com.cisco.sftunnel.message.TunnelMessageHandler;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jnr.unixsocket.UnixSocketAddress;
import jnr.unixsocket.UnixSocketChannel;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class TunnelClient {

    static {
        // The runtime name has the form pid@host, so stripping from the @ leaves the process id.
        // MDC is per thread, so this covers only the class-loading thread, and callback threads
        // put it again in run().
        String PID = ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", "");
        MDC.put("PID", PID);
    }

    final static Logger logger = LogUtil.getLogger(TunnelClient.class);
    /**
     * Service id of the registration message that register() sends right after connecting.
     */
    public static final short TUNNEL_SERVICE_REQUEST = 8197;
    public static final short CONFIG_COMMUNICATION_MANAGER_SERVICE_ID = 9009;
    public static final String UDS_FILE_NAME = "UDS_FILE_NAME";
    public static final short MESSAGE_VERSION = 1;
    protected boolean bGuaranteedDelivery = false;
    protected String peerUuid = "not set";
    protected short serviceId = 0;
    public static final String RESOURCE_TEMPORARILY_UNAVAILABLE = "Resource temporarily unavailable";
    protected FileStreamer fileTunnel;
    protected TunnelReaderWriter tunnelReader;
    /**
     * Shared by every client instance; each received data message is handed to its handlers on one
     * of these threads.
     */
    protected static ExecutorService executor = Executors
            .newCachedThreadPool(CustomExecutors.customThreadFactory("TunnelClientES"));
    protected static long SESSION_TIMEOUT = 30 * 1000; // millis
    /**
     * Used both as the wait for a session to become active and as the age after which
     * checkMessageTimeout fails a pending guaranteed message.
     */
    protected static long ACK_TIMEOUT = 30 * 1000;
    /**
     * Longest wait for an ACK or for a previous message's ACK before sendMessage gives up; in the
     * pending-ACK loop a full timeout also schedules a reconnect.
     */
    protected static long WAIT_ERROR_TIMEOUT = 300 * 1000;
    /**
     * Static and shared by all clients, and overwritten from the property on every _connect, so
     * the last connect decides the write retry limit for everyone.
     */
    private static int RESOURCE_RETRY_COUNT = 5;
    private static String RESOURCE_RETRY_COUNT_STR = "sftunnel-resource-retry-count";


    protected int reconnectInterval = 30;// seconds
    protected static ScheduledExecutorService reconnectService = Executors.newScheduledThreadPool(5,
            CustomExecutors.customThreadFactory("TCReconnectES"));
    /**
     * Guards reconnectFuture and reconnectRetryRequired, which reconnect(), the scheduled
     * reconnect task, _connect and disconnect all touch from different threads.
     */
    protected Object reconnectLock = new Object();
    protected ScheduledFuture reconnectFuture = null;
    /**
     * Volatile because the log helpers and isReconnecting-style readers see it outside the
     * monitor; setSession and establishSession write it under the monitor.
     */
    protected volatile int sessionId = 0; // 0 means no session
    protected AtomicBoolean sessionActive = new AtomicBoolean(false);
    /**
     * Data messages are numbered from 1 and setSession resets this to 1; index 0 is left to the
     * session handshake ACK, which processTunnelMessage recognises by index 0.
     */
    protected short localMessageIndex = 1;
    protected short remoteMessageIndex;
    /**
     * Holds the one guaranteed message awaiting its ACK; sendMessage waits while it is set, and
     * the reader matches incoming ACKs against it.
     */
    protected TunnelMessage messagePendingAck = null;
    protected AtomicBoolean bShutdown = new AtomicBoolean(false);
    protected UnixSocketChannel channel;
    protected ArrayList<TunnelMessageHandler> messageHandlers = new ArrayList<TunnelMessageHandler>();
    
    // Part-of-Read-Data (Pending-Read-Data)
    TunnelHeader  header;
    GuaranteedHeader gHeader;
    ByteBuffer dataBuffer;
    /**
     * Reads are nonblocking, so a header can arrive over several calls; these buffers keep the
     * bytes read so far and are replaced with fresh ones once full.
     */
    private ByteBuffer headerReadBuffer = ByteBuffer.allocate(TunnelHeader.SIZE);
    private ByteBuffer gHeaderReadBuffer = ByteBuffer.allocate(GuaranteedHeader.SIZE);
    
    /**
     * Starts at construction time, so an estblishSessionDuringSend within ACK_TIMEOUT of creating
     * the client is skipped as if a request were already in flight.
     */
    private long sessionSentTime = System.currentTimeMillis();
    
    /**
     * Set when reconnect() is called while the scheduled reconnect is due or running, so that a
     * successful run keeps the schedule for one more attempt instead of cancelling it.
     */
    private boolean reconnectRetryRequired = false;

    /*
     * Creates a client without guaranteed delivery.
     */
    public TunnelClient(String peerUuid, short serviceId) {
    	this(peerUuid, serviceId, false);
    }
    
    /**
     * Guaranteed delivery must match the peer's mode, because it changes the wire framing: each
     * message then carries a guaranteed header after the tunnel header.
     */
    public TunnelClient(String peerUuid, short serviceId, boolean guaranteedDelivery) {
        this.peerUuid = peerUuid;
        this.serviceId = serviceId;
        this.bGuaranteedDelivery = guaranteedDelivery;
    }

    public boolean connect() throws IOException, InterruptedException {
        // Clearing the shutdown flag lets reconnect() schedule again after an earlier
        // disconnect().
        this.bShutdown.set(false);
        return _connect(true);
    }

    protected boolean _connect(boolean isUserTriggered ) throws IOException, InterruptedException {
        // Closes any old channel first and resets the session id, session flag and pending
        // message, so each connect starts a fresh session.
        _disconnect();
        RESOURCE_RETRY_COUNT = NgfwMgrPropUtil.getInt(RESOURCE_RETRY_COUNT_STR, 5);
        //Todo - conn.sox should not be hard-coded
        String soxFileName = "/var/sf/peers/" + this.peerUuid + "/" + NgfwMgrPropUtil.getProperty(UDS_FILE_NAME,"conn.sox");
        logger.debug("sox file:" + soxFileName);

        // connect this client to the tunnel reader
        UnixSocketAddress address = new UnixSocketAddress(new File(Util.relocate(soxFileName)));
        this.channel = UnixSocketChannel.open();
        this.channel.connect(address);
        // Non-blocking mode is set only after the connect succeeds, and reads from then on may
        // return partial data, which is why the read state lives in fields.
        this.channel.configureBlocking(false);
        TunnelReaderWriter.registerClient(this);

        logger.debug(String.format("Connecting to peer: " + this.peerUuid + ", tunnel client connected on service %d",
                this.serviceId));

        // Register for this service id with the tunnel
        register();

        debug("connection established");

        if (this.bGuaranteedDelivery) {
            establishSession();
            synchronized (this) {
                // Released early by setSession's notifyAll when the handshake completes, or by
                // _disconnect; otherwise returns after ACK_TIMEOUT with the session still
                // inactive.
                wait(ACK_TIMEOUT);
            }
            // a reconnect started meanwhile, so a user-triggered connect reports failure
            synchronized (reconnectLock) {
                // A reconnect scheduled while this caller waited means the channel it set up may
                // be replaced, so a user-triggered connect fails here; the reconnect task itself
                // passes false and never throws this.
                if (isUserTriggered && reconnectFuture != null) {
                    throw new IOException("sftunnel restarted");
                }
            }

            if (sessionActive.get()) {
                debug("session established");
                return true;
            }
            warn("session timeout");
            return false;
        }
        return true;
    }

    /**
     * Logs why the client is not active but never throws; the channel is null after _disconnect
     * closes it successfully.
     */
    public synchronized boolean isActive() {

        if (channel == null) {
            logger.error("CHANNEL IS NULL");
        }

        if (channel != null && !channel.isConnected()) {
            logger.error("CHANNEL " + channel + " IS NOT CONNECTED");
        }

        return (channel != null && channel.isConnected());
    }

    public synchronized void setReconnectInterval(int interval /* seconds */) {
        this.reconnectInterval = interval;
    }

    public synchronized int getReconnectInterval() {
        return this.reconnectInterval;
    }

    protected synchronized void estblishSessionDuringSend() throws IOException, InterruptedException {

        // Throttles session requests: with the last request sent at 100000 ms and now at 120000
        // ms, 100000 + 30000 > 120000 so nothing is sent; at 131000 ms a new request goes out.
        if (sessionSentTime + ACK_TIMEOUT > System.currentTimeMillis()) {
            debug("Already a session establishment is in progress");
            return;
        }

        establishSession();

    }

    protected synchronized void establishSession() throws IOException, InterruptedException {

        if (this.bGuaranteedDelivery == false) {
            // no need for session if messages are not guaranteed
            return;
        }

        // A new id is made when there is none or when an active session is being renegotiated; a
        // pending, not yet active id is kept so a repeated request does not change it
        // mid-handshake.
        if (this.sessionId == 0 || sessionActive.get()) {

            this.debug("generating new session id...");
            // The millisecond clock is truncated to its low 32 bits to form the id.
            this.sessionId = new Long(System.currentTimeMillis()).intValue();
        }

        this.sessionActive.set(false);

        // winner is decided based on UUID comparison
        String myUuid = Util.getLocalAuthority();
        // Only the side whose UUID sorts first (ignoring case) proposes a session id; the other
        // sends a reset, and the peer answers a reset by running establishSession itself and, as
        // master, sending its session message.
        if (myUuid.compareToIgnoreCase(peerUuid) < 0) {
            debug("i'm the session master");
            sendSessionMessage();
        } else {
            debug("i'm the session slave");
            sendResetMessage();
        }

        sessionSentTime = System.currentTimeMillis();
    }

    protected void sendSessionMessage() throws IOException, InterruptedException {
        this.debug("sending session message with id " + this.sessionId);
        this.send(new SessionMessage(this.serviceId, this.sessionId));
    }

    protected void sendResetMessage() throws IOException, InterruptedException {
        this.debug("sending session reset");
        this.send(new ResetMessage(this.serviceId));
    }

    /**
     * Called from the reader when the handshake completes or the first valid data message arrives;
     * notifyAll wakes _connect and sendMessage waiting for the session.
     */
    protected synchronized void setSession(int sessionId) throws IOException {
        this.sessionId = sessionId;
        this.localMessageIndex = 1;
        this.sessionActive.set(true);
        this.notifyAll();
    }

    /**
     * The payload is the service id encoded little-endian, sent under the fixed tunnel service
     * request id rather than this client's own id.
     */
    protected void register() throws IOException, InterruptedException {
        TunnelMessage m = new TunnelMessage(TunnelClient.TUNNEL_SERVICE_REQUEST,
                new TunnelData(this.serviceId, ByteOrder.LITTLE_ENDIAN));
        this.send(m);
    }
    
    /**
     * Synchronized, and every wait below releases the monitor, so the reader thread can enter
     * setSession and the ACK handling while a sender is blocked here.
     */
    public synchronized void sendMessage(TunnelMessage message) throws IOException, InterruptedException {

        if (!isActive()) {
            throw new NotConnectedException();
        }
        
        if (this.bGuaranteedDelivery) {

            if (sessionActive.get() == false) {
            	// Waits once; if the session is still inactive the message is not queued but
            	// fails, after possibly asking the peer for a session.
            	this.wait(ACK_TIMEOUT);
                if (sessionActive.get() == false) {
                    warn("No session established, message not received");
                    estblishSessionDuringSend();
                    warn(String.format("[peer %s] session request sent at %s..current message delivery failed", peerUuid,sessionSentTime));
                    throw new MessageNotReceivedException();
                }
            }

            // Only one guaranteed message may be in flight, so later senders queue here until the
            // ACK handling clears messagePendingAck and calls notifyAll.
            while (messagePendingAck != null) {
                long beforeWait = System.currentTimeMillis();
                this.wait(WAIT_ERROR_TIMEOUT);
                // A wait that ran its full WAIT_ERROR_TIMEOUT is taken as a stuck tunnel: a
                // reconnect is scheduled and this message fails.
                if (System.currentTimeMillis() - beforeWait >= WAIT_ERROR_TIMEOUT) {
                    logger.error("Client for peer " + peerUuid + ": wait timeout.");
                    reconnect();
                    throw new NotConnectedException();
                }
                // _disconnect clears the session and notifies, so a sender woken by a disconnect
                // leaves here instead of sending into a closed channel.
                if (sessionActive.get() == false) {
                    throw new NotConnectedException();
                }
            }

            // Post-increment: the message carries the current index and the next message gets the
            // one after.
            message.setGuaranteedHeader(new GuaranteedHeader((short) 0, sessionId, localMessageIndex++));
            message.setSentTime(System.currentTimeMillis());
            // Set before the write so an ACK read back quickly can be matched; the ACK handler
            // needs this monitor, so it cannot run until the wait below releases it.
            messagePendingAck = message;
            try {
                this.send(message);
                this.debug("waiting for response...");
            } catch (Exception ex) {
                logger.error("error while sending message ", ex);
                messagePendingAck = null;
                throw ex;
            }
            try {
            	// Woken by the matching ACK, by checkMessageTimeout after ACK_TIMEOUT, or by
            	// _disconnect; only isAcked decides the outcome.
            	wait(WAIT_ERROR_TIMEOUT);
            } catch (Exception ex) {
                logger.error("error while waiting for ACK ", ex);
                throw ex;
            } finally {
                // A throw from this finally block replaces any exception from the wait, so an
                // interrupted or failed wait also ends as MessageNotReceivedException if no ACK
                // came.
                if (message.isAcked() == false) {
                    logger.error("failed to get ACK");
                    messagePendingAck = null;
                    throw new MessageNotReceivedException();
                }
                debug("ACK received");
                messagePendingAck = null;
                // Wakes senders queued in the pending-ACK loop now that the slot is free.
                this.notifyAll();
            }

        } else {
            this.send(message);
        }
    }

    /**
     * Synchronized so that the parts of two messages, including ACKs sent from the reader thread,
     * never interleave on the channel.
     */
    protected synchronized void send(TunnelMessage message) throws IOException, InterruptedException {

        this.debug("send: " + message.toString());
        //ToDo: Optimize all channel writes using channel.write(ByteBuffer[] ) call to reduce number of system calls
        channelWrite(message.getHeader().getByteBuffer());
        if (message.isGuaranteed()) {
            channelWrite(message.getGuaranteedHeader().getByteBuffer());
        }
        channelWrite(message.getData().getRawData());
    }


    /*
     * Writes the whole buffer, retrying a limited number of times while the
     * channel is temporarily unavailable.
     */
    protected void channelWrite(ByteBuffer buf) throws IOException, InterruptedException {
        // Tracks the buffer position by hand and sets it before each write, so a retry restarts
        // from the last known position.
        int noOfBytesWritten = 0;
        int position = buf.position();
        int limit = buf.limit();

        int  remaining = limit - position;
            int retry = 0;
        // Example: 100 bytes from position 0; a write of 60 leaves 40, then after a 30 ms pause
        // the next pass sets position 60 and writes the rest.
        while (remaining > 0 ) {
            int prevPosition = position;
            try {
                position = position + noOfBytesWritten;
                buf.position(position);
                prevPosition = position;
                noOfBytesWritten = channel.write(buf);
                remaining = remaining - noOfBytesWritten;
                logger.info("Remaining bytes to be transferred : " + remaining);
            } catch (IOException ioe) {
                //Check if it's temporarily unavailable error. Worry about other errors separately
                if (null != ioe.getMessage() && ioe.getMessage().contains(RESOURCE_TEMPORARILY_UNAVAILABLE)) {
                    this.warn("Write channel is temporarily unavailable. Retrying. Retry count : " + (retry + 1));
                    // The retry count is never reset after a successful write, so it limits
                    // failures across the whole buffer; with the default 5 the sixth failure is
                    // rethrown.
                    ++retry;
                    if (retry > RESOURCE_RETRY_COUNT ) {
                        throw ioe;
                    }

                    logger.info("Handling IOException and resetting position" );
                    position = prevPosition;
                    noOfBytesWritten = 0;
                } else {
                    throw ioe;
                }
            }
            // Sleep only if we haven't written everything
            if (remaining > 0)
                Thread.sleep(30);
        }
    }

    /**
     * Called again and again as data arrives; each stage returns null or a partly filled buffer
     * until its bytes are complete, and the next call resumes from the field state.
     */
    protected void readAndProcessMessage() throws InterruptedException, IOException {
        TunnelHeader header = getTunnelHeader();
        GuaranteedHeader gHeader = null;
        ByteBuffer dataBuffer = null;
        
        if (header != null) {
            gHeader = this.getGuaranteedHeader();
        }

        // Without guaranteed delivery there is no guaranteed header, so the payload is read
        // straight after the tunnel header.
        if (header != null &&
            (!bGuaranteedDelivery || gHeader != null)) {
            try {
                dataBuffer = getTunnelData(header);
            } catch (IOException ex) {
                // A drained message for another service ends with this message after the read
                // state is cleared; it is dropped silently so reading can resume with the next
                // header.
                if (ex.getMessage().equals("corrupt read")) {
                    return;
                } else {
                    throw ex;
                }
            }
        }
        
        // Processed only when the payload is complete; a zero-length payload gets an empty buffer
        // and is processed at once.
        if (dataBuffer != null && dataBuffer.remaining() == 0) {
            processTunnelMessage();
        }
    }

    protected void checkMessageTimeout(long now) {
        // Copied to a local so a concurrent clear of the field cannot cause a null dereference
        // between the check and the use.
        TunnelMessage message = messagePendingAck;

        // Example: a message sent at 1000 ms times out on the first check after 31000 ms, which
        // wakes sendMessage so its finally block fails the message.
        if (message != null && now > message.getSentTime() + ACK_TIMEOUT) {
            message.setAcked(false);
            synchronized (this) {
                debug("message timed out: now=" + now + ", message=" + message.toString());
                notifyAll();
            }
        }
    }

    protected TunnelHeader getTunnelHeader() throws IOException {
        if (header == null) {
            ByteBuffer headerBuffer = this.headerReadBuffer;
            // Reads only into the space still left in the header buffer, so partial headers keep
            // building across calls.
            int socketBytes = channel.read(headerBuffer);
            if (socketBytes < 0) {
                throw new IOException("no connection");
            }
            if (headerBuffer.hasRemaining()) {
                return null;
            }
            this.headerReadBuffer = ByteBuffer.allocate(TunnelHeader.SIZE);
            headerBuffer.rewind();
            header = new TunnelHeader(headerBuffer);
            // Messages for another service are drained from the channel
            if (header.getServiceId() != serviceId) {
                ByteBuffer discardBuffer = null;
                int readSize = 1024;
                discardBuffer = ByteBuffer.allocate(readSize);
                while (true) {
                    discardBuffer.clear();
                    socketBytes = channel.read(discardBuffer);

                    if (socketBytes < 0) {
                        this.header = null;
                        this.gHeader = null;
                        this.dataBuffer = null;
                        throw new IOException("no connection");
                    }
                    // We have resumed the drain of the message,
                    // lets make sure we atleast got 1KB of data
                    if (socketBytes < readSize) {
                        this.header = null;
                        this.gHeader = null;
                        this.dataBuffer = null;
                        throw new IOException("corrupt read");
                    }

                    // Keep draining while full chunks are read
                    if (socketBytes != readSize)
                        break;
                }
            }
            /* Clear the current read buffers, so we can restart from scratch */
            this.gHeader = null;
            // A new header starts a new message, so any guaranteed header or payload left from
            // before is dropped.
            this.dataBuffer = null;
        }
        return (this.header);
    }


    private GuaranteedHeader getGuaranteedHeader() throws IOException {
        // For non-guaranteed clients this stays null; readAndProcessMessage then does not require
        // it.
        if (this.bGuaranteedDelivery && this.gHeader == null) {
            ByteBuffer headerBuffer = this.gHeaderReadBuffer;
            int socketBytes = channel.read(headerBuffer);
            if (socketBytes < 0) {
                throw new IOException("no connection");
            }
            if (headerBuffer.hasRemaining()) {
                return null;
            }
            this.gHeaderReadBuffer = ByteBuffer.allocate(GuaranteedHeader.SIZE);
            headerBuffer.rewind();
            this.gHeader = new GuaranteedHeader(headerBuffer);
            this.dataBuffer = null;

        }
        return (this.gHeader);
    }
    

    private ByteBuffer getTunnelData(TunnelHeader header) throws IOException {
        if (this.dataBuffer == null) {
            if (this.bGuaranteedDelivery) {
                // In guaranteed mode the header length counts the guaranteed header as well, so a
                // length of N leaves a payload of N minus GuaranteedHeader.SIZE bytes; a shorter
                // length cannot be a guaranteed message.
                if (header.getLength() < GuaranteedHeader.SIZE) {
                    throw new IOException("Expected guaranteed message, but message received is too short");
                }
                dataBuffer = ByteBuffer.allocate(header.getLength() - GuaranteedHeader.SIZE);
            } else {
                dataBuffer = ByteBuffer.allocate(header.getLength());
            }

        }
        // One read per call; a payload still incomplete is finished by later calls.
        if (this.dataBuffer.remaining() > 0) {
            int socketBytes = channel.read(this.dataBuffer);
            if (socketBytes < 0) {
                throw new IOException("connection closed");
            }
        }
        
        return (this.dataBuffer);
    }
    
    /**
     * Fresh header buffers are allocated, not reused, so nothing read for this message can leak
     * into the next one.
     */
    protected void clearReadBuffers() {
        this.headerReadBuffer = ByteBuffer.allocate(TunnelHeader.SIZE);
        this.gHeaderReadBuffer = ByteBuffer.allocate(GuaranteedHeader.SIZE);
        this.header = null;
        this.gHeader = null;
        this.dataBuffer = null;
    }
    
    private void processTunnelMessage() throws IOException, InterruptedException {
        // The payload was filled by reads that advanced its position, so it is rewound before
        // being wrapped as message data.
        dataBuffer.rewind();
        if (bGuaranteedDelivery) {

            TunnelMessage message = new TunnelMessage(header, gHeader, new TunnelData(dataBuffer));

            debug("read: " + message.toString());

            if (gHeader.isMessage()) {
                // deliver message if session information validates
                if (gHeader.getSessionId() == this.sessionId) {

                    // The ACK goes out before dispatch, so it does not wait for the handlers,
                    // which run on the executor.
                    this.send(new AckMessage(message));
                    // The first valid data message also completes the handshake on this side;
                    // setSession resets the local index to 1.
                    if (!sessionActive.get()) {
                        this.setSession(gHeader.getSessionId());
                    }
                    executor.execute(new TunnelCallbackHandler(message));
                } else {
                    warn(String.format("got message with session mismatch (%d)", gHeader.getSessionId()));
                    this.establishSession();
                }
            } else if (gHeader.isAck()) {
                synchronized (this) {
                    // Index 0 is the ACK to a session message; a matching id completes the
                    // handshake begun in establishSession.
                    if (gHeader.getIndex() == 0) {
                        if (this.sessionId == gHeader.getSessionId()) {
                            debug("session ID match - session handshake complete");
                            this.setSession(gHeader.getSessionId());
                        } else {
                            warn("session ID mismatch, re-establishing session...");
                            this.establishSession();
                        }

                    } else {
                    	// matches the message pending ack
                        TunnelMessage guaranteedMessage = messagePendingAck;
                        
                        // An ACK that matches neither session nor index is only logged; the sender
                        // keeps waiting until the right ACK or its timeout.
                        if (guaranteedMessage != null) {
                            if (gHeader.getSessionId() == this.sessionId
                                    && gHeader.getIndex() == guaranteedMessage.getGuaranteedHeader().getIndex()) {
                                guaranteedMessage.setAcked(true);
                                notifyAll();
                            } else {
                                this.warn(String.format(
                                        "ACK does not match (session %d, index %d, pending index %d). Wait till ACK received",
                                        gHeader.getSessionId(), gHeader.getIndex(),
                                        guaranteedMessage.getGuaranteedHeader().getIndex()));
                            }
                        } else {
                            this.warn(String.format("Got an ack for an untracked message (session %d, message index %d)",
                                    gHeader.getSessionId(), gHeader.getIndex()));
                        }

                    }
                }
            } else if (gHeader.isReset()) {
                debug("got reset message, establishing session...");
                // The peer reset its session, so this side starts a new one; if its UUID sorts
                // first it proposes the session id.
                this.establishSession();
            } else if (gHeader.isSession()) {
                debug(String.format("got session message (%d), setting session...", gHeader.getSessionId()));
                synchronized (this) {
                    // The session message is acknowledged with index 0 before the id is adopted,
                    // which lets the proposer's reader complete its own handshake.
                    this.send(new AckMessage(this.serviceId, gHeader.getSessionId(), (short) 0));
                    this.setSession(gHeader.getSessionId());
                }

            }

        } else {
            TunnelMessage message = new TunnelMessage(header, new TunnelData(dataBuffer));
            executor.execute(new TunnelCallbackHandler(message));
        }

        // Run after every message, including control messages and mismatches, so the next call
        // starts reading a fresh header.
        clearReadBuffers();
    }

    public synchronized void addMessageHandler(TunnelMessageHandler handler) {
        // Duplicates are ignored, so a handler added twice is called once per message.
        if (!messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    public synchronized void removeMessageHandler(TunnelMessageHandler handler) {
        if (messageHandlers.contains(handler)) {
            messageHandlers.remove(handler);
        }
    }

    /*
     * Disconnects the client and cancels any pending reconnect
     */
    public synchronized void disconnect() {

        // Set first, so a reconnect() racing with this call sees the shutdown and schedules
        // nothing.
        this.bShutdown.set(true);
        synchronized (reconnectLock) {
            if (reconnectFuture != null) {
                logger.debug("killing reconnect future");
                // Cancels with interrupt, so a reconnect task blocked in _connect's wait gets
                // InterruptedException and stops its schedule.
                reconnectFuture.cancel(true);
            }
            reconnectFuture = null;
        }
        this.reconnectFuture = null;
        _disconnect();

    }

    protected synchronized void _disconnect() {
        debug("disconnecting tunnel client...");
        // The channel is set to null only if close succeeds; a failed close leaves it set and only
        // logs a warning.
        if (this.channel != null) {

            try {
                this.channel.close();
                this.channel = null;
            } catch (IOException e) {
                warn("Unable to close channel");
            }
        }
        sessionActive.set(false);
        this.sessionId = 0; // invalidate the session
        this.messagePendingAck = null;
        TunnelReaderWriter.unregisterClient(this);
        // Wakes any sendMessage or _connect waiting on the monitor; they then see no session and
        // fail instead of waiting out their timeouts.
        this.notifyAll();
        debug("tunnel client disconnected...");
    }

    /**
     * Extends Thread but is only passed to the executor as a Runnable, so run() executes on a pool
     * thread.
     */
    protected class TunnelCallbackHandler extends Thread {

        TunnelMessage message = null;

        protected TunnelCallbackHandler(TunnelMessage message) {
            this.message = message;
        }

        public void run() {
            String PID = ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", "");
            MDC.put("PID", PID);
            debug("read: " + message.toString());
            // Every registered handler sees every delivered message, in the order they were added.
            for (TunnelMessageHandler handler : messageHandlers) {
                handler.handleMessage(message);
            }
            
        }
    }

    protected void debug(String logmessage) {
        // Every log line carries peer, service and session so lines from many clients can be told
        // apart.
        logger.debug(String.format("[peer %s] [svc %d] [session %d] %s", this.peerUuid, this.serviceId, this.sessionId,
                logmessage));
    }

    protected void warn(String logmessage) {
        logger.warn(String.format("[peer %s] [svc %d] [session %d] %s", this.peerUuid, this.serviceId, this.sessionId,
                logmessage));
    }

    public boolean isReconnecting() {
        return reconnectFuture != null;
    }

    protected void reconnect() {
        // Worked value: the default 30 s interval gives 30000 ms, so the first attempt runs after
        // 15000 ms and later ones 30000 ms after each run ends.
        final long reconnectInterval = this.getReconnectInterval() * 1000; // millis

        if (bShutdown.get() == true) {
            return;
        }

        logger.debug("reconnect client " + peerUuid);
        synchronized (reconnectLock) {
            if (reconnectFuture == null) {
                if (bShutdown.get() == true) {
                    logger.warn("reconnect() called but client is shutting down... exiting!");
                    return;
                }

                // Only one reconnect schedule exists at a time; it repeats until a run succeeds
                // and cancels it, or an interrupt or disconnect stops it.
                this.reconnectFuture = reconnectService.scheduleWithFixedDelay(new Runnable() {
                    public void run() {

                        try {
                            synchronized (reconnectLock) {
                                // A reconnect() call that came before this run started is
                                // satisfied by this run, so the flag is cleared here.
                                if (reconnectRetryRequired) {
                                    logger.info("reconnectRetryRequired is reset, as we are actually starting reconnecting here");
                                    reconnectRetryRequired = false;
                                }
                            }
                            logger.info("Connecting to peer: " + peerUuid + "...");
                            // Passes false so a reconnect in progress does not make _connect
                            // throw; a missing session is still counted as connected.
                            boolean hasSession = _connect(false);

                            synchronized (reconnectLock) {
                                // A channel that is not registered with a selector or not
                                // connected counts as failed; returning keeps the schedule, so the
                                // next attempt follows after the delay.
                                if (channel == null || !channel.isRegistered() || !channel.isConnected()) {
                                    logger.error(String.format("Unable to reconnect to peer: " + peerUuid
                                            + ", retrying in %d ms...", reconnectInterval));
                                    return;
                                } else {
                                    if (hasSession) {
                                        logger.info("Successfully reconnected peer: " + peerUuid + "!");
                                    } else {
                                        logger.info("Connected to peer " + peerUuid
                                                + " but no session was established.");
                                    }
                                    if (reconnectFuture != null) {
                                        // If reconnect() was called during this run, the schedule
                                        // is kept for one more attempt instead of being cancelled.
                                        if (!reconnectRetryRequired) {
                                            reconnectFuture.cancel(false);
                                            reconnectFuture = null;
                                        }
                                    }
                                    reconnectRetryRequired = false;
                                }
                            }
                        } catch (InterruptedException ie) {
                            // restart sftunnel case
                            logger.error("Process " + " restart. Hence abandoning reconnect");
                            synchronized (reconnectLock) {
                                if (reconnectFuture != null) {
                                    reconnectFuture.cancel(false);
                                    reconnectFuture = null;
                                }
                            }
                        } catch (IOException ioe) {
                            // Only logged; the schedule continues and the next attempt runs after
                            // the delay.
                            logger.error(String.format("Unable to reconnect to peer: " + peerUuid
                                    + ", retrying in %d ms...", reconnectInterval)
                                    + " - " + ioe.getMessage());
                        } catch (Throwable t) {
                            // Catching every Throwable keeps the fixed-delay task alive, because a
                            // run that throws stops all later runs of a scheduled task.
                            logger.error(String.format("Unable to reconnect to peer: " + peerUuid
                                    + ", retrying in %d ms...", reconnectInterval), t);


                        }
                    }
                }, reconnectInterval / 2, reconnectInterval, TimeUnit.MILLISECONDS);
            }
            else {
                // A delay of zero or less means the task is due or already running, so this call
                // is recorded as needing one more attempt; a positive delay means the next attempt
                // is still waiting to run.
                long delay = reconnectFuture.getDelay(TimeUnit.MILLISECONDS);
                if (delay <= 0) {
                    logger.warn("reconnect() is in progress..reconnect retry required.");
                    reconnectRetryRequired = true;
                }
                else {
                    reconnectRetryRequired = false;
                    logger.warn("reconnect() called but already reconnecting...Hence not scheduling");
                }
            }
        }
    }
}
