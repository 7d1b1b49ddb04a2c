package com.cisco.ngfw.cd.parsers;

import com.cisco.ngfw.configdispatcher.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class parses show_cluster_info to get Cluster Information 
 * There can be multiple cluster output pattern match as Cluster Information can be seen from both Master and Slave.
 * Examples of the show clusterinfo output both from Slave and Master:
 *  a. 
 *	User:~$ sudo ciscosh -c "show clusterinfo"
	Cluster cluster-1: On
		Interface mode: spanned
		cluster-link: INS-ClusterLink (Port-channel2)
		CCL IP: <ccl-ip>/24 MAC: <mac>
	Last join : 14:17:34 PDT Jan 20 2013
	Last leave: 14:17:35 PDT Jan 20 20
		This is "unit-1" in state MASTER
			ID        : 0
			Site ID   : 1
			Version   : 9.0(0)986
			Serial No.: <serial>
			CCL IP    : <ccl-ip>
	      	CCL MAC   : <mac>
      		last join : 14:17:34 PDT Jan 20 2013
		Other members in the cluster:
		Unit "unit-2" in state SLAVE
			ID           : 1
			Site ID   : 1
			Version      : 9.0(0)986
			Serial No.   : <serial>
			CCL IP       : <ccl-ip>
	      	CCL MAC   : <mac>
		        last join : 14:17:34 PDT Jan 20 2013
	User:~$ 

	b.
	User:~$ sudo ciscosh -c "show clusterinfo"
	Cluster cluster-1: On
	Interface mode: individual
		This is "unit-2" in state SLAVE
			ID        : 1
			Site ID   : 1
			Version   : 9.0(0)986
			Serial No.: <serial>
			CCL IP    : <ccl-ip>
			CCL MAC   : <mac>
			last join : 14:17:34 PDT Jan 20 2013
		  Other members in the cluster:
		  Unit "unit-1" in state MASTER
			ID         : 0
			Site ID   : 1
			Version    : 9.0(0)986
			Serial No. : <serial>
			CCL IP     : <ccl-ip>
      		CCL MAC    : <mac>
      		last join  : 14:17:34 PDT Jan 20 2013  
		User:~$ 

	c.
	User:~$ sudo ciscosh -c "show clusterinfo"
	Cluster disabled: Off
	User:~$ 
	
	d. For Older versions, clustering output is as follows:
	>show clusterinfo
	Clustering:     Enabled, Role:Master
	cluster sm :  Init  n/w <ip>
	Configured Cluster Size: 2
	Current Size           : 1
	User:~> 

 *
 */
public class ShowClusterInfoParser extends ShowParser {
	/**
	 * Anchored to line end in MULTILINE mode, so a unit must be reported exactly "in state
	 * MASTER"; without any such line the output is treated as single-device.
	 */
	public static final Pattern IN_STATE_MASTER_PATTERN = Pattern.compile("in state MASTER\\s*$",Pattern.MULTILINE);
	public static final String THIS_IS = "This is";
	/**
	 * Unit id the device reports before a real id is assigned; compared as a string because unit
	 * ids are kept as captured text.
	 */
	public static final String UNDETERMINED_UNIT_ID = "255";
	
	//Constants for Master/Slave --> IGNORE CASE	
	private static final String MASTER = "MASTER";
	private final String SLAVE = "SLAVE";
	
	private static Logger logger = Logger.getLogger(ShowClusterInfoParser.class);


	@Override
	public ParseOutput parseShowOutput(String showOutput) {
		// The "not configured" text is checked first; only when it is absent is the full cluster
		// output parsed.
		Pattern pattern = Pattern.compile("Clustering is not configured");
		Matcher matcher = pattern.matcher(showOutput);
		
		ShowClusterInfoOutput showClusterInfoOutput = new ShowClusterInfoOutput();
		showClusterInfoOutput.setShowOutput(showOutput);
		if(matcher.find())
			showClusterInfoOutput.setClusteringOn(false);
		else
			parseShowClusteringInfo(showOutput, showClusterInfoOutput);
	
		return showClusterInfoOutput;
	}

