package com.cisco.smx.reporting.monitor.communication.http;

import com.cisco.smx.reporting.monitor.communication.template.TemplateManager;
import com.cisco.smx.reporting.monitor.communication.template.ips.IPSTemplateManager;

import java.net.URL;
import java.util.Map;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestUtility {

	private static String clazz = "RequestUtility.class";
	
	private static Logger logger = LoggerFactory.getLogger(RequestUtility.class);

	/**
	 * Check whether parent device required
	 * 
	 * @param device
	 * @return always false
	 */
	public static boolean isParentDeviceRequired( Model.Device device ) {
		
		boolean isParentDeviceRequired = false;
		return isParentDeviceRequired;
	}
	
	public static String getUrlHostnameForDevice( Model.Device device ) {
		// The name address is preferred over the hostname; one containing a colon is taken as an
		// IPv6 literal and bracketed, so fe80::1 becomes [fe80::1] and the :port appended later
		// stays unambiguous.
		String urlHostname = device.getNameAddress();
		if( urlHostname == null )
			urlHostname = device.getHostname();
		else if ( urlHostname.indexOf(':') >=0 )
			urlHostname = "["+urlHostname+"]"; // IPv6 literal
		return urlHostname;
	}
	
	/**
	 * Creates an HTTP GET request executing the command on the device
	 * 
	 * @param command
	 * @param parameters 
	 * @return
	 */
	public static  HttpRequestMessage createHttpGETRequest( Model.Device device, String command,
							Map< String, Object > parameters ) {
		
		boolean isParentDeviceRequired = isParentDeviceRequired( device );
		boolean isSystemContext = isSystemContext( device );

		try {
            StringBuilder path = new StringBuilder();

            // The command is URL-encoded and placed as the last path segment; the context prefix
            // already has its spaces escaped, so a system-context device gets
            // /admin/exec/changeto%20context%20system/ followed by the encoded command.
            if( isParentDeviceRequired ) {
            	path.append("/admin/exec/changeto%20context%20")
            	.append(device.getHostname())
            	.append("/")
            	.append( EncodingUtil.urlEncode( command ) );
            }
            else if( isSystemContext ) {
            	path.append("/admin/exec/changeto%20context%20")
            	.append("system")
            	.append("/")
            	.append( EncodingUtil.urlEncode( command ) );
            }
            else {
            	path.append("/admin/exec")
            	.append("/")
            	.append( EncodingUtil.urlEncode( command ) );
            }
            
            if( isParentDeviceRequired ) {
            	// From here on the URL and credentials come from the parent device taken from
            	// parameters, while the path above already holds the context device's hostname; a
            	// missing parent yields null.
            	device = (Model.Device) parameters.get( "PARENT_DEVICE_OBJ" );                        	
            }
            
            if(device == null)
            	return null;
            
            String urlHostname = getUrlHostnameForDevice(device);
            int port = device.getPort();
            StringBuilder url = new StringBuilder("https://").append(urlHostname ).append( ":" ).append( port );

            
            /*
             * get credentials
             */            
            String user = null;
            String password = null;
            String enablePassword = null;

            // getting from device object    
            user = device.getUsername();
            password = device.getPassword();
            // enablePassword is read from the same getPassword as password, so it is null exactly
            // when password is null.
            enablePassword = device.getPassword();

            // parameters is dereferenced unconditionally, so callers must pass a map;
            // HttpIoHandler sets IS_ENABLE_PASSWORD to false before its 401 retry.
            Boolean isEnablePassword = (Boolean) parameters.get( "IS_ENABLE_PASSWORD" );
            parameters.put( "HTTP_GET_REQUEST", true );
            
            // True when either user or password is set; it is stored below only on the
            // enable-password path, for HttpIoHandler's retry decision.
            boolean hasUserPassword = ( user == null && password == null ) ? false : true;
            // An explicit false forces the user credentials, with null ones turned into empty
            // strings.
            if( isEnablePassword != null &&  !isEnablePassword ) {
            	parameters.put( "IS_ENABLE_PASSWORD", false );

            	if(user == null) {
            		user = "";
            	}
            	
            	if( password == null ) {
            		password = "";
            	}
            }            
            else if( enablePassword == null ) {
            	parameters.put( "IS_ENABLE_PASSWORD", false );

            	if(user == null) {
            		user = "";
            	}
            	
            	if( password == null ) {
            		password = "";
            	}

            }
            else {
            	// enable password is available
            	parameters.put( "IS_ENABLE_PASSWORD", true );            	
            	// On this path user is blanked and the password sent is enablePassword, so with
            	// user admin and password secret the header encodes :secret; the stored flag lets
            	// HttpIoHandler retry once as admin:secret after a 401.
            	parameters.put( "IS_USER_PASSWORD_AVAILABLE", hasUserPassword );
            	//take enable password and user as empty string
            	user = "";            	
            	password = enablePassword;
            }
            
            
            // Both empty means there is nothing to authenticate with, so no request is built and
            // the caller gets null.
            if( ( user.length() == 0 ) && ( password.length() == 0 ) ) {
            	return null;
            }
            
            String data = user + ":" + password;

            String base64EncodedCredentials = EncodingUtil.getBase64String( data );
            base64EncodedCredentials = base64EncodedCredentials.replaceAll( "\r\n", ""); //needed to remove break line characters

            HttpRequestMessage httpRequest = new HttpRequestMessage( path.toString() );
            httpRequest.setURL( new URL( url.toString() ) );
            httpRequest.setRequestMethod( HttpRequestMessage.REQUEST_GET );
            httpRequest.addHeader( new NameValuePair( "Authorization", "Basic " + base64EncodedCredentials ) );
            
            return httpRequest;
                       
		}		
		catch( Exception ex ) {
            // Any failure, including a malformed URL, is logged and falls through to the null
            // return, so callers cannot tell it apart from missing credentials.
            logger.error( clazz, "Exception occured", ex ); 
		}
		
		return null;
	}

	
	/**
	 * Creates an HTTP POST request for the command with its XML template body
	 * 
	 * @param command
	 * @return
	 */
	public static  HttpRequestMessage createHttpPOSTRequest( Model.Device device, String command ) {
		
		try {
            StringBuilder path = new StringBuilder();

        	// Unlike the GET builder this one ignores contexts and takes no parameters map; the
        	// command goes in the query string, URL-encoded.
        	path.append("/cgi-bin/transaction-server")
        	.append("?command=")
        	.append( EncodingUtil.urlEncode( command ) );
        	
            String urlHostname = getUrlHostnameForDevice(device);
            int port = device.getPort();
            
            StringBuilder url = new StringBuilder("https://").append(urlHostname ).append( ":" ).append( port );

            /*
             * get credentials
             */            
            String user = null;
            String password = null; 
            user = device.getUsername();
            password = device.getPassword();

            if(user == null) {
        		user = "";
        	}
        	
        	if( password == null ) {
        		password = "";
        	}
            
            // Missing credentials are just blanked here, with no enable-password handling; only
            // both being empty stops the request.
            if( ( user.length() == 0 ) && ( password.length() == 0 ) ) {
            	return null;
            }
            
            String data = user + ":" + password;

            String base64EncodedCredentials = EncodingUtil.getBase64String( data );
            base64EncodedCredentials = base64EncodedCredentials.replaceAll( "\r\n", ""); //needed to remove break line characters

            HttpRequestMessage httpRequest = new HttpRequestMessage( path.toString() );
            httpRequest.setURL( new URL( url.toString() ) );
            httpRequest.setRequestMethod( HttpRequestMessage.REQUEST_POST );
            httpRequest.addHeader( new NameValuePair( "Authorization", "Basic " + base64EncodedCredentials ) );
            
            TemplateManager templateManager = IPSTemplateManager.getInstance();
            
            // The body is the XML template IPSTemplateManager holds for this exact command string.
            String xmlBody = templateManager.getTemplateFor( command );
            
            httpRequest.setXMLBody(xmlBody);
            
            return httpRequest;
                       
		}		
		catch( Exception ex ) {
            logger.error( clazz, "Exception occured", ex ); 
		}
		
		return null;
	}

	
	private static boolean isSystemContext( Model.Device device ) {
		// Multi-context devices, marked by the MULTICONTEXT not-managed reason, have their
		// commands run in the system context.
		return ( device.getNotManagedReason() == Model.Device.Not_managed_reason.MULTICONTEXT );
	}
	
	/**
	 * Start Asdm Record Session 
	 * /admin/asdm_handler_once?context=<context_name>
	 * 
	 * @param parameters 
	 *  
	 * @return
	 */
	public static  HttpRequestMessage createASDMRequest( Model.Device device, 
							Map< String, Object > parameters ) {
		boolean isParentDeviceRequired = isParentDeviceRequired( device );

		boolean isSystemContext = isSystemContext( device );
		
		try {
			// With this fixed string, substring(0, 3) gives 7.2, which is below 8.3, so every
			// branch below picks the asdm_handler path rather than asdm_handler_once.
			String versionString = "7.2(0)";
			versionString = versionString.substring( 0, 3 );
			float version = Float.parseFloat( versionString );

            StringBuilder path = new StringBuilder();

            // In the parent-device case the context query uses the device's name address, not its
            // hostname as the exec GET path does.
            if( isParentDeviceRequired ) {
            	if( version < 8.3 ) {
            		path.append("/admin/asdm_handler")
            			.append("?context=")
            			.append(device.getNameAddress());
            	}
            	else {
	            	path.append("/admin/asdm_handler_once")
        			.append("?context=")
        			.append(device.getNameAddress());
            	}
            }	
            else if( isSystemContext ) {
            	if( version < 8.3 ) {
                	path.append("/admin/asdm_handler")
                		.append("?context=")
                		.append("system");
            	}
            	else {
                	path.append("/admin/asdm_handler_once")
            			.append("?context=")
            			.append("system");
            	}
            }
            else {
            	if( version < 8.3 ) {
            		path.append("/admin/asdm_handler" );
            	}
            	else {
            		path.append("/admin/asdm_handler_once" );
            	}
            }
            
            if( isParentDeviceRequired ) {
            	device = (Model.Device) parameters.get( "PARENT_DEVICE_OBJ" );                        	
            }

            if(device == null)
            	return null;
            
            String urlHostname = getUrlHostnameForDevice(device);
            int port = device.getPort();
            StringBuilder url = new StringBuilder("https://").append(urlHostname ).append( ":" ).append( port );
            /*
             * get credentials
             */            
            String user = null;
            String password = null;

            // getting from device object    
            user = device.getUsername();
            password = device.getPassword();

            
            // Both branches set IS_ENABLE_PASSWORD to false and blank missing credentials, so this
            // request always uses the device user and password and a 401 never qualifies for
            // HttpIoHandler's retry.
            Boolean isEnablePassword = (Boolean) parameters.get( "IS_ENABLE_PASSWORD" );
            parameters.put( "HTTP_ASDM_REQUEST", true );
            if( isEnablePassword != null &&  !isEnablePassword ) {
            	parameters.put( "IS_ENABLE_PASSWORD", false );

            	if(user == null) {
            		user = "";
            	}
            	
            	if( password == null ) {
            		password = "";
            	}
            }            
            else {
            	parameters.put( "IS_ENABLE_PASSWORD", false );

            	if(user == null) {
            		user = "";
            	}
            	
            	if( password == null ) {
            		password = "";
            	}

            }
            
            
            if( ( user.length() == 0 ) && ( password.length() == 0 ) ) {
            	return null;
            }
            
            String data = user + ":" + password;

            if( ( user.length() == 0 ) && ( password.length() == 0 ) ) {
            	return null;
            }

            String base64EncodedCredentials = EncodingUtil.getBase64String( data );
            base64EncodedCredentials = base64EncodedCredentials.replaceAll( "\r\n", ""); //needed to remove break line characters

            HttpRequestMessage httpRequest = new HttpRequestMessage( path.toString() );
            httpRequest.setURL( new URL( url.toString() ) );
            httpRequest.setRequestMethod( HttpRequestMessage.REQUEST_GET );
            httpRequest.addHeader( new NameValuePair( "Authorization", "Basic " + base64EncodedCredentials ) );
            
            return httpRequest;
                       
		}		
		catch( Exception ex ) {
            logger.error( clazz, "Exception occured", ex ); 
		}
		
		return null;
	}

	
	

	public static void main(String[] args) {

	}

}
