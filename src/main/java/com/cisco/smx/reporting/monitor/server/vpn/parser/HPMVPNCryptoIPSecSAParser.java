/*
 * Maps each IPsec tunnel's remote peer address to its local address, taken from the text of the
 * device command named in the class comment. runParser checks the text for "interface:" and cuts
 * it into blocks at each "Crypto map tag". paraseSecurityAssociationInfo then adds one
 * peer-to-local entry per block to a fresh map, which runParser stores in retValuesMap under
 * "S2S_TUNNEL_LOCAL_ENDPOINTS_MAP". parse hands back retValuesMap as it stands, so it holds the
 * endpoint map only after runParser has run on the same instance; here that happens through
 * testParser, which main calls before printResults.
 */
package com.cisco.smx.reporting.monitor.server.vpn.parser;

import com.cisco.smx.reporting.monitor.common.HPMException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the output of the CLI "show crypto ipsec sa". The response is split into
 * one block per "Crypto map tag" entry, and for every entry the current peer
 * (remote end point) is mapped to the local address (local end point).
 */
@SuppressWarnings({ "unchecked", "unused" })
public class HPMVPNCryptoIPSecSAParser implements HPMDataParserIf {
	
	private static Logger logger =LoggerFactory.getLogger(HPMVPNCryptoIPSecSAParser.class);
	private static final String INTERFACE_STR = "interface:";
	private static final String CRYPTO_MAP_TAG = "Crypto map tag";
	private static final String LOCAL_EP_TOKEN = "local addr:";
	private static final String REMOTE_EP_TOKEN = "current_peer:";
	// Both endpoint patterns must match a whole line and capture everything after the token and
	// its following spaces. The local pattern allows any text before the token because "local
	// addr:" sits at the end of the crypto map tag line.
	private static final String LOCAL_EP_REGEX = "\\s*.*local addr:\\s*(.*)";
	private static final String REMOTE_EP_REGEX = "\\s*current_peer:\\s*(.*)";
	// Result map returned by parse. runParser replaces its "S2S_TUNNEL_LOCAL_ENDPOINTS_MAP" entry
	// on each run, and the entry is stored even when the response fails validation, in that case
	// as an empty map.
	private HashMap<String,Serializable> retValuesMap = new HashMap<String,Serializable>();

	private String commandID;
	
	private Class<HPMVPNCryptoCACertInfoParser> clazz = HPMVPNCryptoCACertInfoParser.class;
	
	//FIXME : Implement this method
	@Override
	public HashMap<String, Serializable> parse(HPMDataCollectionObj dataCollectionObj)
			throws HPMException {
		return retValuesMap;
	}
	

	
	// Text before the first "Crypto map tag", such as the "interface: inside" line, belongs to no
	// block and is skipped. Each block ends where the next tag starts; on the sample that gives
	// two blocks, TunnelCryptoMap and mgmt_map. A response that passes validation but has no tag
	// yields no blocks and an empty map.
	@SuppressWarnings("unchecked")
	private void runParser(String deviceCLIResponse) {
		
		HashMap<String,Serializable> endPointsMap = new HashMap<String,Serializable>();
		
		if(isValidCLIResponse(deviceCLIResponse)) {
			int startIdx = deviceCLIResponse.indexOf(CRYPTO_MAP_TAG);
			int nextBlockStartIdx = deviceCLIResponse.indexOf(CRYPTO_MAP_TAG,startIdx+1);
			ArrayList<String> securityAssociations = new ArrayList<String>();
			String singleSA = null;
			while(startIdx != -1) {
				if(nextBlockStartIdx != -1) {
					singleSA = deviceCLIResponse.substring(startIdx,nextBlockStartIdx);
				}
				else {
					singleSA = deviceCLIResponse.substring(startIdx);
				}
				securityAssociations.add(singleSA);
				startIdx 	  = nextBlockStartIdx;
				nextBlockStartIdx = deviceCLIResponse.indexOf(CRYPTO_MAP_TAG,startIdx+1);
			}
			
			
			Iterator<String> itr = securityAssociations.iterator();
			while(itr.hasNext()) {
				paraseSecurityAssociationInfo(itr.next(),endPointsMap);
			}
			
		}

		retValuesMap.put("S2S_TUNNEL_LOCAL_ENDPOINTS_MAP", endPointsMap);
	}
	
