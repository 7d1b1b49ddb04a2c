/*
 * Loads the IMS configuration file into a static key/value cache and answers lookups from it,
 * including the root paths that relocate prefixes to absolute file paths. Other helpers format
 * bytes as spaced hexadecimal, check the device model and PCI ids, and classify deployment state
 * strings. The first getter call fills the cache, and it is reused until clearImsConfCache resets
 * it, which makes the next lookup read the file again.
 */
package com.cisco.ngfw.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Util {
    
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // Model
    public static final int KP_DEVICE_MODEL = 77;
    public static final String PREPARE = "PREPARE";
    public static final String SIGNAL = "SIGNAL";
    public static final String LINA_APPLY = "LINA_APPLY";
    private static final int WM_DEVICE_MODEL = 78;
    private static final int WA_DEVICE_MODEL = 79;
    /**
     * Holds the states that isSnortTimedOut treats as snort phases; the static block fills it with
     * PREPARE and SIGNAL.
     */
    private static Set<String> snortPhase = new HashSet<String>();
    /**
     * Null means not loaded yet: loadImsConf builds the map on first use, and clearImsConfCache
     * sets it back to null.
     */
    private static HashMap<String, String> imsConfCache;

    static {
        snortPhase.add(PREPARE);
        snortPhase.add(SIGNAL);
        imsConfCache = null;
    }

    public static String dumpData(byte[] bytes) {
		return dumpData(bytes, 0, bytes.length);
	}
    
    /**
     * Each byte j becomes two uppercase hex digits at positions j*3 and j*3+1, with a space at
     * j*3+2 unless j is the array's last index. So {0x0A, 0xFF} gives "0A FF" in a buffer of
     * length 2*3-1 = 5. An empty array yields -no data-, and a range past the end yields INVALID
     * DATA.
     */
    public static String dumpData(byte[] bytes, int off, int len) {

        if( bytes.length == 0 ){
            return "-no data-";
        }

        if( bytes.length < (off + len) ){
            return "INVALID DATA";
        }

        char[] hexChars = new char[bytes.length * 3 - 1];
        int v;
        for ( int j = off; j < off + len; j++ ) {
            v = (bytes[ j ] & 0xFF);
            hexChars[ j * 3 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 3 + 1 ] = hexArray[ v & 0x0F ];
            if( j < bytes.length - 1 ) {
                hexChars[ j * 3 + 2 ] = ' ';
            }
        }
        return new String(hexChars);
    }
    
    public static void clearImsConfCache() {
        imsConfCache = null;
    }
    
    private static void loadImsConf() throws IOException {
        
        // Runs only when nothing is cached. The file path comes from the ims.conf system property
        // and defaults to /etc/sf/ims.conf.
        if ( imsConfCache == null ) {
            imsConfCache = new HashMap<String, String>();            
            BufferedReader imsConfReader = new BufferedReader(new FileReader(System.getProperty("ims.conf", "/etc/sf/ims.conf")));
    
            String line = null;
            String key = null;
            String value = null;
            int idxEquals = 0;
            while ( ( line = imsConfReader.readLine() ) != null ) {
                idxEquals = line.indexOf("=");
                // skip lines that are not key=value pairs
                if ( idxEquals < 0 ) {
                    continue;
                }
                // The key is the text before the first '=', so A=b=c maps A to b=c, and a line
                // ending in '=' maps its key to an empty string. A repeated key keeps its last
                // value.
                key = line.substring(0, idxEquals);
                if ( line.length() > idxEquals + 1 ) {
                    value = line.substring(idxEquals + 1);
                } else {
                    value = "";
                }
                imsConfCache.put(key, value);
            }
            
            imsConfReader.close();
        }
    }
    
    public static String getLocalAuthority() throws IOException {
        
        loadImsConf();
        
        return imsConfCache.get("LOCAL_AUTHORITY");
    }
    
    public static String getSFRootPath() throws IOException {
        loadImsConf();
        
        return imsConfCache.get("SF_ROOT_PATH");
    }
    
    public static String getEtcRootPath() throws IOException {
    	loadImsConf();
        
        return imsConfCache.get("SF_ETC_ROOT_PATH");
    }
    
    public static String getDataRootPath() throws IOException {
    	loadImsConf();
        
        return imsConfCache.get("SF_DATA_ROOT_PATH");
    }
    
    public static String getDeviceSoftwareVersion() throws IOException {
        loadImsConf();
        
        return imsConfCache.get("SWVERSION");
    }
    
    public static Integer getDeviceModel() throws IOException {
        loadImsConf();
        
        // Throws NumberFormatException when MODELNUMBER is absent or not an integer, which isKP
        // turns into false.
        return Integer.parseInt(imsConfCache.get("MODELNUMBER"));
    }
    
    public static String getDeviceModelDescription() throws IOException {
        loadImsConf();
        
        return imsConfCache.get("MODEL");
    }
    
    public static String getImsProperty(String imsProperty) throws IOException {
        loadImsConf();
        
        return imsConfCache.get(imsProperty);
    }

    /**
     * Given a file path, relocate the file if necessary depending on the
     * root locations in IMS.conf
     *
     * @param file file path to relocate
     * @return the relocated path, or the given path if no root is configured
     */
    public static String  relocate(String file) {
    	// Picks SF_ETC_ROOT_PATH for /etc paths, SF_DATA_ROOT_PATH for /var and /tmp, and
    	// otherwise SF_ROOT_PATH, then prefixes the root to the path after giving it a leading
    	// slash. With a data root of /data, /var/x becomes /data/var/x. A missing root returns the
    	// path with only the slash added, and an IOException returns the input unchanged.
    	try {
			String root = getSFRootPath();

			if ( file.startsWith("/etc") ) {
				root = getEtcRootPath();
			} else if ( file.startsWith("/var") ||
					    file.startsWith("/tmp") ) {
				root = getDataRootPath();
			}

			if ( !file.startsWith("/") ) {
				file = "/" + file;
			}

			if ( root == null ) {
				return file;
			} else {
				return root + file;
			}
		} catch (IOException e) {} // return the default name

		return file;
    }


    /**
     * Given a File object, based on the file name, relocate the file
     * if necessary depending on the
     * root locations in IMS.conf
     *
     * @param file file to relocate
     * @return the relocated file
     */
    public static File relocate(File file) {
    	String location = file.getAbsolutePath();
    	String relocated = relocate(location);
    	return new File(relocated);
    }
    
    /**
     * Indicates whether this device is a KP, WM or WA.
     *
     * @return true if the device model is KP, WM or WA
     */
    public static boolean isKP() {
    	try {
			Integer modelNum = getDeviceModel();
		    // modelNum is unboxed for each comparison against the three int constants.
		    return ((modelNum == KP_DEVICE_MODEL) || (modelNum == WM_DEVICE_MODEL) || (modelNum == WA_DEVICE_MODEL));
		} catch (Throwable e) {
			return false;
		}
    }
    
    public static boolean isLinaInOcteon() {
    	try {
			// Scans each line of the PCI device list and takes the text between the first and
			// second tab as the id, returning true on either listed value. Lines with fewer than
			// two tabs are skipped, and any error or reaching the end of the file gives false.
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/bus/pci/devices"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				int index1, index2;
				if ((index1 = line.indexOf("\t")) < 0
						|| (index2 = line.indexOf("\t", index1 + 1)) < 0) {
					continue;
				}

				String id = line.substring(index1 + 1, index2);

				if (id.equals("177d0095") || id.equals("177d9700")) {
					reader.close();
					return true;
				}
			}
			reader.close();
			return false;
		} catch (Throwable e) {
			return false;
		}
    }
    
    public static boolean isSnortTimedOut(String state){
        // The state is upper-cased before the lookup, so prepare or Signal count as snort phases,
        // and null gives false.
        if(null != state && snortPhase.contains(state.toUpperCase())){
            return true;
        }
        return false;
    }
    
    public static boolean isLinaConfigApply(String state){
        // Same case-insensitive test as isSnortTimedOut, against LINA_APPLY only.
        if(null != state && LINA_APPLY.equals(state.toUpperCase())){
            return true;
        }
        return false;
    }
}