	public void parseShowClusteringInfo(String response, ShowClusterInfoOutput showClusterInfoOutput) {

		int nodeCountInCluster = 0; // To keep track of the number of nodes in cluster
		
		/*
		 * For this output with no "in state MASTER" pattern; it is single device 
		 Clustering: Enabled, Role:(null)
		 cluster sm :  Master n/w <ip>
		 Configured Cluster Size: 2
		 Current Size           : 1
		 */
		
		Matcher isStateMasterMatcher = IN_STATE_MASTER_PATTERN.matcher(response);
		// No MASTER unit at all (including the older "Clustering: Enabled" layout) means
		// clustering is reported off and no nodes are added.
		if(!isStateMasterMatcher.find())
		{
			logger.trace("There is no master information in clustering info treating device as single device mode");
			showClusterInfoOutput.setClusteringOn(false);
			return;
		}		

		
		/*
		 * Parse for the "Cluster" teanant pattern 
		 * This can be either:
		 * a. Cluster cluster-1: On
		 * b. Clustering: Enabled, Role:(null)
		 * a. is the new pattern
		 * b. is the old pattern
		 */
		Pattern pattern = Pattern.compile("Cluster\\s+([^\\n]*)");
		Matcher matcher = pattern.matcher(response);
		
		
		
		// Takes the first line that contains "Cluster" and whitespace, expected to be the header
		// line.
		if(matcher.find())
		{
			/*
			 * a. cluster-1: On  --> clusterStatus = " On"
			 * or
			 * b. clusterStatus = Enabled, Role:(null)
			 * 
			 * In both cases the whitespaces are removed; clustering is set on only when the status is "On"
			 */
			String clusteringStatus = matcher.group(1).split(":")[1].replaceAll("\\s+","");
			if("On".equalsIgnoreCase(clusteringStatus))
				showClusterInfoOutput.setClusteringOn(true);
			// Cluster name is the text before the first colon, e.g. "cluster-1".
			showClusterInfoOutput.setClusterName(matcher.group(1).split(":")[0]);
			showClusterInfoOutput.setClusteringStatus(clusteringStatus);
		}
		
		
		/*
		 * Each unit block looks like:
		 		>show clusterinfo 
					Cluster cluster-1: On 
					This is "unit-1-2" in state SLAVE 
						ID        : 1 
						Version   : 97.2(1)47 
						Serial No.: <serial> 
						CCL IP    : <ccl-ip> 
						CCL MAC   : <mac> 
						Module    : firepower2k0 
						Resource  : 3 cores/8 GB RAM 
					Other members in the cluster: 
					Unit "unit-1-1" in state MASTER 
						ID        : 0 
						Version   : 97.2(1)47 
						Serial No.: <serial> 
						CCL IP    : <ccl-ip> 
						CCL MAC   : <mac> 
						Module    : firepower2k0 
						Resource  : 3 cores/8 GB RAM
		 */
		
		pattern = Pattern.compile("(This is|Unit)\\s+\"(.*?)\"\\s+in\\s+state\\s+(\\w+?)[ \\t\\r]*\\n.*?ID\\s+\\:\\s+(\\d+).*?Serial No.\\s*\\:\\s+(\\w+)[ \\t\\r]*\\n.*?CCL IP\\s+\\:\\s+(\\S+)",Pattern.DOTALL);
		matcher = pattern.matcher(response);
		
		while(matcher.find()) { 
			
			ClusterNodeInfo nodeInfo = new ClusterNodeInfo();
			nodeInfo.setUnitName(StringUtils.sanitize(matcher.group(2)));
			nodeInfo.setUnitState(StringUtils.sanitize(matcher.group(3)));
			nodeInfo.setUnitId(StringUtils.sanitize(matcher.group(4)));
			String selfOrPeerCapture = StringUtils.sanitize(matcher.group(1));
			nodeInfo.setNodeSerialNumber(StringUtils.sanitize(matcher.group(5)));
			nodeInfo.setNodeCclIP(StringUtils.sanitize(matcher.group(6)));
			
			
			
			logger.debug("Cluster Matcher Information:"+matcher);
			logger.debug("UnitName:"+nodeInfo.getUnitName()+" UnitState:"+nodeInfo.getUnitState()+" unitId:"+nodeInfo.getUnitId()+" SelfOrPeerCapture:"+selfOrPeerCapture+" cclIP:"+nodeInfo.getNodeCclIP());
			
			/*
			 * If the unit state is Master set the mastercclIP address and masterNodeId in the showClusteringinfo object
			 */
			if(nodeInfo.getUnitState().equalsIgnoreCase(MASTER)) {
				showClusterInfoOutput.setMasterNodeId(nodeInfo.getUnitId());
				showClusterInfoOutput.setMasterCclIp(nodeInfo.getNodeCclIP());
			}
			
			
			//Peer unit (not "This is")
			if(!selfOrPeerCapture.equalsIgnoreCase(StringUtils.sanitize(THIS_IS)))
			{
				/*
				 * A peer unit with the undetermined id 255 is skipped
				 */
				if(UNDETERMINED_UNIT_ID.equalsIgnoreCase(nodeInfo.getUnitId()) )
					continue;
				
				//Cluster node count
				nodeCountInCluster++;
				showClusterInfoOutput.addNodeInfo(nodeInfo.getUnitId(), nodeInfo);
				continue;
			}
			
			
			
			/*
			 * This node has the undetermined id 255: the cluster information is not valid
			 */
			if(UNDETERMINED_UNIT_ID.equalsIgnoreCase(nodeInfo.getUnitId()) )
			{
				showClusterInfoOutput.setValidInfo(false);
				break;
			}

			/*
			 * If it is This_IS output
			 */
			showClusterInfoOutput.setThisNodeId(nodeInfo.getUnitId());
			nodeCountInCluster++;
			showClusterInfoOutput.addNodeInfo(nodeInfo.getUnitId(), nodeInfo);
	
		}
		
		// Count covers this node plus peers with a known id; it is 0 if the loop matched nothing.
		showClusterInfoOutput.setNumOfNodes(nodeCountInCluster);

	}
	
}
