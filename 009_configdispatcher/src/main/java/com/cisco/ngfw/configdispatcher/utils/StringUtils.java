/*
 * Static helpers for deployment and clustering messaging: wrapping and unwrapping
 * clustering-tagged payloads, rendering messages as log text, passing error details through files,
 * and comparing dotted versions. Error text moves as 'key;;;value,' strings.
 * createStringFromHashMap builds them and checkAndSetErrorString picks them apart. The file at
 * Constants.STBY_ERR_PATH is written by the fetch methods and read, then deleted, by
 * deserializeAndReturnHash. The status and error message readers delete their file after reading
 * it. Version checks pad each dotted part to a fixed width and then compare plain strings.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.MaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StringUtils {

    private static Logger logger = Logger.getLogger(StringUtils.class);

    /**
     * Wrapper tags added by addClusteringTag and removed by stripClusteringTags; they hold no
     * regex metacharacters, so replaceAll treats them as literal text.
     */
    private static final String startTag = "<clusteringMessage>";
    private static final String endTag = "</clusteringMessage>";
    /**
     * Matches an XML declaration header such as <?xml version="1.0"?>; the lazy .+? stops at the
     * first '>' so only the header is matched.
     */
    private static final Pattern clusteringStartPattern = Pattern.compile("<.xml ve.+?>");

    /**
     * Removes every whitespace run, inner ones included, so 'a b c' becomes 'abc'; a null argument
     * throws NullPointerException.
     */
    public static String sanitize(String arg) {
        return arg.replaceAll("\\s+","");
    }

    public static String getDeploymentDbPath(StartDeployment startDeployment) {
        return startDeployment.getDeploymentPath() + '/' + startDeployment.getDeploymentDatabase();
    }

    /**
     * Inverse of stripClusteringTags: 'abc' becomes <clusteringMessage>abc</clusteringMessage>.
     */
    public static String addClusteringTag(String content) {
        StringBuilder sb = new StringBuilder();
        sb.append(startTag);
        sb.append(content);
        sb.append(endTag);

        String result = sb.toString();
        return result;
    }

    /**
     * Drops everything up to and including the first XML declaration, then deletes every start and
     * end tag wherever it appears, so '<?xml
     * version="1.0"?><clusteringMessage>abc</clusteringMessage>' gives 'abc'; matching tag text
     * inside the payload is removed too.
     */
    public static String stripClusteringTags(String content) {
        Matcher matcher = clusteringStartPattern.matcher(content);
        if (matcher.find()) {
            content = content.substring(matcher.end());
        }
        content = content.replaceAll(startTag, "");
        content = content.replaceAll(endTag, "");
        return content;
    }

    /**
     * Builds readable log text, not a reversible encoding: a size line, then one 'Key = k<TAB>
     * Value = v' line per entry in the map's iteration order.
     */
    public static String serializeStringMap(Map<String, String> map) {
        StringBuffer sb = new StringBuffer();
        sb.append("String map size =" + map.size());
        sb.append("\n");
        for(Map.Entry<String, String> entry : map.entrySet() ) {
            sb.append("Key = " + entry.getKey() + "\t Value = " + entry.getValue() + "\n");
        }

        return sb.toString();
    }

    /**
     * Content passes through MaskUtil.getMaskedData before printing, and the MessageId, From and
     * To lines appear only when those values are set.
     */
    public static String getPrintableMessage(MessageType message, String preamble){
        StringBuffer sb = new StringBuffer();
        sb.append(preamble + "\n");
        sb.append("Name:" + message.getName() + "\n");
        if (message.getMessageId() != null) {
            sb.append("MessageId:" + message.getMessageId() + "\n");
        }
        if (message.getFrom() != null) {
            sb.append("From:[NodeId:" + message.getFrom().getNodeId() + ", ClientId:"
                    + message.getFrom().getClientId() + "]\n");
        }
        if (message.getTo() != null) {
            sb.append(
                "To:[NodeId:" + message.getTo().getNodeId() + ", ClientId:" + message.getTo().getClientId() + "]\n");
        }
        sb.append("Content:[" + MaskUtil.getMaskedData(message.getContent()) + "]\n");

        // Error details print only when an error code exists. On an HA_ACTIVE deployment this also
        // mutates the message: its error string becomes the second ';;;' field of the positional
        // arguments, so 'DeploymentError;;;disk full,' sets it to 'disk full,'; without such a
        // field the existing string is kept.
        if (null != message.getErrorCode()) {
            if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE){
                 String errorString = checkAndSetErrorString(message.getPosArguments());
                if(null != errorString){
                    message.setErrorString(errorString);
                }

            }
            sb.append("ErrorString:[" + message.getErrorString() + "]\n");
            sb.append("ErrorCode :[" + message.getErrorCode() + "]\n");
            sb.append("PosArgs :[" + message.getPosArguments() + "]\n");
        }

        return sb.toString();
    }


    /**
     * Returns the second ";;;" field when the text contains "DeploymentError", otherwise null. A
     * null input, or text with no second ";;;" field, also gives null.
     */
    public static String checkAndSetErrorString(String str){
        if(null != str && str.contains("DeploymentError")){
           String[] parts = str.split(";;;");
           return parts.length > 1 ? parts[1] : null;
            }
      return null;
    }
    
    /**
     * Text of at most length characters comes back unchanged; longer text is cut to its first
     * length characters and the cut is logged. A null value throws.
     */
    public static String truncate (String value, int length) {
        if (value.length() > length) {
            logger.info("Truncating error message to "+length +"characters");
            return value.substring(0, length);
        }
        return value;
    }

    /**
     * Optional fields print only when non-null, while the scalar fields always print, each
     * followed by a comma; the closing ']' is always appended.
     */
    public static String getPrintableClusteringMessage(ClusteringMessage message, String preamble) {

        StringBuilder sb = new StringBuilder();

        if (preamble != null) {
            sb.append(preamble + "\n[");
        }

        if (message.getFromLinaChannelName() != null) {
            sb.append("FromLinaChannelName:" + message.getFromLinaChannelName() + ",");
        }
        if (message.getFilePathName() != null) {
            sb.append("FilePathName:" + message.getFilePathName() + ",");
        }
        if (message.getEventChannel() != null) {
            sb.append("EventChannel:" + message.getEventChannel() + ",");
        }

        sb.append("Timeout:" + message.getTimeout() + ",");
        sb.append("Status:" + message.getStatus() + ",");
        sb.append("Type:" + message.getType() + ",");
        sb.append("ClientId:" + message.getClientId() + ",");
        sb.append("NodeCount:" + message.getNodeCount() + ",");
        sb.append("NodeId:" + message.getNodeId() + ",");
        sb.append("FailureNodeId:" + message.getFailureNodeId() + ",");
        sb.append("State:" + message.getState() + "]\n");

        return sb.toString();
    }


    /**
     * Prefixes a fixed mount directory without adding or removing separators, so 'a/b' becomes
     * '/mnt/disk0/a/b'.
     */
    public static String linaVisiblePath(String path) {
        return "/mnt/disk0/" + path;
    }


    /**
     * stringToBeMatched is inserted as regex text without quoting, so its metacharacters act as
     * pattern syntax. It must start the string or follow whitespace, must end at a word boundary,
     * and case is ignored: 'running' matches in 'show running-config' because '-' ends the word,
     * but it does not match in 'xrunning'.
     */
    public static boolean patternMatch(String entireString, String stringToBeMatched) {

        Pattern pattern = Pattern.compile("(^|\\s)" + stringToBeMatched + "\\b", Pattern.CASE_INSENSITIVE);
        Matcher match = pattern.matcher(entireString);
        if (match.find()) {
            logger.trace("Found a match for: " + stringToBeMatched + "  in: " + entireString);
            return true;
        }

        logger.trace("No match found for: " + stringToBeMatched + "  in: " + entireString);

        return false;
    }


    /**
     * Any parse failure, null or ' 5' included, gives -1, which callers cannot tell apart from a
     * parsed '-1'.
     */
    public static int parseAsInt(String value){
        int val =-1;
        try{
            val = Integer.parseInt(value);
        }catch(Exception e){
            logger.error("Unable to parse :" + value+" as integer ");
        }
        return val;
    }
    
    
     public static String getStatusMSGFilePath() {
        
        return Constants.STATUS_MSG_PATH;
    }

    
   /**
    * Reads the file at Constants.STATUS_MSG_PATH and joins its lines with spaces. Lines 'a' and
    * 'b' give 'a b ' with a trailing space, because every line gets a separator before newlines
    * become spaces. Returns null when the file is absent, is a directory, or cannot be read, and
    * the finally block deletes the file.
    */
   public static String readStatusMessage(){
       
       String everything = null;
       BufferedReader br = null;
       File f =  null;
       final String MSGPATH =  getStatusMSGFilePath().trim(); 
       try {
            f = new File(MSGPATH);
            if ((f.exists() && !f.isDirectory())) {
                br = new BufferedReader(new FileReader(MSGPATH));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    line = br.readLine();
                }
                everything = sb.toString();
                everything = everything.replaceAll("\\r\\n|\\r|\\n", " ");
            }
        } catch(IOException ie) {
            logger.info("Exception in readStatusMessage "+ie.getMessage());
        } finally {
            try {
         
                f.delete();
                if(null != br)
                br.close();
                 if(null != f)
                f.delete();
     
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return everything;
    }

   public static String getErrMSGFilePath() {
       
       return Constants.ERR_MSG_PATH;
   }
    
    // Reads the whole file as one line and deletes it afterwards
    public static String readMessage(String filePath) {
        
        // Returns null when the path is missing or is a directory; otherwise every newline form
        // becomes one space, leaving a trailing space.
        String everything = null;
        BufferedReader br = null;
        File f =  null;
        final String MSGPATH =  filePath.trim(); 
        try {
            f = new File(MSGPATH);
            if ((f.exists() && !f.isDirectory())) {
                br = new BufferedReader(new FileReader(MSGPATH));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    line = br.readLine();
                }
                everything = sb.toString();
                everything = everything.replaceAll("\\r\\n|\\r|\\n", " ");
            }
        } catch(IOException ie) {
            logger.info("Exception in readMessage in file "+ MSGPATH +" due to " + ie.getMessage());
        } finally {
            // The delete runs in finally after the reader is closed. It is attempted even when
            // reading threw or the path named a directory.
            try {
                
                if(null != br)
                br.close();
                 if(null != f)
                f.delete();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return everything;
    }
    
    
    /**
     * Parses a JSON object and keeps only its 'status' entry, so
     * '{"status":"failed","detail":"x"}' gives {status=failed}. An object without 'status' gives
     * an empty map. Any parse failure is logged and gives null.
     */
    public static HashMap<String, Object> getHashFromError(String everything) {
        try {
           
            HashMap<String,Object> hm = new HashMap<String,Object>();
            ObjectMapper mapper = new ObjectMapper();
            ObjectReader reader = mapper.reader(Map.class);
            Map<String, Object> map = reader.readValue(everything);
            for(Map.Entry<String, Object> entry :map.entrySet()) {
                String key = entry.getKey();            
                if((!(key.trim().equals(""))) && (key.equals("status")) ) {
                    Object value = entry.getValue();
                    hm.put(key, value);
                }
            }
            return hm;
        } catch(Exception ie) {
            logger.info("Exception occurred in getHashFromError due to "+ie.getMessage());
        }
        return null;
    }
    
    /**
     * Formats one entry from the map's 'key' and 'value' entries: {key=E1, value=disk full} gives
     * 'E1;;;disk full,'. The value is cut to 300 characters and must be non-null; a missing key
     * prints as 'null'.
     */
    public static StringBuilder createStringFromHashMap (HashMap<String, Object> hm) {
        
        StringBuilder sl=new StringBuilder();
        sl.append(hm.get("key"));
        sl.append(";;;");
        sl.append(truncate(hm.get("value").toString(), 300));
        sl.append(",");
        return sl;
    }
    
    
    /**
     * Concatenates entries in list order with no extra separator, since each already ends with
     * ','. Two entries give 'E1;;;a,E2;;;b,' and an empty list gives ''. The ';;;' separator is
     * the one checkAndSetErrorString splits on.
     */
    public static String getArgumentStringFromHash(List<HashMap<String, Object>> lst) {
        
        Iterator<HashMap<String, Object>> itr = lst.iterator();
        StringBuilder sl =new StringBuilder();
        while(itr.hasNext()) {
            HashMap<String, Object> hm=itr.next();
            sl.append(createStringFromHashMap(hm));
        }
        
        return sl.toString();
        
    }
 
    /**
     * Reads a Java-serialized map from Constants.STBY_ERR_PATH, the format
     * fetchAndSerializeErrorObject writes. Any read or class failure is printed and gives null,
     * and the finally block deletes the file whether reading succeeded or not.
     */
    public static HashMap<String,String> deserializeAndReturnHash(){
    
   FileInputStream fis = null;
   ObjectInputStream ois = null;
   HashMap<String, String> hm = null;
        try {
            fis = new FileInputStream(Constants.STBY_ERR_PATH);
            ois = new ObjectInputStream(fis);
            hm = (HashMap) ois.readObject();
            
            return hm;
        } catch (IOException ioe ){
            ioe.printStackTrace();
        } catch (ClassNotFoundException c){
            c.printStackTrace();
        } finally {
            try {
               
               if(null != ois)
               ois.close();
               if(null != fis){
               fis.close();
               }
               new File(Constants.STBY_ERR_PATH).delete();
            } catch(IOException e){
            e.printStackTrace();
            }
        }
        
      return null;  
    }

    /**
     * Writes the code, the error string and the positional arguments as one text line joined by
     * '==', replacing any file at Constants.STBY_ERR_PATH: 'E1', 'bad' and 'x' give 'E1==bad==x',
     * and null fields appear as 'null'.
     */
    public static void fetchAndSaveErrorDetails(MessageType msg){
    String errString = msg.getErrorString();
    String errCode = msg.getErrorCode();
    String posArgs = msg.getPosArguments();
    StringBuilder str = new StringBuilder();
    File newTextFile=null;
    FileWriter fw=null;
    try {
        str.append(errCode).append("==");
        str.append(errString).append("==");
        str.append(posArgs);
        newTextFile = new File(Constants.STBY_ERR_PATH);
        fw = new FileWriter(newTextFile);
        fw.write(str.toString());
        
    } catch(IOException iox) {
            iox.printStackTrace();
        } finally {
        try {
            if(null != fw)
            fw.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    
    }
    
    }


    
     /**
      * Exact, case-sensitive membership test against the two response types listed below.
      */
     public static boolean isValidMessageTypeForError (String msgType) {
     return getAllMessageTypesForErrorPropagation().contains(msgType);

    }
     
          /**
           * A new list is built on every call, so changes a caller makes to it do not carry over
           * to later calls.
           */
          public static List<String> getAllMessageTypesForErrorPropagation () {
         List<String> lst = new ArrayList<String>();
         lst.add("Cluster-App-UnArchive-Response");
         lst.add("Cluster-App-Conf-Apply-Response");
         return lst;
    }

    
    /**
     * Stores the three error fields under the keys errorCode, errorString and posArguments, nulls
     * included. It then overwrites Constants.STBY_ERR_PATH with the Java serialization of that
     * map, for deserializeAndReturnHash to read.
     */
    public static void fetchAndSerializeErrorObject(MessageType msg) {

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("errorCode", msg.getErrorCode());
        hm.put("errorString", msg.getErrorString());
        hm.put("posArguments", msg.getPosArguments());
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(Constants.STBY_ERR_PATH);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(hm);
        } catch (IOException ioe) {
            ioe.printStackTrace();

        } finally {
            try {
                if(null != oos)
                oos.close();
                if(null != fos)
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
        /**
         * Whitespace-only strings count as empty, so '  ' gives false.
         */
        public static boolean isNotNullOrEmpty(String inputString){
        if(inputString == null || inputString.trim().isEmpty()){
            return false;
        }
    return true;
    }
      
        public static boolean isAppSyncAllowed(String activeVersion, String standbyVersion) {
        if (null == activeVersion || null == standbyVersion || activeVersion.isEmpty() || standbyVersion.isEmpty() || "deviceVersionUnAvailable".equalsIgnoreCase(activeVersion)  || "deviceVersionUnAvailable".equalsIgnoreCase(standbyVersion)) {
            return true;
        }
        String normalisedV1=normalisedVersion(activeVersion, ".", 4);
        String normalisedV2=normalisedVersion(standbyVersion, ".", 4);

        int comparison = normalisedV1.compareTo(normalisedV2);
        if (comparison == 0) {
            return true;
        } else if(!isMajorVersionSame(activeVersion, standbyVersion)) {
            return false;
        } else if (comparison < 0) {
            return false;
        } else {
            return true;
        }
}
        private static boolean isMajorVersionSame(String version1,String version2){
            return (getMajorVersionForFTD(version1).equalsIgnoreCase(getMajorVersionForFTD(version2)));
        }
       
        private static String getMajorVersionForFTD(String version){
            if(null == version || version.isEmpty()) {
                return version;
            } else {
                String [] versionBits = version.split("\\.");
                if(versionBits.length == 3){
                 return version;
                }else if(versionBits.length > 2){
                    StringBuilder majorVersion = new StringBuilder().append(versionBits[0]).append(".").append(versionBits[1]).append(".").append(versionBits[2]);                
                    return majorVersion.toString();
                } else {
                    return version;
                }
            }
        }
        
        /**
         * Splits on sep literally and right-aligns each part in maxWidth spaces, so plain string
         * comparison orders numeric parts: '6.5.0' at width 4 gives '   6   5   0'. A part longer
         * than maxWidth stays unpadded. A version with extra parts sorts after its prefix.
         */
        public static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep,Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
            for (String s : split) {
                sb.append(String.format("%" + maxWidth + 's', s));
            }
            return sb.toString();
    }    
        
       /**
        * Takes the master version from the shared ClusteringDeploymentGlobalVars singleton; an
        * unset version counts as supported.
        */
       public static boolean doesMasterSupportsRsync() {
        String masterDeviceVersion = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterDeviceVersion();
        return doesDeviceSupportRsync(masterDeviceVersion);
    }

    public static boolean doesDeviceSupportRsync(String deviceVersion) {

        logger.debug("Checking if Rsync is supported on device, with device version = " + deviceVersion);
        if (deviceVersion == null)
            return true;
        boolean rsyncSupported;
        String rsyncFirstVersion = "6.5.0";
        String normalisedV1 = normalisedVersion(rsyncFirstVersion, ".", 4);
        String normalisedV2 = normalisedVersion(deviceVersion, ".", 4);
        if (normalisedV1.compareTo(normalisedV2) > 0) {
            rsyncSupported = false;
        } else {
            rsyncSupported = true;
        }
        return rsyncSupported;
    }

      
}