	private void paraseSecurityAssociationInfo(String saBlock,HashMap<String,Serializable> endPointsMap) {
		
		String lines[] = saBlock.split("\n");
		
		String localEPIp 	= "";
		String remoteEPIp 	= "";
		
		for(int i = 0;i<lines.length;i++) {
			
			int localEPIdx 	 = lines[i].indexOf(LOCAL_EP_TOKEN);
			int remoteEPIdx  = lines[i].indexOf(REMOTE_EP_TOKEN);
			
			if(localEPIp!="" && remoteEPIp!="") {
				break;
			}
			else if(localEPIdx != -1) {
				Pattern p = Pattern.compile(LOCAL_EP_REGEX);					
				Matcher m = p.matcher(lines[i]);
				if(!m.matches()) {
					logger.error(clazz.getName(),
							  "Failed to match regex for finding Local End Point");
				}
				else {
					localEPIp = m.group(1);
				}
			
			}
			else if(remoteEPIdx != -1) {
				Pattern p = Pattern.compile(REMOTE_EP_REGEX);					
				Matcher m = p.matcher(lines[i]);
				if(!m.matches()) {
					logger.error(clazz.getName(),
							  "Failed to match regex for finding Local End Point");
				}
				else {
					remoteEPIp = m.group(1);
				}
			}
			
		}
		
		// Keys and values are trimmed. A block with neither line adds an entry mapping "" to "",
		// and a peer already in the map from an earlier block has its local address replaced.
		endPointsMap.put(remoteEPIp.trim(), localEPIp.trim());
		
	}
	// Validate if the provided Device Response is a valid 
	// response to the CLI
	private boolean isValidCLIResponse(String deviceCLIResponse) {
		// Assumes a non-null response, since indexOf is called on it directly. Text is accepted as
		// soon as it contains "interface:", whether or not any crypto map tag follows.
		int startIdx = deviceCLIResponse.indexOf(INTERFACE_STR);
		if(startIdx != -1) {
			return true;
		}
		logger.error(clazz.getName(), 
				  "Device CLI response for CLI ID = [ "+commandID+" ] passed to HPMVPNCryptoIPSecSAParser is Invalid. ") ;
		logger.error(clazz.getName(), "Device CLI response passed to Parser = [ " +deviceCLIResponse + "]") ;
		return false;
	}
	
