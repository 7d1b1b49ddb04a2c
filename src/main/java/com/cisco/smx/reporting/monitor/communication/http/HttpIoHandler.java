/*
 * Reacts to MINA session events for one HTTPS command sent to a device, using attributes stored on
 * the session by whoever opens it: the device, the command string, its request message, the
 * processor that receives results, an optional trust manager and a parameters map. sessionCreated
 * adds a client-mode TLS filter, writes the request and schedules a read timeout task;
 * messageReceived and exceptionCaught cancel that task, close the session and report the outcome
 * to the command processor. A 401 reply can trigger one retry with the user credentials instead of
 * the enable password, by flipping flags in the shared parameters map that RequestUtility reads
 * when it builds the request.
 */
package com.cisco.smx.reporting.monitor.communication.http;

import com.cisco.smx.reporting.monitor.communication.CommandProcessorInterface;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;
import com.cisco.smx.reporting.monitor.communication.CommunicationProperties;
import com.cisco.smx.reporting.monitor.communication.CommunicationTrustManager;
import com.cisco.smx.reporting.monitor.communication.timeout.CommunicationTaskScheduler;
import com.cisco.smx.reporting.monitor.communication.timeout.HttpReadTimeoutTask;
import com.cisco.smx.reporting.monitor.communication.timeout.HttpRetryTask;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import model.Model;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle all I/O events fired by MINA.
 * 
 */
public class HttpIoHandler implements IoHandler
{

   private static Logger logger = LoggerFactory.getLogger ( HttpIoHandler.class );

