package com.cisco.smx.reporting.monitor.communication;

import com.cisco.smx.reporting.monitor.communication.CommunicationException.CommunicationExceptionEnum;
import com.cisco.smx.reporting.monitor.communication.http.HttpIoHandler;
import com.cisco.smx.reporting.monitor.communication.http.HttpProtocolCodecFactory;
import com.cisco.smx.reporting.monitor.communication.http.HttpRequestMessage;
import com.cisco.smx.reporting.monitor.communication.http.RequestUtility;
import com.cisco.smx.reporting.monitor.communication.timeout.CommunicationTaskScheduler;
import com.cisco.smx.reporting.monitor.communication.timeout.HttpConnectionTimeoutTask;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import model.Model.Device;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a singleton class , provides a static method
 * getCommunicationEngineService() which returns the singleton instance
 * of <core>CommunicationEngineService</core>.<br>
 * CommunicationEngineService offers the following services.<br>
 * <ol>
 * <li> Executes show and do commands asynchronously , when a response is received
 * <core>CommandProcessorInterace</core>'s processResponse or processException
 * method is called depending on the response
 * </li>
 * <li> Executes show and do commands synchronously, response or exception is returned directly to the 
 * caller.
 * </li>
 * <li> Lets you shutdown the communication engine.
 * </li>
 * </ol>
 *
 */
public class CommunicationEngineServiceImpl implements CommunicationEngineService {

    /**
     * The singleton is created eagerly, and the static block below runs right after it, so the
     * connector and scheduler exist before any caller can obtain the service.
     */
    private static CommunicationEngineService _service = new CommunicationEngineServiceImpl();
    private static IoConnector http_s_Connector = null;
    private static CommunicationTaskScheduler taskScheduler = null;
    private static Logger logger = LoggerFactory.getLogger(CommunicationEngineServiceImpl.class);

    /**
     * These defaults are overwritten by initializeProperties() before the connector is built.
     */
    private static long connectionTimeout = 60000;
    private static int readTimeout = 600;
    private static int readBufferSize = 2048;
    private static int http_s_ProcessorCount = 2;
    private static long synchronous_sleep_interval = 1000;
    private static IoHandler httpIoHandler = null;
    private static HttpProtocolCodecFactory httpClientFactory = null;

    

    static {
    	// Properties must be read first because initializeHttp_s_Stack() uses the processor count,
    	// timeouts and buffer size when it builds the connector.
    	initializeProperties();

        httpIoHandler = new HttpIoHandler();
        httpClientFactory = new HttpProtocolCodecFactory();

        // The codec factory and handler must exist before this call, because the connector's
        // filter chain and handler are wired from them.
        initializeHttp_s_Stack();
        taskScheduler = CommunicationTaskScheduler.getTaskScheduler();
    }

    private static void initializeHttp_s_Stack() {
        http_s_Connector = new NioSocketConnector(http_s_ProcessorCount);
        http_s_Connector.setConnectTimeoutMillis(connectionTimeout);
        // MINA counts reader idle time in seconds, while the connect timeout above is in
        // milliseconds.
        http_s_Connector.getSessionConfig().setReaderIdleTime(readTimeout);
        http_s_Connector.getSessionConfig().setReadBufferSize(readBufferSize);
        // addFirst puts the HTTP codec at the head of the chain, so the handler sees decoded HTTP
        // messages rather than raw bytes.
        http_s_Connector.getFilterChain().addFirst("httpFilter", new ProtocolCodecFilter(httpClientFactory));
        http_s_Connector.setHandler(httpIoHandler);
    }

    private static void initializeProperties() {
        connectionTimeout = CommunicationProperties.getDeviceConnectionTimeout();
        readTimeout = CommunicationProperties.getDeviceReadTimeout();
        readBufferSize = CommunicationProperties.getDeviceReadBufferSize();
        http_s_ProcessorCount = CommunicationProperties.getParallelIOProcessorCount();
        synchronous_sleep_interval = CommunicationProperties.getSleepIntervalForSynchronousCalls();
    }

    private CommunicationEngineServiceImpl() {}

    /**
     * This method returns the reference to singleton instance of communication engine.
     */
    public static CommunicationEngineService getCommunicationEngineService() {
        return _service;
    }

