package com.cisco.smx.ui.report.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static final String clazz = Utils.class.getName();
	
	 private static Logger logger = LoggerFactory.getLogger(Utils.class);
	 public static final String URL_SEPARATOR = "/"; 
	
	/**
	 * getFormattedFieldId
	 * strips a leading '$' from the field id
	 * @param fieldId
	 * @return: String
	 */
	public static String getFormattedFieldId(String fieldId ) {
		// A null id is passed through rather than rejected.
		if(fieldId == null) {
			return null;
		}
		// Only one leading '$' is removed, so "$$a" gives "$a".
		if( fieldId.startsWith("$") ) {
			return fieldId.substring(1);
		}
		return fieldId;
	}

	
	
	/**
	 * splitURL
	 * method to split url into multiple url parameters based on the forward slash
	 * @param  url  string representation of the url
	 * @return string array of parameters
	*/
	public static String[] splitURL(String url) {
		// String.split drops trailing empty strings, so "a/b/" gives ["a", "b"], while a leading
		// '/' gives an empty first element.
		return url.split(URL_SEPARATOR);
	}
	
	/**
	 * getReportIdFromURL
	 * @param target: String
	 * method to extract the report id of a view from the url
	 * @return: String
	 */
	public static String getReportIdFromURL(String target) {
		// Null or empty input gives null here, while getNewViewNameFromURL gives "" for the same
		// input.
		if( target == null || target.isEmpty() ) {
			return null;
		}
		// The last segment is decoded after splitting, so an encoded "%2F" stays inside one
		// segment. For example, "reports/my%20view.json" gives "my view.json".
		String[] url = splitURL(target);
		// extract the url parameter with the view name
		return decodeURLParameter(url[url.length-1]);
	}
	
	/**
	 * getViewNameFromURL
	 * @param target: String
	 * method to extract the view name from the url
	 * @return: String
	 */
	public static String getViewNameFromURL(String target) {
		
		String viewName = getReportIdFromURL(target);
		if(viewName == null) {
			return null;
		}
		
		// Cuts at the last ".json", so "a.json" gives "a" and "a.json.bak" gives "a".
		int extensionIndex = viewName.lastIndexOf(".json");
		if(extensionIndex < 0) {
			return viewName;
		}
		return viewName.substring(0, extensionIndex);
	}
	
	/**
	 * Returns the second-to-last path segment, decoded, or "" when there are two segments or
	 * fewer. For example, "x/create_view/v1/new" gives "v1".
	 */
	public static String getNewViewNameFromURL(String target) {
		if( target == null || target.isEmpty() ) {
			return "";
		}
		String[] url = splitURL(target);
		 // extract the url parameter with the view name
		
		String viewName = "";
		
		if(url.length > 2){
			viewName = decodeURLParameter(url[url.length-2]);	
		} else {
			logger.error(clazz, "could not extract view name from URL as url parameters list is less than two");
		}
		return viewName;
	}		
	
	/**
     * the split url operation can have garbled url parts once decoded so any encoded url parameter needs to be decoded first
     * and then split based on the forward slash
     * @param parameter
     * @return String
     */
    private static String decodeURLParameter(String parameter) {       
        try {
            // URLDecoder also turns '+' into a space. If UTF-8 decoding is unsupported, the raw
            // parameter is returned.
            parameter = URLDecoder.decode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(clazz,"could not decode url parameter",e);            
        }
        
        return parameter;
    }

	/**
     * readFromFile
     * method to read the contents of the file into a string
     * @param fileLocation: string path of the file
     * @return string  content of the file
     */
    public static String readFromFile(String fileLocation) {
        // Returns "" for a missing file. A read error returns whatever was read before it, so
        // callers cannot tell a partial read from a full one.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream (fileLocation);
        } catch (FileNotFoundException fnfe) {
            logger.error(clazz, "could not find file at location: " + fileLocation);
            logger.error(fnfe.getMessage());
            return "";
        }
        final int bufferSize = 1024;
        
        StringBuilder result = new StringBuilder();
        
        // Decodes with the platform default charset, so the result can differ between hosts for
        // non-ASCII files.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()), bufferSize);
        char [] cbuf = new char [bufferSize];
        int charsRead = 0;
        try {
            while( (charsRead = (bufferedReader.read(cbuf, 0, bufferSize))) != -1 ) {
                result.append(cbuf, 0, charsRead);
                
            }
            
        } catch (IOException e) {
            logger.error(clazz, "error while reading file: " + fileLocation);
            logger.error(e.getMessage());
        } finally {
            try {
                inputStream.close();
                bufferedReader.close();
            } catch (IOException e) {
                logger.error(clazz, "error while closing input stream");
            }
        }
        
        return result.toString();
    }

    /**
     * convertStringToList
     * converts string input into a list
     * @param content
     * @return
     */
    public static List<String> convertStringToList(String content) {
    	
    	// This empty list is immutable, so callers must not add to it.
    	if( content == null || content.isEmpty() ) {
    		return Collections.emptyList();
    	}
    	
    	try {
	        GsonBuilder gsonBuilder = new GsonBuilder();
	        Gson gson = gsonBuilder.create();
	        Type listType = new TypeToken<List<String>>(){}.getType();
	        // Gson returns null for the literal JSON "null", so a non-empty input can still give
	        // null.
	        return (List)gson.fromJson(content, listType);
    	} catch (JsonParseException jpe) {
    		logger.error("Utils", "Could not convert string to list. String content is: " + content);
    	}
    	
    	return Collections.emptyList();
    }
    
    /**
     * isIPAddressValid
     * @param ipAddress
     * @return
     */
    public static boolean isIPAddressValid(String ipAddress) {
    	
    	if(ipAddress == null || ipAddress.isEmpty()) {
    		return false;
    	}
    	
    	try {
			// Host names are accepted and resolved too, so any name that resolves counts as valid,
			// and this may block on a DNS lookup.
			InetAddress.getAllByName(ipAddress);
		} catch (UnknownHostException e) {
			logger.info("Utils", "IP address provided is not valid: " + ipAddress );
			return false;
		}    	
		     	    	
    	return true;
    }
    
    /**
     * isURLValid
     * @param requestURL
     * @return
     */
    public static boolean isURLValid(String requestURL) {
    	
    	if(requestURL == null || requestURL.isEmpty()) {
    		return false;
    	}
    	
		try {
			URL url = new URL(requestURL);
			// toURI rejects strings that URL accepts but that are not valid URIs, such as ones
			// containing spaces.
			url.toURI();
		} catch (MalformedURLException | URISyntaxException e) {
			logger.info("Utils", "URL is not valid: " + requestURL);
			return false;
		}
    	
    	return true;
    }

	/**
	 * Reads the whole request body. Lines are joined without their line breaks, and a body that
	 * was already read cannot be read again.
	 */
	public static String getContentsFromPostRequest(HttpServletRequest request) throws IOException {
		
		BufferedReader reader = request.getReader();
		StringBuffer contents = new StringBuffer();
		if(reader != null) {
			String line;
			while ((line=reader.readLine()) != null) 
				contents.append(line);    	
		}
		
		return contents.toString();
	}
}