   /**
    * { @inheritDoc }
    */
   @Override
   public void exceptionCaught ( final IoSession session, final Throwable exception )
                                                                                     throws Exception {

      Model.Device device = (Model.Device)session.getAttribute( "DEVICE" );
      String command = (String)session.getAttribute( "DEVICE_COMMAND_STRING" );
      CommandProcessorInterface commandProcessor = (CommandProcessorInterface)session
         .getAttribute( "DEVICE_COMMAND_PROCESSOR" );
      HttpReadTimeoutTask task = (HttpReadTimeoutTask)session
         .getAttribute ( "HTTP_READ_TIMEOUTTASK" );
      CommunicationTaskScheduler _taskScheduler = CommunicationTaskScheduler.getTaskScheduler();      
   
      // Relies on sessionCreated having stored the timeout task; cancelling it first stops the
      // timeout from firing for a session that has already failed.
      _taskScheduler.cancelTask ( task.getSessionID ( ) );

      logger
         .error (
                  HttpIoHandler.class.getName (),
                  "Exception is [" + exception.getMessage () + "] for device ["
                  + device.getHostname () + "] for command [" + command + "]",
                  exception.getMessage () );
      logger.debug (
                  HttpIoHandler.class.getName (),
                  "Detailed Exception is [" + exception.getMessage () + "] for device ["
                  + device.getHostname () + "] for command [" + command + "]",
                  exception.getMessage () );
      // The processor is told only when this handler is the one closing the session, so an
      // exception raised on a session already being closed is logged but not reported a second
      // time.
      if ( !session.isClosing () ) { 
         session.close ( true );
         if ( commandProcessor != null ) {
            logger.error (
                  HttpIoHandler.class.getName (),
                  "calling process exception for device [" + device.getHostname ()
                  + "] for command [" + command + "] is " + session.isClosing () );
            commandProcessor.processException ( device, command, exception );
         }
      }

   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void messageReceived ( final IoSession session, final Object message )
                                                                                throws Exception {

      HttpResponseMessage httpResponse = (HttpResponseMessage)message;

      HttpReadTimeoutTask task = (HttpReadTimeoutTask)session
         .getAttribute ( "HTTP_READ_TIMEOUTTASK" );
      CommunicationTaskScheduler _taskScheduler = CommunicationTaskScheduler.getTaskScheduler();      
      // Cancelling before anything else keeps the read timeout from firing while the response is
      // handled; the task is found by the session id it holds.
      _taskScheduler.cancelTask ( task.getSessionID ( ) );
      
      Map< String, Object > parameters = null;
      Model.Device device = (Model.Device)session.getAttribute( "DEVICE" );
      String command = (String)session.getAttribute( "DEVICE_COMMAND_STRING" );
      CommandProcessorInterface commandProcessor = (CommandProcessorInterface)session
         .getAttribute ( "DEVICE_COMMAND_PROCESSOR" );
      CommunicationTrustManager trustManager = ( CommunicationTrustManager )session.getAttribute ( "COMMUNICATION_TRUSTMANAGER" ); 

      // One request per session: the connection is closed as soon as a response arrives, before
      // the status is examined.
      if ( !session.isClosing () ) {
         session.close ( true );
      }
      // Without a processor there is nobody to notify, so the response is dropped after the
      // session is closed.
      if ( httpResponse != null && commandProcessor != null ) {

         if ( httpResponse.getStatusCode () == 200 ) {
            commandProcessor.processResponse ( device, command, httpResponse
               .getStringContent () );

         }
         else if ( httpResponse.getStatusCode () == 401 ) {
            Boolean isEnablePassword; 
            Boolean isUserPasswordAvailable; 
            HttpRetryTask retryTask;
            parameters = ( Map< String, Object > )session
               .getAttribute ( "COMMUNICATION_OTHER_PARAMETERS_IN_SESSION" );

            // Retry only when the failed attempt used the enable password (IS_ENABLE_PASSWORD
            // true) and RequestUtility recorded that user credentials exist. Setting the flag to
            // false makes the rebuilt request use the device user and password, and removing
            // IS_USER_PASSWORD_AVAILABLE means a second 401 falls through to the authentication
            // error, so at most one retry happens.
            if ( parameters != null ) {
               isEnablePassword = ( Boolean )parameters
                  .get ( "IS_ENABLE_PASSWORD" );
               if ( isEnablePassword != null && isEnablePassword ) {
                  isUserPasswordAvailable = ( Boolean )parameters
                     .get ( "IS_USER_PASSWORD_AVAILABLE" );
                  if ( isUserPasswordAvailable != null
                     && isUserPasswordAvailable ) {
                     parameters.put ( "IS_ENABLE_PASSWORD", Boolean.FALSE );
                     parameters.remove ( "IS_USER_PASSWORD_AVAILABLE" );
                     retryTask = new HttpRetryTask ( device, command,
                        commandProcessor, trustManager, parameters );
                     // The retry runs as a separately scheduled task with zero delay, and the
                     // early return skips the authentication error report.
                     _taskScheduler.executeTaskOnce ( retryTask, 0 );
                     return;
                  }
               }
            }
            // authentication error
            commandProcessor.processException ( device, command,
               new CommunicationException (
                  CommunicationException.CommunicationExceptionEnum.AUTHENTICATION_ERROR, "" ) );
         }
         else if ( httpResponse.getStatusCode () == 503 ) {
            commandProcessor
               .processException ( device, command,
                  new CommunicationException (
                     CommunicationException.CommunicationExceptionEnum.SERVICE_UNAVAILABLE, "" ) );
         }
         else {
            logger.error ( HttpIoHandler.class.getName (),
               "HTTP status code is [" + httpResponse.getStatusCode ()
                  + "] for device [" + device.getHostname () + "] for command ["
                  + command + "]" );
            // The status code and message are joined with a dash, so a 404 reply with message Not
            // Found is reported as 404-Not Found.
            commandProcessor.processException ( device, command,
               new CommunicationException (
                  CommunicationException.CommunicationExceptionEnum.UNKNOWN_ERROR, httpResponse
                     .getStatusCode ()
                     + "-" + httpResponse.getStatusMessage () ) );
         }
      }

   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void messageSent ( final IoSession session, final Object message )
                                                                            throws Exception {
   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void sessionClosed ( final IoSession session ) throws Exception {
      Model.Device device = (Model.Device)session.getAttribute( "DEVICE" );
      String command = (String)session.getAttribute( "DEVICE_COMMAND_STRING" );
      
      logger
         .error ( HttpIoHandler.class.getName (), "closing session for device ["
            + device.getHostname () + "] for command [" + command + "]" );
   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void sessionCreated ( final IoSession session ) throws Exception {
      Map< String, Object > parameters = (Map< String, Object >)session
         .getAttribute ( "COMMUNICATION_OTHER_PARAMETERS_IN_SESSION" );
      Model.Device parentDevice = null;
      if ( parameters != null ) {
         parentDevice = (Model.Device)parameters.get ( "PARENT_DEVICE_OBJ" );
      }

      Model.Device device = (Model.Device)session.getAttribute( "DEVICE" );
      boolean httpMode = true;
      if ( httpMode ) {
         CommunicationTrustManager trustManager = ( CommunicationTrustManager )session.getAttribute ( "COMMUNICATION_TRUSTMANAGER" );     
         IoFilterChain chain = session.getFilterChain ( );
         // Every session is wrapped in TLS; when a CommunicationTrustManager is stored on the
         // session it alone decides which server certificates are accepted.
         SSLContext sslContext = SSLContext.getInstance ( "TLS" );
         if ( trustManager != null ) {
            sslContext.init ( null, new TrustManager [] { trustManager }, null );            
         }
         else {
            // No trust managers given: the JDK's default ones check the server certificate.
            sslContext.init ( null, null, null );
         }
         SslFilter sslFilter = new SslFilter ( sslContext );
         // Client mode makes this side start the handshake as the TLS client.
         sslFilter.setUseClientMode ( true );
         // Added at the head of the chain so bytes are encrypted after, and decrypted before, any
         // other filter handles them.
         chain.addFirst ( "sslFilter", sslFilter );         
      }

      HttpRequestMessage httpRequestMessage = (HttpRequestMessage)session
         .getAttribute ( "DEVICE_COMMAND" );
      // The request is written as soon as the session exists; if no DEVICE_COMMAND attribute is
      // present nothing is sent, but the timeout is still scheduled.
      if ( httpRequestMessage != null ) {
         session.write ( httpRequestMessage );
      }

      // schedule a read timeout a little after the configured device read timeout
      CommunicationTaskScheduler _taskScheduler = CommunicationTaskScheduler.getTaskScheduler();
      HttpReadTimeoutTask task = new HttpReadTimeoutTask( session );

      // Stored on the session so messageReceived and exceptionCaught can find and cancel it.
      session.setAttribute ( "HTTP_READ_TIMEOUTTASK", task );
      int readTimeout = CommunicationProperties.getDeviceReadTimeout();      
      // With the default read timeout of 600 the delay passed is (600 + 10) * 1000 = 610000.
      _taskScheduler.executeTaskOnce ( task, ( readTimeout + 10 ) * 1000 );
   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void sessionIdle ( final IoSession session, final IdleStatus status )
                                                                               throws Exception {
   }

   /**
    * { @inheritDoc }
    */
   @Override
   public void sessionOpened ( final IoSession session ) throws Exception {
   }
}