    /**
     * The address of the socket connection for an ASA command: a device that needs a parent is
     * reached through the parent's address (the caller keeps the device's own port). The address
     * falls back to the hostname when the name address is null.
     */
    private static String getConnectAddress(Device device, Map<String, Object> parameters) throws CommunicationException {
        Device addressed = device;
        if (RequestUtility.isParentDeviceRequired(device)) {
            addressed = (Device) parameters.get("PARENT_DEVICE_OBJ");
            // Without the parent object there is no address to connect to, so the call fails
            // before any connection is attempted.
            if (addressed == null) {
                CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.OTHER_IO_ERRORS, "parent device not specified while making request");
                throw exception;
            }
        }
        String ipAddress = addressed.getNameAddress();
        if (ipAddress == null) {
            ipAddress = addressed.getHostname();
        }
        return ipAddress;
    }

    /**
     * This method executes an ASA command passed for the asa device. 
     * The response (if there is any) is obtained asynchronously via the caller's processResponse call back 
     * if the request was successfully sent out, else 
     * exception is reported by calling the caller's processException call back.
     * @param device asa device here
     * @param command any ASA show or do command that's needs to be executed.
     * @param trustManager the trust manager to be used for verifying the asa server's certificate
     * @param commandProcessor to deal with the asa server's response
     * @param parameters which might be used during the execution of the command
     * @throws CommunicationException
     */

    @Override
    public void executeASACommand(Device device, String command, CommandProcessorInterface commandProcessor, CommunicationTrustManager trustManager, Map<String, Object> parameters) throws CommunicationException {
        // A null map is replaced with an empty one, so the parent-device lookup and request
        // creation never receive null.
        if (parameters == null)
            parameters = new HashMap<String, Object>();

        /**
         * Get the ip Address for making the socket connection
         */

        String ipAddress = getConnectAddress(device, parameters);
       
        /**
         * Now the communication engine verifies if the command needs to be checked against the cache , checks if the
         * cache is initialized.
         */
        boolean isCached = commandProcessor.shouldResponseBeCached();
        CommunicationCacheInterface cacheReference = commandProcessor.getCacheReference();
        // A processor that asks for caching must supply its cache; this is checked before any
        // connection is opened.
        if (isCached && cacheReference == null)
            throw new CommunicationException(CommunicationExceptionEnum.CACHE_NOT_INITIALISED, "");

        HttpRequestMessage httpRequestMessage = RequestUtility.createHttpGETRequest(device, command, parameters);
        if (httpRequestMessage != null) {
            // The connect is asynchronous. SessionInitializer receives everything the session
            // needs to send the request and route the reply to commandProcessor.
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, device.getPort()), new SessionInitializer(device, command, commandProcessor,
                    httpRequestMessage, isCached, cacheReference, trustManager, parameters));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, command, commandProcessor, connectFuture);
            // The timeout task is scheduled for connectionTimeout milliseconds, so the processor
            // can be told about a connect that stalls.
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            return;
        }
        // A null request from RequestUtility is reported as an authentication error.
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;
    }

    /** 
     * A wrapper for executeASACommand , to create a synchronous blocking call 
     * which returns the response or throws the exception immediately.
     * @param device , asa device here reading the command
     * @param command , the command to be executed
     * @param trustManager
     * @param parameters
     * @return String ,the response
     * @throws CommunicationException
     */

    @Override
    public String executeASACommandImmediate(Device device, String command, CommunicationTrustManager trustManager, Map<String, Object> parameters)
            throws CommunicationException {
        if (parameters == null)
            parameters = new HashMap<String, Object>();

        /**
         * Get the ip Address for making the socket connection
         */

        String ipAddress = getConnectAddress(device, parameters);
        // This processor receives the callback result, and the loop below polls it because the
        // connect and response both arrive on I/O threads.
        SynchronousCommandProcessor commandProcessor = new SynchronousCommandProcessor();
        HttpRequestMessage httpRequestMessage = RequestUtility.createHttpGETRequest(device, command, parameters);
        if (httpRequestMessage != null) {
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, device.getPort()), new SessionInitializer(device, command, commandProcessor,
                    httpRequestMessage, false, null, trustManager, parameters));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, command, commandProcessor, connectFuture);
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            Object obj = null;
            try {
                // The caller is blocked until isDone is set, checking every
                // synchronous_sleep_interval milliseconds. There is no upper bound apart from the
                // timeout task calling back. With an interval of 1000, a reply is picked up up to
                // about one second late.
                while (!commandProcessor.isDone()) {
                    Thread.sleep(synchronous_sleep_interval);
                }
                obj = commandProcessor.get();
            }
            catch (InterruptedException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }
            catch (ExecutionException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }
            // A failure is stored as the Throwable in the response slot. A CommunicationException
            // is rethrown as is; any other exception is wrapped as UNKNOWN_ERROR.
            if (obj instanceof Throwable) {
                if (obj instanceof CommunicationException) {
                    CommunicationException th = (CommunicationException) obj;
                    throw th;
                }
                else {
                    Exception e = (Exception) obj;
                    throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
                }
            }
            // Any value that is not a Throwable is expected to be the String response, which may
            // be null.
            String response = (String) obj;
            return response;
        }
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;
    }

    /**
     * This method executes an IPS RDEP command passed for the IPS device. 
     * The  response (if there is any) is obtained asynchronously via the caller's processResponse call back 
     * if the request was successfully sent out, else 
     * exception is reported by calling the caller's processException call back.
     * @param device IPS device here
     * @param rdepCommand to be executed
     * @param commandParams parameters to obtain the parts of the command
     * @param trustManager
     * @param commandProcessor to deal with the IPS server's response
     * @throws CommunicationException 
     */

    @Override
    public void executeIPSRDEPCommand(Device device, String rdepCommand, HashMap<String, String> commandParams, CommandProcessorInterface commandProcessor,
            CommunicationTrustManager trustManager) throws CommunicationException {
        /**
         * Get the ip Address for making the socket connection
         */

        String ipAddress = device.getNameAddress();
        // IPS requests always connect directly to the device; there is no parent lookup here.
        int port = device.getPort();
        /**
         * Now the communication engine verifies if the command needs to be checked against the cache , checks if the
         * cache is initialized.
         */
        boolean isCached = commandProcessor.shouldResponseBeCached();
        CommunicationCacheInterface cacheReference = commandProcessor.getCacheReference();
        if (isCached && cacheReference == null)
            throw new CommunicationException(CommunicationExceptionEnum.CACHE_NOT_INITIALISED, "");

        HttpRequestMessage httpRequestMessage = RequestUtility.createHttpPOSTRequest(device, rdepCommand);
        if (httpRequestMessage != null) {
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, port), new SessionInitializer(device, rdepCommand, commandProcessor,
                    httpRequestMessage, isCached, cacheReference, trustManager, null));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, rdepCommand, commandProcessor, connectFuture);
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            return;
        }
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;     
    }

    /**
     * To create a synchronous IPS RDEP call , 
     * this method executes an IPS RDEP command passed for the IPS device. 
     * @param device IPS device here
     * @param rdepCommand to be executed
     * @param commandParams parameters to obtain the parts of the command
     * @param trustManager
     * @throws CommunicationException 
     */

    @Override
    public String executeIPSRDEPCommandImmediate(Device device, String rdepCommand, HashMap<String, String> commandParams, CommunicationTrustManager trustManager)
            throws CommunicationException {
        /**
         * Get the ip Address for making the socket connection
         */
        String ipAddress = device.getNameAddress();
        int port = device.getPort();
        // The request is built before the processor, but both exist before the connect starts.
        HttpRequestMessage httpRequestMessage = RequestUtility.createHttpPOSTRequest(device, rdepCommand);
        SynchronousCommandProcessor commandProcessor = new SynchronousCommandProcessor();
        if (httpRequestMessage != null) {
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, port), new SessionInitializer(device, rdepCommand, commandProcessor,
                    httpRequestMessage, false, null, trustManager, null));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, rdepCommand, commandProcessor, connectFuture);
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            Object obj = null;
            try {
                while (!commandProcessor.isDone()) {
                    Thread.sleep(synchronous_sleep_interval);
                }
                obj = commandProcessor.get();
            }
            catch (InterruptedException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }
            catch (ExecutionException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }

            if (obj instanceof Throwable) {
                if (obj instanceof CommunicationException) {
                    CommunicationException th = (CommunicationException) obj;
                    throw th;
                }
                else {
                    Exception e = (Exception) obj;
                    throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
                }
            }
            String response = (String) obj;
            return response;
        }
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;
    }

    /**
     * Main ASDM Handler
     * Send the request for fetching the information from asink
     * @param device
     * @param commandProcessor
     * @param command
     * @param trustManager
     *  @param parameters
     * @throws CommunicationException
     */
    @Override
    public void executeASDMHandler(Device device, CommandProcessorInterface commandProcessor, String command, CommunicationTrustManager trustManager, Map<String, Object> parameters) throws CommunicationException {
        if (parameters == null)
            parameters = new HashMap<String, Object>();

        /**
         * Get the ip Address for asdm server socket
         */

        String ipAddress = null;
        int port = 0;
        boolean isParentDeviceNeeded = RequestUtility.isParentDeviceRequired(device);
        if (isParentDeviceNeeded) {
            Device parentDevice = (Device) parameters.get("PARENT_DEVICE_OBJ");
            
            if (parentDevice == null) {
                CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.OTHER_IO_ERRORS, "parent device not specified while making request");
                throw exception;
            }

            // ASDM requests through a parent connect to the parent's name address with no hostname
            // fallback.
            ipAddress = parentDevice.getNameAddress();
            port = device.getPort();
        }
        else {
            ipAddress = device.getNameAddress();
            port = device.getPort();
        }

        /**
         * Now the communication engine verifies if the command needs to be checked against the cache , checks if the
         * cache is initialized.
         */
        boolean isCached = commandProcessor.shouldResponseBeCached();
        CommunicationCacheInterface cacheReference = commandProcessor.getCacheReference();
        if (isCached && cacheReference == null)
            throw new CommunicationException(CommunicationExceptionEnum.CACHE_NOT_INITIALISED, "");

        HttpRequestMessage httpRequestMessage = RequestUtility.createASDMRequest(device, parameters);
        if (httpRequestMessage != null) {
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, port), new SessionInitializer(device, command, commandProcessor,
                    httpRequestMessage, isCached, cacheReference, trustManager, parameters));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, command, commandProcessor, connectFuture);
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            return;
        }
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;
    }
    
    /**
     * To create a syncronous communication call with the ASDM handler. 
     */
    @Override
	public String executeASDMHandlerImmediate(Device device,
		    CommunicationTrustManager trustManager,String command,  Map<String, Object> parameters)
			throws CommunicationException {
        if (parameters == null)
            parameters = new HashMap<String, Object>();

        /**
         * Get the ip Address for making the socket connection
         */

        String ipAddress = null;
        int port = 0;
        boolean isParentDeviceNeeded = RequestUtility.isParentDeviceRequired(device);
        // If a parent is required, the parent's name address is used with the device's own port.
        if (isParentDeviceNeeded) {
            Device parentDevice = (Device) parameters.get("PARENT_DEVICE_OBJ");
            if (parentDevice == null) {
                CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.OTHER_IO_ERRORS, "parent device not specified while making request");
                throw exception;
            }

            ipAddress = parentDevice.getNameAddress();
            port = device.getPort();
        }
        else {
            ipAddress = device.getNameAddress();
            port = device.getPort();
        }
        
        SynchronousCommandProcessor commandProcessor = new SynchronousCommandProcessor();

        HttpRequestMessage httpRequestMessage = RequestUtility.createASDMRequest(device, parameters);
        if (httpRequestMessage != null) {
            ConnectFuture connectFuture = http_s_Connector.connect(new InetSocketAddress(ipAddress, port), new SessionInitializer(device, command, commandProcessor,
                    httpRequestMessage, false, null, trustManager, parameters));
            HttpConnectionTimeoutTask task = new HttpConnectionTimeoutTask(device, command, commandProcessor, connectFuture);
            taskScheduler.executeTaskOnce(task, connectionTimeout);
            Object obj = null;
            try {
                while (!commandProcessor.isDone()) {
                    Thread.sleep(synchronous_sleep_interval);
                }
                obj = commandProcessor.get();
            }
            catch (InterruptedException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }
            catch (ExecutionException e) {
                throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
            }

            if (obj instanceof Throwable) {
                if (obj instanceof CommunicationException) {
                    CommunicationException th = (CommunicationException) obj;
                    throw th;
                }
                else {
                    Exception e = (Exception) obj;
                    throw new CommunicationException(CommunicationExceptionEnum.UNKNOWN_ERROR, e);
                }
            }
            String response = (String) obj;
            return response;
        }
        CommunicationException exception = new CommunicationException(CommunicationExceptionEnum.AUTHENTICATION_ERROR, "");
        throw exception;
	}

    /**
     * Shutdown the communication engine 
     */
    @Override
    public boolean shutdown() {
        // Every open session is closed immediately and awaited one by one before the connector is
        // disposed, so no session outlives the shutdown.
        Map<Long, IoSession> sessionMap = http_s_Connector.getManagedSessions();
        for (IoSession session : sessionMap.values()) {
            CloseFuture future = session.close(true);
            future.awaitUninterruptibly();
            logger.debug(CommunicationEngineServiceImpl.class.getName(), "closed session for " + future.getSession().getRemoteAddress());
        }
        // dispose(false) returns without waiting for the connector's I/O threads to finish.
        http_s_Connector.dispose(false);
        logger.error(CommunicationEngineServiceImpl.class.getName(), "closed communication engine" + http_s_Connector.isDisposed());
        // The scheduler is stopped last, so any pending timeout tasks are dropped.
        taskScheduler.shutDown();
        return true;
    }

    /**
     * Manual entry point that sends two asynchronous ASDM requests. The device is left null and
     * must be filled in before running.
     */
    public static void main(String[] args) throws Exception {
        CommunicationEngineServiceImpl commEngine = (CommunicationEngineServiceImpl) getCommunicationEngineService();

        Device device = null; //Provide ASDM device info
        commEngine.executeASDMHandler(device, new CommandProcessorInterface() {
            @Override
            public boolean shouldResponseBeCached() {
                return false;
            }

            public void processResponse(Device device, String command, String response) {
                logger.info(getClass().getName(), response);
            }

            public void processException(Device device, String command, Throwable ex) {
                logger.error(getClass().getName(), command + " failed", ex);
            }

            @Override
            public CommunicationCacheInterface getCacheReference() {
                return null;
            }
        },"ASDM_HANDLER",null, null);
        
          commEngine.executeASDMHandler(device, new CommandProcessorInterface() {
          @Override
          public boolean shouldResponseBeCached() {
          return false;
          }
          public void processResponse(Device device, String command, String response) {
          logger.info(getClass().getName(), response);
          }
          public void processException(Device device, String command, Throwable ex) {
          logger.error(getClass().getName(), command + " failed", ex);
          }
          @Override
          public CommunicationCacheInterface getCacheReference() {
          return null;
          }
          },"this is ASDM_HANDLER",null, null);

    }

    /**
     * A Future that only implements polling: isDone and get(). Cancellation is not supported, and
     * the timed get always returns null.
     */
    class SynchronousCommandProcessor implements CommandProcessorInterface, Future<Object> {

        Object response;
        /**
         * Plain fields written by I/O threads and read by the polling thread, with no volatile or
         * locking.
         */
        boolean isDone = false;

        @Override
        public void processResponse(Device device, String command, String response) {
            this.response = response;
            isDone = true;
        }

        @Override
        public void processException(Device device, String command, Throwable ex) {
            // The exception is stored in the same slot as a normal response; the caller tells them
            // apart with instanceof.
            this.response = ex;
            isDone = true;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            return response;
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

            return null;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return isDone;
        }

        @Override
        public boolean shouldResponseBeCached() {
            // Synchronous calls never use the cache, which matches the false and null values
            // passed to SessionInitializer.
            return false;
        }

        @Override
        public CommunicationCacheInterface getCacheReference() {
            return null;
        }

    }

	@Override
	public boolean isInitialized() {
		// Always true, because all setup is done in the static block when the class loads.
		return true;
	}
}
