package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UUIDs of default policies used at deployment.
 */
public interface SnortDeployConsts {

	 //UUID of the default security intelligence DNS policy
	 public static final String DEFAULT_DNS_POLICY_UUID = "dc906e6e-69ed-11e4-82ce-87dc73eef419";
	
	
	 //UUID of the IPS policy with no rules active
	 public static final String IPS_NO_RULES_ACTIVE_UUID = "abba416e-3127-11da-9f4c-d463d19aa744";

	  //UUID of the Balanced Security and Connectivity IPS policy
	 public static final String IPS_BAL_SECURITY_AND_CONN_UUID = "abba00a0-cf29-425c-9d75-49699aadc898";
	 
	//Ordered UUIDs of IPS policies
	 public static final List<String> IPS_ORDER=
	 new ArrayList<String>(Arrays.asList("abbad193-46bd-4535-ade6-73cc7e76fb7b","abba00a0-cf29-425c-9d75-49699aadc898",
			                             "abba9b63-bb10-4729-b901-2e2aa0f4491c","d224e29c-6c27-11e0-ac9d-988fc3da9be6"));	 

}
