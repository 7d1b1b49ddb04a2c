/*
 * Turns a device's cached command response into remote-access byte counters. parse looks up the
 * response by poll key and command id, and runParser validates it and picks the IPsec or SSL
 * branch. The chosen branch writes encrypted and decrypted byte counts, as strings, into one
 * shared result map. The IPsec branch splits the text at the Inbound and Outbound markers and
 * takes the first Bytes line from each, while the SSL branch reads the post-decrypt and
 * post-encrypt octet lines. A response with neither header gets zero values for the keys tied to
 * command id 5004 or 5005, and main runs both branches on built-in samples.
 */
package com.cisco.smx.reporting.monitor.server.vpn.parser;

import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This Parser handles parsing of CLI response for the CLI = show crypto
 * ipsec statistics, and of the SSL MIB statistics response
 *  
 */
public class HPMVPNCryptoStatsParser implements HPMDataParserIf {

	private static Logger logger = LoggerFactory.getLogger(HPMVPNCryptoStatsParser.class);
	
	/**
	 * The pattern must match a whole line, so "    Bytes: 1000" yields 1000, while "
	 * Decompressed bytes: 0" fails on both the extra word and the lower-case b.
	 */
	private static final String BYTES_REGEX = "\\s*Bytes:\\s*(\\d+)\\s*";
	
	private static final String IPSEC_ENCRYPT_BYTES = "ipsecEncryptBytes";
	private static final String IPSEC_DECRYPT_BYTES = "ipsecDecryptBytes";
	
	private Class<HPMVPNCryptoStatsParser> clazz = HPMVPNCryptoStatsParser.class;
	
	/**
	 * Header text that marks an IPsec response; runParser checks it first, so a response holding
	 * both headers takes the IPsec branch.
	 */
	private String IPSEC_STATS = "IPsec Global Statistics";
	
	/**
	 * Header text accepted as an SSL response by the validity check; runParser itself sends every
	 * valid response lacking the IPsec header to the SSL branch.
	 */
	private String SSL_STATS = "SSL MIB statistics";
	
	//store the Key value pairs read from the CLI Response.
	private HashMap<String, Serializable> retValuesMap = new HashMap<String, Serializable>();
	
	/**
	 * Set by parse and read by isValidCLIResponse only on the invalid path, where it chooses which
	 * zero defaults to write.
	 */
	private String commandID;

	/**
	 * The result map is a field that parse never clears, so one instance returns the same map on
	 * every call, and keys from earlier calls stay until they are overwritten.
	 */
	public HashMap<String, Serializable> parse(HPMDataCollectionObj hpmDataObj) {
				
		String pollKey = hpmDataObj.getPollKey();
		commandID = hpmDataObj.getCommandID().toString();
		
		//based on the pollKey get the CLI response associated with this
		String deviceCLIResponse = HPMDataCacheManager.getInstance().getDataCollectionCache().readCommandResponse(pollKey, commandID);
	
		// Every response is logged at error level with the device name and command id, before any
		// validation.
		logger.error(clazz.getName(), "The device [ "+ hpmDataObj.getDeviceName() +
				"]  CLI response for CLI Id [ " + commandID + " ] = " + deviceCLIResponse);
		
		runParser(deviceCLIResponse);
		return retValuesMap;
	}
	
	public void runParser(String response) {
		
		// Invalid input returns here; any default values it needs were already written by the
		// validity check.
		if(isValidCLIResponse(response)) {
		
			if(response.indexOf(IPSEC_STATS) != -1) {
				//parse IPSec stats
				parseIPsecStats(response);
			}
			else {
				//parseSSL MIB stats
				parseSSLMIBStats(response);
			}
		}
	}
	
	/*
	 * method parses the sslMIB Stats data to get the SSL Encypted/Decrypted bytes
	 */
	private void parseSSLMIBStats(String response) {
		
		// Scans every line; a later line carrying the same counter name overwrites an earlier
		// value.
		String[] lines = response.split("\n");
		String sslDecryptBytesStr = null;
		String sslEncryptBytesStr = null;
		for(int i=0; i<lines.length; i++) {
			if(lines[i].indexOf("alSslStatsPostDecryptOctets") != -1) {
				//parse the decrypt Bytes
				StringTokenizer st = new StringTokenizer(lines[i], ":");
				// The first token is the counter name and the second, trimmed, is its value, so "
				// alSslStatsPostDecryptOctets:     908800" gives 908800.
				st.nextToken();
				sslDecryptBytesStr = st.nextToken().trim();
			}
			else if(lines[i].indexOf("alSslStatsPostEncryptOctets") != -1) {
				//parse the encrypt Bytes
				StringTokenizer st = new StringTokenizer(lines[i], ":");
				st.nextToken();
				sslEncryptBytesStr = st.nextToken().trim();
			}
		}
		HashMap<String, Serializable> retValuesPerPoll = new HashMap<String, Serializable>();
		// A counter missing from the response leaves its variable null, and null is stored under
		// the key.
		retValuesMap.put("RA_SSL_ENCRYPTED_BYTES", sslEncryptBytesStr);
		retValuesMap.put("RA_SSL_DECRYPTED_BYTES", sslDecryptBytesStr);
	}