	// Runs runParser on the built sample; the result is visible only through retValuesMap, as
	// printResults shows.
	public void testParser() {
		runParser(getTestCLIResponse());
	}
	
	
	// NOTE : TESTCASE
	public static String getTestCLIResponse() {
		StringBuffer cliResponse = new StringBuffer();

		cliResponse.append("interface: inside"+ "\n");
		cliResponse.append("    Crypto map tag: TunnelCryptoMap, seq num: 1, local addr: 172.168.1.2"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      access-list l2l_list permit ip 10.10.10.0 255.255.255.0 20.20.20.0 255.255.255.0"+ "\n");
		cliResponse.append("      local ident (addr/mask/prot/port): (10.10.10.0/255.255.255.0/0/0)"+ "\n");
		cliResponse.append("      remote ident (addr/mask/prot/port): (20.20.20.0/255.255.255.0/0/0)"+ "\n");
		cliResponse.append("      current_peer: 10.104.52.31"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      #pkts encaps: 18317, #pkts encrypt: 18317, #pkts digest: 18317"+ "\n");
		cliResponse.append("      #pkts decaps: 18317, #pkts decrypt: 18317, #pkts verify: 18317"+ "\n");
		cliResponse.append("      #pkts compressed: 0, #pkts decompressed: 0"+ "\n");
		cliResponse.append("      #pkts not compressed: 18317, #pkts comp failed: 0, #pkts decomp failed: 0"+ "\n");
		cliResponse.append("      #pre-frag successes: 0, #pre-frag failures: 0, #fragments created: 0"+ "\n");
		cliResponse.append("      #PMTUs sent: 0, #PMTUs rcvd: 0, #decapsulated frgs needing reassembly: 0"+ "\n");
		cliResponse.append("      #send errors: 0, #recv errors: 0"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      local crypto endpt.: 172.168.1.2, remote crypto endpt.: 192.168.1.2"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      path mtu 1500, ipsec overhead 58, media mtu 1500"+ "\n");
		cliResponse.append("      current outbound spi: 322AF5E1"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("    inbound esp sas:"+ "\n");
		cliResponse.append("      spi: 0x5287ED5C (1384639836)"+ "\n");
		cliResponse.append("         transform: esp-des esp-md5-hmac none"+ "\n");
		cliResponse.append("         in use settings ={L2L, Tunnel, }"+ "\n");
		cliResponse.append("         slot: 0, conn_id: 14260, crypto-map: TunnelCryptoMap"+ "\n");
		cliResponse.append("         sa timing: remaining key lifetime (kB/sec): (3824822/565)"+ "\n");
		cliResponse.append("         IV size: 8 bytes"+ "\n");
		cliResponse.append("         replay detection support: Y"+ "\n");
		cliResponse.append("    outbound esp sas:"+ "\n");
		cliResponse.append("      spi: 0x322AF5E1 (841676257)"+ "\n");
		cliResponse.append("         transform: esp-des esp-md5-hmac none"+ "\n");
		cliResponse.append("         in use settings ={L2L, Tunnel, }"+ "\n");
		cliResponse.append("         slot: 0, conn_id: 14260, crypto-map: TunnelCryptoMap"+ "\n");
		cliResponse.append("         sa timing: remaining key lifetime (kB/sec): (3824822/565)"+ "\n");
		cliResponse.append("         IV size: 8 bytes"+ "\n");
		cliResponse.append("         replay detection support: Y"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("    Crypto map tag: mgmt_map, seq num: 1, local addr: 172.168.1.2"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      access-list l2l_list permit ip 10.10.10.0 255.255.255.0 20.20.20.0 255.255.255.0"+ "\n");
		cliResponse.append("      local ident (addr/mask/prot/port): (10.10.10.0/255.255.255.0/0/0)"+ "\n");
		cliResponse.append("      remote ident (addr/mask/prot/port): (20.20.20.0/255.255.255.0/0/0)"+ "\n");
		cliResponse.append("      current_peer: 10.104.52.10"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      #pkts encaps: 18317, #pkts encrypt: 18317, #pkts digest: 18317"+ "\n");
		cliResponse.append("      #pkts decaps: 18317, #pkts decrypt: 18317, #pkts verify: 18317"+ "\n");
		cliResponse.append("      #pkts compressed: 0, #pkts decompressed: 0"+ "\n");
		cliResponse.append("      #pkts not compressed: 18317, #pkts comp failed: 0, #pkts decomp failed: 0"+ "\n");
		cliResponse.append("      #pre-frag successes: 0, #pre-frag failures: 0, #fragments created: 0"+ "\n");
		cliResponse.append("      #PMTUs sent: 0, #PMTUs rcvd: 0, #decapsulated frgs needing reassembly: 0"+ "\n");
		cliResponse.append("      #send errors: 0, #recv errors: 0"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      local crypto endpt.: 172.168.1.2, remote crypto endpt.: 192.168.1.2"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("      path mtu 1500, ipsec overhead 58, media mtu 1500"+ "\n");
		cliResponse.append("      current outbound spi: 322AF5E1"+ "\n");
		cliResponse.append(""+ "\n");
		cliResponse.append("    inbound esp sas:"+ "\n");
		cliResponse.append("      spi: 0x5287ED5C (1384639836)"+ "\n");
		cliResponse.append("         transform: esp-des esp-md5-hmac none"+ "\n");
		cliResponse.append("         in use settings ={L2L, Tunnel, }"+ "\n");
		cliResponse.append("         slot: 0, conn_id: 14260, crypto-map: TunnelCryptoMap"+ "\n");
		cliResponse.append("         sa timing: remaining key lifetime (kB/sec): (3824822/565)"+ "\n");
		cliResponse.append("         IV size: 8 bytes"+ "\n");
		cliResponse.append("         replay detection support: Y"+ "\n");
		cliResponse.append("    outbound esp sas:"+ "\n");
		cliResponse.append("      spi: 0x322AF5E1 (841676257)"+ "\n");
		cliResponse.append("         transform: esp-des esp-md5-hmac none"+ "\n");
		cliResponse.append("         in use settings ={L2L, Tunnel, }"+ "\n");
		cliResponse.append("         slot: 0, conn_id: 14260, crypto-map: TunnelCryptoMap"+ "\n");
		cliResponse.append("         sa timing: remaining key lifetime (kB/sec): (3824822/565)"+ "\n");
		cliResponse.append("         IV size: 8 bytes"+ "\n");
		cliResponse.append("         replay detection support: Y"+ "\n");
		cliResponse.append(""+ "\n");

		return cliResponse.toString();
	}

	void printResults () {
		System.out.println("Return Values = " + retValuesMap) ;
	}

	public static void main(String args[]) {
		HPMVPNCryptoIPSecSAParser cliParser =  new HPMVPNCryptoIPSecSAParser();
		cliParser.testParser();
		cliParser.printResults();
	}
	
}
