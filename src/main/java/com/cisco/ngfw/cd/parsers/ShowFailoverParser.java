/*
 * Turns failover status output into a ShowFailoverOutput by running separate regex searches over
 * the whole text, each using only its first match. The This host line sets this node's status,
 * role and id. The Other host line sets the mate's status and may call HelperUtils to mark the
 * pair as paired. The Serial Number line fills both serials and gives the mate the opposite id and
 * role. Order matters: the later steps read this node's info back from the output object, so the
 * This host line must already have been parsed.
 */
package com.cisco.ngfw.cd.parsers;

import static com.cisco.ngfw.cd.parsers.ShowFailoverOutput.*;

import com.cisco.ngfw.configdispatcher.utils.HelperUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ShowFailoverParser extends ShowParser {
	
	private static Logger logger = Logger.getLogger(ShowFailoverParser.class);
	
	@Override
	public ParseOutput parseShowOutput(String showOutput) {
		ShowFailoverOutput showFailoverOutput = new ShowFailoverOutput();
		showFailoverOutput.setShowOutput(showOutput);
		// Takes the first word after the first "Failover " in the text; for example, "Failover On"
		// gives "On". With no match the default "Off" stays.
		Pattern pattern = Pattern.compile("Failover (\\w+)");
		Matcher matcher = pattern.matcher(showOutput);

		if(matcher.find())
			showFailoverOutput.setFailoverStatus(matcher.group(1));

		pattern = Pattern.compile("Failover unit (\\w+)");
		matcher = pattern.matcher(showOutput);
		if(matcher.find())
		{
			showFailoverOutput.setFailoverUnit(matcher.group(1));
		}
		pattern = Pattern.compile("Failover Mode\\:\\s+(\\w+)");
		matcher = pattern.matcher(showOutput);
		if(matcher.find())
			showFailoverOutput.setFailoverMode(matcher.group(1));


		pattern = Pattern.compile("This host:\\s+([^\\n]*)");
		matcher = pattern.matcher(showOutput);

		HaNodeInfo thisNodeInfo = new HaNodeInfo();
		if(matcher.find()) {
			String matchedString = matcher.group(1);

			String nodeStatusStr = getNodeStatusString(matchedString);
			// An empty status means none of the known tokens matched. Such a host is recorded as
			// App Sync, and it is flagged as rejoining only when its line contains "Failed".
			if(!(nodeStatusStr.equalsIgnoreCase(""))) {
				thisNodeInfo.setNodeStatus(nodeStatusStr);
			}
			else {
				logger.error("Unable to match Active/Standby in string ="+matchedString+"\nSetting State to "+STANDBY_APP_SYNC);
				thisNodeInfo.setNodeStatus(STANDBY_APP_SYNC);

				/*
				 * A host reported as Failed is marked as rejoining
				 */
				showFailoverOutput.setNodeRejoin(false);
				if(matchedString.contains(FAILED)) {
					showFailoverOutput.setNodeRejoin(true);
				}
			}

			// Primary maps to id 0 and Secondary to id 1. If a line held both words, the Secondary
			// check runs last and wins.
			if(matchedString.contains(PRIMARY)) {
				//Primary unit is node 0
				showFailoverOutput.setThisNodeId(0);
				thisNodeInfo.setNodeRole(PRIMARY);
				thisNodeInfo.setNodeId(0);
			}
			if(matchedString.contains(SECONDARY)) {
				showFailoverOutput.setThisNodeId(1);
				thisNodeInfo.setNodeRole(SECONDARY);
				thisNodeInfo.setNodeId(1);
			}

			showFailoverOutput.addNodeInfo(showFailoverOutput.getThisNodeId(), thisNodeInfo);
		}


		//Pattern for Mate
		pattern = Pattern.compile("Other host:\\s+([^\\n]*)");
		matcher = pattern.matcher(showOutput);

		HaNodeInfo mateNodeInfo = new HaNodeInfo();
		if(matcher.find()) {
			String matchedString = matcher.group(1);

			mateNodeInfo.setNodeStatus(getNodeStatusString(matchedString));

			if(matchedString.contains(STANDBY_APP_SYNC)) {

				int nodeId = -1;

				if(matchedString.contains(PRIMARY))	{
					nodeId = 0;
				}
				if(matchedString.contains(SECONDARY))	{
					nodeId = 1;
				}
			}
			else {
				logger.debug("Other host is not in App sync. Clearing App sync clustering message");
				// This reads this host's node info back from the output, so it depends on the This
				// host line having matched earlier.
				String thisHostStatus = showFailoverOutput.getThisNodeInfo().getNodeStatus();
				logger.debug("Node Status is: This Host :" + thisHostStatus + ", Other Host Status:" +  matchedString);

				//one host Active and the other Standby Ready
				if((thisHostStatus.equals(ACTIVE) && matchedString.contains(STANDBY_LINA_SYNC_DONE)) ||
						(thisHostStatus.equals(STANDBY_LINA_SYNC_DONE) && matchedString.contains(ACTIVE))) {
					// Active on one side and Standby Ready on the other counts as paired; for
					// example, This host "Active" with Other host "Secondary - Standby Ready"
					// takes this branch.
					logger.debug("Hence resetting HA Sync in Progress related flags");
					HelperUtils.updateHaStateToPairedState();
				}
				else {
					if(matchedString.contains(FAILED) || matchedString.contains(COLD_STANDBY) || matchedString.contains(ACTIVE) || matchedString.contains(NEGOTIATION)) {
						logger.debug("Resetting HA Sync in Progress flag when the other node is in one of the pre-app-synch states");
					}
				}
			}
		}	
		
		//Parse for the serial numbers now
		pattern = Pattern.compile("Serial Number:\\s+([^\n]*)");
		matcher = pattern.matcher(showOutput);
		
		if(matcher.find()) {
			String matchedString = matcher.group(1);
			// Expects the form "Ours <serial>, Mate <serial>". Index 1 needs a comma in the line;
			// without one the array has a single element and the access throws.
			String[] serialNumbersOfPeers = matchedString.split(",");
			
			pattern = Pattern.compile("Ours\\s+([^\n]*)");		
			Matcher serialNumberMatcher = pattern.matcher(serialNumbersOfPeers[0]);
			if(serialNumberMatcher.find()){
				logger.trace("Found This Host's serial number");
				thisNodeInfo.setNodeSerialNum(serialNumberMatcher.group(1));
			}
			
			pattern = Pattern.compile("Mate\\s+([^\n]*)");		
			serialNumberMatcher = pattern.matcher(serialNumbersOfPeers[1]);
			if(serialNumberMatcher.find()){
				logger.trace("Found Mate's serial number");
				mateNodeInfo.setNodeSerialNum(serialNumberMatcher.group(1));
				// The mate takes the opposite id and role: this node's id 0 and role Primary give
				// the mate id 1 and role Secondary.
				int mateNodeId = showFailoverOutput.getThisNodeId() == 0? 1:0;
				String mateHaNodeRole = showFailoverOutput.getThisNodeInfo().getNodeRole().equals("Primary") ? "Secondary":"Primary";
				mateNodeInfo.setNodeRole(mateHaNodeRole);
				mateNodeInfo.setNodeId(mateNodeId);
				showFailoverOutput.setMateNodeId(mateNodeId);
			}
			
			showFailoverOutput.addNodeInfo(mateNodeInfo.getNodeId(), mateNodeInfo);
		}
		
		return showFailoverOutput;
	}
	
	/**
	 * Maps a host line to a single status token, and the order of the checks matters because the
	 * tokens overlap. Any line containing "Active" returns Active first. "Standby Ready" contains
	 * "Standby", so it is tested before the plain Standby case, and "Bulk Sync" is also reported
	 * as Standby Ready. "Cold Standby" is excluded from Standby, so "Secondary - Cold Standby"
	 * returns "" unless it also contains "Negotiation".
	 */
	private String getNodeStatusString(String matchedString){
		if(matchedString.contains(ACTIVE)) {
			return ACTIVE;
		}
		if(matchedString.contains(STANDBY_APP_SYNC)) {
			return STANDBY_APP_SYNC;
		}
		if(matchedString.contains(STANDBY_APP_SYNC_DONE)) {
			return STANDBY_APP_SYNC_DONE;
		}
		if(matchedString.contains(STANDBY_LINA_SYNC_DONE) || matchedString.contains(BULK_SYNC)) {
			return STANDBY_LINA_SYNC_DONE;
		}
		
		if(matchedString.contains(STANDBY) && !matchedString.contains(COLD_STANDBY)) {
			return STANDBY;
		}
		//Failover is in progress and the firewall is not yet ready to sync
		if(matchedString.contains(NEGOTIATION)) {
			return NEGOTIATION;
		}
		
		return "";
	}
	
}