	private boolean isValidCLIResponse(String response) {
		
		// A null response falls through to the defaults, the same as text lacking both headers.
		if(response == null) {
			//fall through to the default values below
		}
		else if((response.indexOf(IPSEC_STATS) != -1) || (response.indexOf(SSL_STATS) != -1)) {
			return true;
		}
		
		//invalid response
		String defVal = "0";
		// Command id 5005 gets SSL zeros and 5004 gets IPsec zeros; any other id writes nothing to
		// the map, though the response is still reported invalid.
		if(commandID.trim().equalsIgnoreCase("5005")) {
		
			retValuesMap.put("RA_SSL_ENCRYPTED_BYTES", defVal);
			retValuesMap.put("RA_SSL_DECRYPTED_BYTES", defVal);
		}
		if(commandID.trim().equalsIgnoreCase("5004")) {
		
			retValuesMap.put("RA_IPSEC_ENCRYPTED_BYTES", defVal);
			retValuesMap.put("RA_IPSEC_DECRYPTED_BYTES", defVal);
		}
		
		logger.error(clazz.getName(), "Device CLI response for CLI ID = [ " + commandID +
				" ] passed to HPMVPNCryptoStatsParser is Invalid. ");
		logger.error(clazz.getName(), "Device CLI response passed to Parser = [ " + response + "]");
	
		return false;
	}

	/*
	 * Method parses the response and stores the following attributes:
	 *
	 *  RA_IPSEC_ENCRYPTED_BYTES, RA_IPSEC_DECRYPTED_BYTES from the devices
	 *   CLI response for the command = 
	 *	
	 *   show crypto ipsec stats
	 *      
	 */
	private void parseIPsecStats(String response) {
		
		//get index for the "Inbound"
		int inboundIndex = response.indexOf("Inbound");
		
		//get the index for "Outbound"
		int outboundIndex = response.indexOf("Outbound");
		
		// Both markers must be present with Inbound first; a missing marker gives -1 and substring
		// throws StringIndexOutOfBoundsException. The inbound slice supplies the decrypted count
		// and the outbound slice the encrypted count.
		String inboundStats = response.substring(inboundIndex, outboundIndex);
		String outboundStats = response.substring(outboundIndex, response.length());
		
		String decryptBytesStr = getBytesValue(inboundStats);
		String encryptBytesStr = getBytesValue(outboundStats);
		
		HashMap<String, Serializable> retValuesPerPoll = new HashMap<String, Serializable>();
		retValuesMap.put("RA_IPSEC_ENCRYPTED_BYTES", encryptBytesStr);
		retValuesMap.put("RA_IPSEC_DECRYPTED_BYTES", decryptBytesStr);
	}
		
	/*
	 * searches the bytes value from the inbound/outbound stats data.
	 */
	private String getBytesValue(String statsSummary) {
	
		String[] lines = statsSummary.split("\n");
		
		Pattern p = Pattern.compile(BYTES_REGEX);
		String bytes = null;
		
		// The first matching line wins and ends the scan; with no match the method returns null,
		// which the caller stores as is.
		for(int i=0; i<lines.length; i++) {
			Matcher m = p.matcher(lines[i]);
			if(m.matches()) {
				bytes = m.group(1);
				break;
			}
		}
		return bytes;
	}
	
	/**
	 * Both runs share one map, so the second printout shows the IPsec keys from the first run
	 * alongside the SSL keys: 2000 and 1000 for IPsec, 17994263 and 908800 for SSL. commandID
	 * stays unset here, which the two valid samples never read.
	 */
	public void testParser() {
		
		String IPSecStatsResponse = createTestIPSecStatsResponse();
		runParser(IPSecStatsResponse);
		printParsedResult(IPSecStatsResponse);
		
		String SSLMIBStatsResponse = createTestSSLMIBStatsResponse();
		runParser(SSLMIBStatsResponse);
		printParsedResult(SSLMIBStatsResponse);
	}
	
	private void printParsedResult(String cliresponse) {
		System.out.println("\n\n*********************\n\n" + cliresponse + "Parsed Tokens" + retValuesMap);
	}

