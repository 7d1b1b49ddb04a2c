/*
 * Merges two JSON configuration documents into one, recursing through nested objects and lists
 * down to a caller-given depth, and fills SNMP community values into a configuration using lines
 * read from the SNMP daemon's config file. getMergedJson parses the optional per-level replacement
 * keys and hands off to the recursive merge, which re-serializes each nested value to a JSON
 * string so it can call itself one level lower. mergePasswordFields gets a lookup table from
 * createSnmpMap, which runs a shell grep, and writes the looked-up values into the commSnmp entry
 * and its traps. The JSON methods share one static ObjectMapper; getRollbackUrl only joins
 * strings.
 */
package com.cisco.ngfw.external.sspconverters;

import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SspPlugin {
	
	/**
	 * Untyped JSON objects and arrays are read by Jackson as LinkedHashMap and ArrayList, which
	 * the instanceof checks in merge and mergeSnmpCommunity depend on.
	 */
	static ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Lookup key for the read-only community; createSnmpMap lowercases the first token of
	 * two-token lines, so this must stay lowercase.
	 */
	private static String SNMP_ROCOMMUNITY_STRING = "rocommunity";
	private static String SNMP_COMMUNITY_STRING = "community";
	// This returns "grep -e trap -e rocommunity -e inform /etc/snmp/snmpd.conf | grep -v \"#\""
	private static String COMMAND_SNMP_COMMUNITY_STRING = 
			"grep -e trap -e "+SNMP_ROCOMMUNITY_STRING+" -e inform /etc/snmp/snmpd.conf | grep -v \"#\"";
	
	
	/**
	 * This API will perform the merge operation
	 *  
	 */
	public static String getMergedJson(int level, String initialConfig, String changedConfig, 
											String otherKeysToReplace) throws IOException{
		
		Map<Integer, List> otherKeysMap;
		
		// The replacement JSON maps a level number to keys whose changed value replaces the
		// initial one whole at that level, e.g. {"1":["users"]}; null means no such keys.
		if(otherKeysToReplace == null){
			otherKeysMap = new HashMap<Integer,List>();
		} else {
			otherKeysMap = mapper.readValue(otherKeysToReplace, new TypeReference<Map<Integer,List>>(){});
		}
		
		Map<String,Object> mergedJsonMap = merge(level,initialConfig, changedConfig, otherKeysMap);
		
		String strbuf = mapper.writeValueAsString(mergedJsonMap);
		
		return strbuf;
	}
	
	/**
	 *  This method returns a merged Map of initial and changed config 
	 * 
	 */
	private static Map<String,Object> merge(int level, String initialConfig,
											String changedConfig, Map<Integer, List> otherKeysToReplace) 
													throws JsonParseException, JsonMappingException, IOException {
		
		// Insertion order keeps keys from the initial config first, then keys found only in the
		// changed config.
		Map<String, Object> mergedMap = new LinkedHashMap<String, Object>();
		
		Map<String,Object> initialMap = mapper.readValue(initialConfig, new TypeReference<Map<String,Object>>(){});
		Map<String,Object> changedMap = mapper.readValue(changedConfig, new TypeReference<Map<String,Object>>(){});
		
		Set<String> initKeySet = initialMap.keySet();
		for(String key: initKeySet){
			ArrayList newList = new ArrayList<Object>();
			
			// At level 0 the merge is shallow: a changed value wins per key, with no recursion.
			if(level == 0){
				
				if(changedMap.containsKey(key)){
					mergedMap.put(key, changedMap.get(key));
				} else {
					mergedMap.put(key, initialMap.get(key));
				}
				
			} else {
				
				Object initValue = initialMap.get(key);
				Object initLevelNext;
				
				// Strings and empty lists have no structure to recurse into, so they are handled
				// like level 0.
				if(initValue instanceof String || (initValue instanceof ArrayList && ((ArrayList<Object>)initValue).isEmpty())){
					if(changedMap.containsKey(key)){
						mergedMap.put(key, changedMap.get(key));
					} else {
						mergedMap.put(key, initialMap.get(key));
					}
					continue;
				} 
				
				if(initValue instanceof ArrayList){
					  // Only the first element of an initial list serves as the template for every
					  // changed element, e.g. initial [{a:1,b:2},{a:3}] and changed [{a:9}] give
					  // [{a:9,b:2}].
					  initLevelNext = ((ArrayList<Object>)initValue).get(0);
				}
				else {
					initLevelNext = initValue;
				}
				String strbuffer = mapper.writeValueAsString(initLevelNext);				
				
				if(changedMap.containsKey(key)){
					List levelKeysList = otherKeysToReplace.get(level);
					if(levelKeysList != null && levelKeysList.contains(key)){
						mergedMap.put(key, changedMap.get(key));
						continue;
					}
					// A changed object is merged against the template one level lower rather than
					// replacing it.
					if(changedMap.get(key) instanceof Map){
						mergedMap.put(key, merge(level-1, strbuffer, mapper.writeValueAsString(changedMap.get(key)), otherKeysToReplace));
						continue;
					}
					// An empty changed list adds nothing to newList, so the key stays unset here
					// and the final loop copies the empty list across.
					ArrayList initExistingList = ((ArrayList<Object>)changedMap.get(key));
					for(Object changedLevelNext : initExistingList){
						String changedString = mapper.writeValueAsString(changedLevelNext);
						 Map<String,Object> mergedLevelMap = merge(level-1,strbuffer,changedString, 
								 				otherKeysToReplace);
						 newList.add(mergedLevelMap);
						 mergedMap.put(key, newList);
					 }
				} else {
					mergedMap.put(key, initialMap.get(key));
				}
				
			}
			
		}
		
		// Keys present only in the changed config are appended unchanged.
		Set<String> changedKeySet = changedMap.keySet();
		for(String key : changedKeySet){
			if(!mergedMap.containsKey(key)){
				mergedMap.put(key, changedMap.get(key));
			}
		}
		
		return mergedMap;
	}
	
	/**
	 * Creates an '&' separated dnOrClassList url for every list
	 * 
	 * @param dnOrClassList: a list which contains dns or class Names needed to construct a url
	 * @return : returns an '&' separated url
	 */
	public static String getRollbackUrl(List<String> dnOrClassList){
		
		// Null or empty input gives an empty string; otherwise ["a","b"] becomes "a&b".
		if(null == dnOrClassList || dnOrClassList.isEmpty()){
			return "";
		}
		
		StringBuilder rollbackUrl = new StringBuilder(""); 
		
		for(String eachDnOrClass : dnOrClassList){
			rollbackUrl.append(eachDnOrClass).append('&');
		}
		
		//Delete last character 
		rollbackUrl = rollbackUrl.deleteCharAt(rollbackUrl.length()-1);
		
		return rollbackUrl.toString();
	}
	
	public static String mergePasswordFields(String initialConfig) throws JsonParseException, JsonMappingException, IOException {
		return mergeSnmpCommunity(initialConfig); 
	}
	
	private static String mergeSnmpCommunity(String initialConfig) throws JsonParseException, JsonMappingException, IOException {
		Map<String,Object> mergedJsonMap = mapper.readValue(initialConfig, new TypeReference<Map<String,Object>>(){});
		Set<String> initKeySet = mergedJsonMap.keySet();
		
		Map<String,String> snmpMapFromFile = createSnmpMap();
		
	    for(String key : initKeySet){
	    	if(key.equals("commSnmp")){
	    		Object commSnmp = mergedJsonMap.get(key);
	    		if(commSnmp != null && commSnmp instanceof ArrayList && !((ArrayList) commSnmp).isEmpty()){
	    			Object commSnmpFirst = ( (ArrayList) commSnmp).get(0);
	    			if(commSnmpFirst != null && commSnmpFirst instanceof LinkedHashMap){
	    				LinkedHashMap snmpMap =  ((LinkedHashMap) commSnmpFirst);
	    				// Only the first commSnmp element is filled, and it gets null if no
	    				// rocommunity line was found.
	    				snmpMap.put(SNMP_COMMUNITY_STRING,snmpMapFromFile.get(SNMP_ROCOMMUNITY_STRING));
	    				
	    				Object commSnmpTrap = snmpMap.get("commSnmpTrap");
		    			if(commSnmpTrap != null && commSnmpTrap instanceof ArrayList){
		    				ArrayList traps = (ArrayList) commSnmpTrap;
		    				if(traps!=null)
		    				{
		    					for (Object singleTrap : traps)
		    					{
		    						LinkedHashMap snmpTrapMap =  ((LinkedHashMap) singleTrap);
		    						Object hostname = snmpTrapMap.get("hostname");
		    						Object port = snmpTrapMap.get("port");
		    						// Traps are looked up by hostname and port joined with a
		    						// colon, e.g. "nms1" and 162 give "nms1:162", matching keys
		    						// stored by createSnmpMap.
		    						String hostPortKey = hostname+":"+port;
		    						String trapKey=snmpMapFromFile.get(hostPortKey);
		    						// A trap with no matching line gets a null community.
		    						snmpTrapMap.put(SNMP_COMMUNITY_STRING, trapKey);
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
	    }
	    
	    String strbuf = mapper.writeValueAsString(mergedJsonMap);
	    return strbuf;
	}


	private static Map<String, String> createSnmpMap() {
		Map<String,String> snmpMap = new HashMap<String, String>(); 
		
		LinuxSystemCommand systemCommand = new LinuxSystemCommand();
		LinuxSystemCommand.CommandResult result = systemCommand.systemCmdWithOutput(COMMAND_SNMP_COMMUNITY_STRING);
		String output = result.outputStr;
		
		// Output is split by the platform line separator, then each line by runs of whitespace.
		String[] lines = output.split(System.getProperty("line.separator"));
		for(int count=0;count<lines.length;count++){
			String currentLine = lines[count];
			String[] currentSplit = currentLine.split("\\s+");
			
			if(currentSplit.length == 2){
//				Split length is 2 only if rocommunity is present.
				snmpMap.put(currentSplit[0].toLowerCase(), currentSplit[1]);
			} else if(currentSplit.length == 3){
//				If split length is 3 then it might be a trap or inform string
				snmpMap.put(currentSplit[1], currentSplit[2]);
			} else {
				// For longer lines the tokens are scanned in pairs from index 1; a "-u" pair maps
				// the line's last token to the value after "-u", e.g. "x -v 3 -u name host:162"
				// stores "host:162" to "name".
				for(int i=1;i < currentSplit.length-1;i=i+2){
					if(currentSplit[i].equals("-u")){
						snmpMap.put(currentSplit[currentSplit.length-1], currentSplit[i+1]);
					}
				}
			}
		}
		return snmpMap;
	}
}
