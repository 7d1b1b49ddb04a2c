package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;

/**
 * This class hides all the XML binding through JiBX, so that the main classes do not need to 
 * directly worry about binding.
 */
public class JibxXMLUtility 
{

    private static final Logger logger = LogUtil.getLogger(JibxXMLUtility.class);
    private static final String UTF_8 = "UTF-8";

    /**
     * Only the first <content> element is handled, and the greedy match runs to the last
     * </content>; with no match the input comes back unchanged.
     */
    public static String escapeStringWithinContentTags(String xmlString)
    {
        // The text between <content> and </content> may contain special characters
        // like '<' or '>', which would be confused with tags and break XML parsing,
        // so they are escaped here.
        String result = null;

        String regexp = "<content>(.*)</content>";
        
        // DOTALL lets the match span content that contains newlines.
        Pattern p = Pattern.compile(regexp, Pattern.DOTALL);
        Matcher m = p.matcher(xmlString);
        
        int start = 0;
        int end = 0;
        boolean contentAlreadyEscaped = true;
        String content = null;
        
        if (m.find()) {
            start = m.start();
            end = m.end();
            content = m.group(1);
            
            // This flag only decides whether to log; escaping below runs either way.
            if (content.contains("<") || content.contains(">")) {
                contentAlreadyEscaped = false;
            }
            
            
            // Only '<' and '>' are replaced, so an '&' in the content is left alone. For example,
            // "a<b" becomes "a&lt;b".
            content = content.replace("<","&lt;");
            content = content.replace(">","&gt;");
            
            result = "<content>" + content + "</content>";
            
            result = xmlString.substring(0,start) + result + xmlString.substring(end);
        }

        if (!contentAlreadyEscaped) {
            logger.trace("Content After escaping [" + result + "]");
        }
        // If result is returned as null then return xmlString
        return result == null?xmlString:result;
    }
    
    /**
     * Returns null for a null msg or when marshalling fails; errors are logged, never thrown.
     */
    public static String marshallMessage(Object msg)
    {
        if (msg == null) return null;
        
        String retVal = null;

        try {
            // The class of msg must have a JiBX binding, or getFactory throws and null is
            // returned.
            IBindingFactory bfact = BindingDirectory.getFactory(msg.getClass());
            
            // Create a marshalling context for the binding used.
            IMarshallingContext mctx = bfact.createMarshallingContext();
            
            // Marshal the object, generating a new output document.
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            mctx.marshalDocument(msg, UTF_8, null, bStream);
            
            retVal = bStream.toString(UTF_8);            
        } catch(Exception e) {
            logger.error("Stacktrace ", e);
        }
        
        return retVal;
    }

    /*
     * Marshals the message through CLICharacterEscaper, so that special characters
     * like '<' inside CLI failure text are escaped in the output.
     */
    public static String marshallConfigDataTypeMessage(Object msg) 
    {
        // Returns null for null input or any failure; CLICharacterEscaper decides how characters
        // in the output are written.
        if (msg == null) return null;
        
        String retVal = null;
            // Create a marshalling context for the binding used.
        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            IBindingFactory bfact = BindingDirectory.getFactory(msg.getClass());
            IMarshallingContext mctx = bfact.createMarshallingContext();
            mctx.setOutput(bStream, UTF_8, CLICharacterEscaper.getInstance());
            
            mctx.marshalDocument(msg);
    
            retVal = bStream.toString(UTF_8);            

        } catch (Exception e) {
            logger.error("Stacktrace " , e);
        }
        return retVal;
    }

    /**
     * Content tags are escaped before parsing, and null is returned on bad input or a failed
     * parse.
     */
    public static Object unmarshallMessage(String xmlString, Class<?> clazz)
    {
        if (xmlString == null || clazz == null) return null;
        
        logger.trace("UNMARSHAL: " + xmlString);
        
        xmlString = escapeStringWithinContentTags(xmlString);
        Object msg = null;

        try {
            IBindingFactory bfact = BindingDirectory.getFactory(clazz);
            IUnmarshallingContext uctx = bfact.createUnmarshallingContext();

            // Encoded as UTF-8, so the document's declared encoding should agree.
            ByteArrayInputStream bStream = new ByteArrayInputStream(xmlString.getBytes(UTF_8));
            msg = uctx.unmarshalDocument(bStream, null);
        } catch(Exception e) {
            logger.error("Stacktrace " , e);
        }
        
        return msg;
    }
    
    /**
     * Unlike the String overload, no <content> escaping is applied to the raw bytes.
     */
    public static Object unmarshallMessage(byte [] xmlString, Class<?> clazz)
    {
        if (xmlString == null || clazz == null) return null;
        
        // The log line decodes the bytes with the platform default charset.
        logger.trace("UNMARSHAL: " + new String(xmlString));
        
        Object msg = null;

        try {
            IBindingFactory bfact = BindingDirectory.getFactory(clazz);
            IUnmarshallingContext uctx = bfact.createUnmarshallingContext();

            ByteArrayInputStream bStream = new ByteArrayInputStream(xmlString);
            msg = uctx.unmarshalDocument(bStream, null);
        } catch(Exception e) {
            logger.error("Stacktrace ", e);
        }
        
        return msg;
    }


}