	public static void main(String[] args) {
		HPMVPNCryptoStatsParser parser = new HPMVPNCryptoStatsParser();
		System.out.println("IPSEC STATS = " + getTestIPSecStatsResponseString());
		System.out.println("SSL STATS = " + getTestSSLMIBStatsResponseString());
		
		parser.testParser();
	}
	
	public static String getTestIPSecStatsResponseString() {
		
		return createTestIPSecStatsResponse();
	}
	
	public static String getTestSSLMIBStatsResponseString() {
		
		return createTestSSLMIBStatsResponse();
	}
	
	/**
	 * Sample with the SSL header and both octet lines that parseSSLMIBStats reads; the Pre- and
	 * session lines are ignored.
	 */
	private static String createTestSSLMIBStatsResponse() {
		
		StringBuffer sslMIBStats83 = new StringBuffer();
		sslMIBStats83.append("SSL MIB statistics:\n");
		sslMIBStats83.append("  alSslStatsTotalSessions:            422\n");
		sslMIBStats83.append("  alSslStatsActiveSessions:             0\n");
		sslMIBStats83.append("  alSslStatsMaxSessions:               25\n");
		sslMIBStats83.append("  alSslStatsPreDecryptOctets:     1078896\n");
		sslMIBStats83.append("  alSslStatsPostDecryptOctets:     908800\n");
		sslMIBStats83.append("  alSslStatsPreEncryptOctets:    17370136\n");
		sslMIBStats83.append("  alSslStatsPostEncryptOctets:   17994263\n");
		
		return sslMIBStats83.toString();
	}

	private static String createTestIPSecStatsResponse() {
		
		StringBuffer cryptoIPSecStats83 = new StringBuffer();
		// The Inbound section with its Bytes line comes before Outbound, which the splitting in
		// parseIPsecStats relies on.
		cryptoIPSecStats83.append("\n");
		cryptoIPSecStats83.append("IPsec Global Statistics\n");
		cryptoIPSecStats83.append("-----------------------\n");
		cryptoIPSecStats83.append("Active tunnels: 0\n");
		cryptoIPSecStats83.append("Previous tunnels: 0\n");
		cryptoIPSecStats83.append("Inbound\n");
		cryptoIPSecStats83.append("    Bytes: 1000\n");
		cryptoIPSecStats83.append("    Decompressed bytes: 0\n");
		cryptoIPSecStats83.append("    Packets: 0\n");
		cryptoIPSecStats83.append("    Dropped packets: 0\n");
		cryptoIPSecStats83.append("    Replay failures: 0\n");
		cryptoIPSecStats83.append("    Authentications: 0\n");
		cryptoIPSecStats83.append("\t\tAuthentication failures: 0\n");
		cryptoIPSecStats83.append("\t\tDecryptions: 0\n");
		cryptoIPSecStats83.append("    Decryption failures: 0\n");
		cryptoIPSecStats83.append("    Decapsulated fragments needing reassembly: 0\n");
		cryptoIPSecStats83.append("Outbound\n");
		cryptoIPSecStats83.append("    Bytes: 2000\n");
		cryptoIPSecStats83.append("    Uncompressed bytes: 0\n");
		cryptoIPSecStats83.append("    Packets: 0\n");
		cryptoIPSecStats83.append("    Dropped packets: 0\n");
		cryptoIPSecStats83.append("    Authentications: 0\n");
		cryptoIPSecStats83.append("    Authentication failures: 0\n");
		cryptoIPSecStats83.append("    Encryptions: 0\n");
		cryptoIPSecStats83.append("    Encryption failures: 0\n");
		cryptoIPSecStats83.append("    Fragmentation successes: 0\n");
		cryptoIPSecStats83.append("        Pre-fragmentation successses: 0\n");
		cryptoIPSecStats83.append("        Post-fragmentation successes: 0\n");
		cryptoIPSecStats83.append("    Fragmentation failures: 0\n");
		cryptoIPSecStats83.append("        Pre-fragmentation failures: 0\n");
		cryptoIPSecStats83.append("        Post-fragmentation failures: 0\n");
		cryptoIPSecStats83.append("    Fragments created: 0\n");
		cryptoIPSecStats83.append("    PMTUs sent: 0\n");
		cryptoIPSecStats83.append("    PMTUs rcvd: 0\n");
		cryptoIPSecStats83.append("Protocol failures: 0\n");
		cryptoIPSecStats83.append("Missing SA failures: 0\n");
		cryptoIPSecStats83.append("System capacity failures: 0\n");
		
		return cryptoIPSecStats83.toString();
	}
}
