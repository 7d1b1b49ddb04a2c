/*
 * Assigns a fixed integer code to each named event field, grouped by name prefix into numeric
 * bands such as 1–92, 101–140, 1000–1003, 10001–10126, 15001–15167, 19001–19034, 21001–21049,
 * 23001–23050 and 30001–30314, with a few entries outside those bands. There are no methods and no
 * mutable state, so nothing has to be called in any order. Other code reaches these values by
 * name, either qualified with the interface name or inherited by implementing the interface. Every
 * field is an int compile-time constant, so the Java compiler copies each value into the classes
 * that use it, and a changed number takes effect there only after those classes are recompiled.
 */
package com.cisco.smx.eventing.event.catalog;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on each line add nothing. A class that implements this interface can use every name
 * unqualified, and a field or local variable of the same name in that class hides the constant.
 * Since all values are compile-time constants they can appear as case labels in a switch, and two
 * of them sharing a value would make such a switch fail to compile. Adding a field therefore means
 * choosing a number not already used anywhere below.
 */
public interface EvFieldCatalogConsts {

	/**
	 * Ev_Name is declared first but holds 15, one above Ev_GenTime at 14, so the order of
	 * declarations carries no meaning; only the assigned number identifies a field. The Ev_
	 * entries in this opening group use 1 through 15, and 10 is not assigned to any constant in
	 * this interface.
	 */
	public final static int Ev_Name		 	 = 15;
	/**
	 * Numbering starts at 1, and no constant in this interface equals 0, so a value of 0 never
	 * matches any field listed here.
	 */
	public final static int Ev_Id		 	 = 1; 
	public final static int Ev_Severity 	 = 2;
	public final static int Ev_TypeId		 = 3;
	public final static int Ev_SrcId		 = 4;
	public final static int Ev_RecvTime		 = 5;
	public final static int Ev_Status		 = 6;
	public final static int Ev_Notes		 = 7;
	public final static int Ev_Priority		 = 8;
	public final static int Ev_HasExtFields	 = 9;
	/**
	 * This entry is grouped with the low Ev_ codes, but its value of 150 lies above the Misc block
	 * (101–140), so a range check such as value <= 15 would not include it.
	 */
	public final static int Ev_HasIPv6Address	 = 150;
	public final static int Ev_Description	 = 11;
	public final static int Ev_MetaData		 = 12;
	public final static int Ev_ProtocolString= 13;
	public final static int Ev_GenTime		 = 14;

	/**
	 * The two Syslog_ codes take 18 and 19; 16 and 17 are left unassigned between them and the Ev_
	 * group.
	 */
	public final static int Syslog_Header	 = 18;
	public final static int Syslog_RawMsg	 = 19;

	/**
	 * The Flow_ codes from 20 to 33 are contiguous. The Mapped entries sit four above their plain
	 * counterparts: Flow_SrcIp 21 and Flow_MappedSrcIp 25, Flow_DstPort 24 and Flow_MappedDstPort
	 * 28. This spacing comes only from the layout; nothing here enforces it, so code should name
	 * each constant rather than add 4.
	 */
	public final static int Flow_Protocol	 = 20;
	public final static int Flow_SrcIp		 = 21;
	public final static int Flow_DstIp		 = 22;
	public final static int Flow_SrcPort	 = 23;
	public final static int Flow_DstPort	 = 24;
	public final static int Flow_MappedSrcIp 		= 25;
	public final static int Flow_MappedDstIp 		= 26;
	public final static int Flow_MappedSrcPort		= 27;
	public final static int Flow_MappedDstPort		= 28;
	public final static int Flow_SrcIfc				= 29;
	public final static int Flow_DstIfc				= 30;
	public final static int Flow_ConnId				= 31;
	public final static int Flow_ConnDirection		= 32;
	public final static int Flow_Bytes				= 33;

	/**
	 * Prefixes do not mark contiguous ranges: the AAA_ entries are 34 and 35 here, while
	 * AAA_ConnDuration (41), AAA_Server (69) and AAA_Group (70) are declared further down among
	 * other groups.
	 */
	public final static int AAA_User				= 34;
	public final static int AAA_Type				= 35;
	
	/**
	 * The ACL_ codes 36 to 40 are contiguous, and the later ACL_Name (47) and ACL_HitCountInfo
	 * (49) leave 48 unassigned between them.
	 */
	public final static int ACL_Hashcode1			= 36;
    public final static int ACL_Hashcode2			= 37;
    public final static int ACL_FirstHit			= 38;
    public final static int ACL_HitCountInterval	= 39;
    public final static int ACL_HitCount			= 40;
    /**
     * AAA_ConnDuration takes 41, the next number after ACL_HitCount, even though it is declared
     * inside the ACL_ run; its value follows the running count and not its prefix.
     */
    public final static int AAA_ConnDuration		= 41;
    
    /**
     * Flow_ numbering resumes at 42–44 after the AAA_ and ACL_ entries, so the Flow_ prefix spans
     * 20–33, 42–44, 50–60, 65–66, 71, 83, 89 and 1000–1003 in this interface.
     */
    public final static int Flow_Reason				= 42;
    public final static int Flow_CurrentConnCnt		= 43;
    public final static int Flow_ConnLimit			= 44;
    
    /**
     * The SIA_ pair takes 45 and 46, the only two codes with that prefix.
     */
    public final static int SIA_ServiceName			= 45;
    public final static int SIA_EventName			= 46;
    
    public final static int ACL_Name				= 47;
    public final static int ACL_HitCountInfo		= 49;
    /**
     * Flow_SrcHostName (50) and Flow_DstHostName (51) are separate codes from Flow_SrcIp (21) and
     * Flow_DstIp (22), with no fixed offset linking host-name codes to address codes.
     */
    public final static int Flow_SrcHostName		= 50;
    public final static int Flow_DstHostName		= 51;
    public final static int Flow_ConnTermValue		= 52;
    
    /**
     * Codes 53 to 62 continue without a gap and mix the Flow_, Botnet_ and Url names.
     */
    public final static int Flow_LicenseLimit	    = 53;
    public final static int Flow_ProtocolVersion    = 54;
    public final static int Flow_ClassMap	        = 55;
    public final static int Flow_PolicyMap	        = 56;
    public final static int Flow_MaliciousIp	    = 57;
    /**
     * The mapped host-name pair at 58 and 59 sits eight above the plain host-name pair at 50 and
     * 51, a different spacing from the four used for the mapped address and port codes at 25–28.
     */
    public final static int Flow_MappedSrcHostName	= 58;
    public final static int Flow_MappedDstHostName	= 59;
    public final static int Flow_ListName	= 60;
    public final static int Botnet_Domain	= 61;
    public final static int Url			 	= 62;
    /**
     * Values 63 and 64 are not assigned anywhere in this interface; numbering picks up again at
     * 65.
     */
    public final static int Flow_ICMP_Type  = 65;
    public final static int Flow_ICMP_Code  = 66;
    /**
     * Codes 65 to 72 run without a gap and mix the Flow_, Nat_ and AAA_ prefixes.
     */
    public final static int Nat_MaxEmbryonicConn  = 67;
    public final static int Nat_MaxConn  = 68;
    public final static int AAA_Server  = 69; 
    public final static int AAA_Group  = 70;
    public final static int Flow_Action  = 71;
    public final static int Nat_Type  = 72;
    
    /**
     * The run from 73 to 79 is contiguous; the VPN_ entries occupy 74 to 79 after Nat_GlobalIp at
     * 73.
     */
    public final static int Nat_GlobalIp  = 73;
    public final static int VPN_User  = 74;
    public final static int VPN_IPSecSpi	= 75;
    public final static int VPN_TunnelType  = 76;
    public final static int VPN_Group  = 77;
    public final static int VPN_SsoServer=78;
    public final static int VPN_SsoServerType = 79;
		
	/**
	 * Botnet_ThreatLevel is 80 and Botnet_Category is 82, so 81 is left unassigned; Botnet_Domain
	 * appears earlier at 61.
	 */
	public final static int Botnet_ThreatLevel  = 80;
	public final static int Botnet_Category	= 82;
	public final static int Flow_MaliciousHostName  = 83;	
	
	/**
	 * Codes 84 through 92 are contiguous. After 92 the next assigned value is 101, so 93 to 100
	 * are free.
	 */
	public final static int Ev_SrcLabel       = 84;
	public final static int Ev_SrcNameAddress = 85;
	public final static int Ev_SrcDescription = 86;
	public final static int Ev_SrcHwType     = 87;
	/**
	 * Ev_Severity_Name (88) is a separate code from Ev_Severity (2), and the two numbers have no
	 * arithmetic link.
	 */
	public final static int Ev_Severity_Name = 88;
	public final static int	Flow_Dst_Service 				= 89;
	/**
	 * Event_Type at 90 is a separate code from Event_Type_Name at 10025 and Event_Type_Action at
	 * 10100, so each must be looked up by its own constant.
	 */
	public final static int	Event_Type 		 				= 90;
	public final static int	Ev_SrcHwType_Enum				= 91;
	public final static int URL_Truncated 					= 92;
	
	/**
	 * These four codes sit alone in the 1000 band. Their order (source, destination, mapped
	 * source, mapped destination at 1000–1003) matches the order of Flow_SrcHostName,
	 * Flow_DstHostName, Flow_MappedSrcHostName and Flow_MappedDstHostName (50, 51, 58, 59), but
	 * the values are not derived from those codes.
	 */
	public final static int Flow_SrcHostNameOrIp			= 1000;
	public final static int Flow_DstHostNameOrIp			= 1001;
	public final static int Flow_MappedSrcHostNameOrIp		= 1002;
	public final static int Flow_MappedDstHostNameOrIp		= 1003;
	

	
	/**
	 * Each Misc_StrN equals 100 plus N, for example Misc_Str3 is 103. Values 106 to 110 are
	 * unassigned, so the block has room for five more entries before it meets Misc_Int1.
	 */
	public final static int Misc_Str1					=101;		
	public final static int Misc_Str2					=102;
	public final static int Misc_Str3					=103;
	public final static int Misc_Str4					=104;
	public final static int Misc_Str5					=105;
	
	/**
	 * Each Misc_IntN equals 110 plus N, for example Misc_Int4 is 114; 116 to 120 are unassigned.
	 */
	public final static int Misc_Int1					=111;
	public final static int Misc_Int2					=112;
	public final static int Misc_Int3					=113;
	public final static int Misc_Int4					=114;
	public final static int Misc_Int5					=115;
	
	/**
	 * Each Misc_IpN equals 120 plus N, for example Misc_Ip2 is 122. This block has no spare room:
	 * Misc_Ip5 is 125 and Misc_Wildcard_Str1 is 126, so a Misc_Ip6 numbered by the same rule would
	 * collide with it.
	 */
	public final static int Misc_Ip1					=121;
	public final static int Misc_Ip2					=122;
	public final static int Misc_Ip3					=123;
	public final static int Misc_Ip4					=124;
	public final static int Misc_Ip5					=125;
	
	/**
	 * Each Misc_Wildcard_StrN equals 125 plus N, for example Misc_Wildcard_Str5 is 130. The offset
	 * is 125 here, not a multiple of ten as in the blocks above, so the index cannot be found by
	 * taking the value modulo 10.
	 */
	public final static int Misc_Wildcard_Str1			=126;
	public final static int Misc_Wildcard_Str2			=127;
	public final static int Misc_Wildcard_Str3			=128;
	public final static int Misc_Wildcard_Str4			=129;
	public final static int Misc_Wildcard_Str5			=130;

	/**
	 * Values 131 to 139 are unassigned, and Misc_Ifc1 stands alone at 140.
	 */
	public final static int Misc_Ifc1					=140;
	
	/**
	 * The Ips_ codes begin at 15001 and run to 15048 in this first group, with 15003, 15008 and
	 * 15029 left unassigned.
	 */
	public final static int Ips_IpLogId			        = 15001;
	public final static int Ips_SigId			        = 15002;
	public final static int Ips_SigVersion			= 15004;
	public final static int Ips_UtcOffset		= 15005;
	public final static int Ips_SubSigId		        = 15006;
	public final static int Ips_SigDetails			= 15007;
	public final static int Ips_HostId		        = 15009;
	public final static int Ips_AppName		        = 15010;
	public final static int Ips_RiskRating		        = 15011;
	public final static int Ips_ThreatRating		= 15012;
	public final static int Ips_VirtualSensor		= 15013;
	public final static int Ips_Vlan		        = 15014;
	public final static int Ips_AttackerContextData		= 15015;
	public final static int Ips_TargetContextData		= 15016;
	public final static int Ips_TargetOsSource		= 15017;
	public final static int Ips_TargetOs		        = 15018;
	public final static int Ips_TargetOsRelevance	  	= 15019;	
	public final static int Ips_EventSource			= 15020;
	public final static int Ips_EventDestination		= 15021;
	/**
	 * The seven Ips_GlobalCorrelation codes occupy 15022 to 15028 contiguously; the next assigned
	 * Ips_ value after them is 15030.
	 */
	public final static int Ips_GlobalCorrelationScore	= 15022;
	public final static int Ips_GlobalCorrelationRiskDelta	= 15023;
	public final static int Ips_GlobalCorrelationModifiedRiskRating	= 15024;
	public final static int Ips_GlobalCorrelationDenyPacket		= 15025;
	public final static int Ips_GlobalCorrelationDenyAttacker	= 15026;
	public final static int Ips_GlobalCorrelationOtherOverrides	= 15027;
	public final static int Ips_GlobalCorrelationAuditMode		= 15028;
	public final static int Ips_TriggerPacket		= 15030;
	public final static int Ips_SensorEvId		    = 15031;
	public final static int Ips_Timezone		    = 15032;
	public final static int Ips_TargetValueRating	= 15033;
	public final static int Ips_AttackRelevanceRating	        = 15034;
	public final static int Ips_Watchlist	                = 15035;
	public final static int Ips_SummaryAlert	        = 15036;
	public final static int Ips_SummaryType	                = 15037;
	public final static int Ips_FinalAlert	                = 15038;
	public final static int Ips_InitialAlert	        = 15039;
	public final static int Ips_PhysicalIf	                = 15040;
	public final static int Ips_Backplane		        = 15041;
	public final static int Ips_IfContext		        = 15042;
	public final static int Ips_Truncated		        = 15043;
	public final static int Ips_AlertDetails		= 15044;
	public final static int Ips_AttackerLocality	= 15045;
	public final static int Ips_TargetLocality	        = 15046;
	/**
	 * The two IPv6 address codes at 15047 and 15048 close this group. The next Ips_ code is
	 * Ips_User at 15130, so 15049 to 15129 are free.
	 */
	public final static int Ips_IPv6AttackerAddr        = 15047;
	public final static int Ips_IPv6TargetAddr        = 15048;

	/**
	 * The second Ips_ group uses values from 15130 to 15148 but skips 15140–15143 and 15146.
	 */
	public final static int Ips_User		        = 15130;
	public final static int Ips_Category		        = 15131;
	public final static int Ips_UpgradeName	                = 15132;
	public final static int Ips_OldVersion	                = 15133;
	public final static int Ips_NewVersion	                = 15134;
	public final static int Ips_ResultStatus	        = 15135;
	public final static int Ips_AppVersion	                = 15136;
	public final static int Ips_AppStop_Reason	        = 15137;
	public final static int Ips_Oper_Successful	        = 15138;
	/**
	 * Ips_BuildType (15164) and Ips_BuildTimestamp (15165) are declared between 15138 and 15139.
	 * They sit numerically after the Ips_IpLog_ codes and Ips_LogAction_action further down, so
	 * the declaration order here does not match the numeric order.
	 */
	public final static int Ips_BuildType	                = 15164;
	public final static int Ips_BuildTimestamp	        = 15165;
	public final static int Ips_Exec_State	                = 15139;
	public final static int Ips_URI		                = 15144;
	public final static int Ips_Pkg_File	                = 15145;
	public final static int Ips_Old_Time	                = 15147;
	public final static int Ips_New_Time	                = 15148;

	
	/**
	 * The Ips_IpLog_ codes from 15154 to 15162 are contiguous. The two address codes below at
	 * 15166 and 15167 come after Ips_BuildTimestamp at 15165, and 15149 to 15153 are unassigned.
	 */
	public final static int Ips_IpLog_evAlertRef	                = 15154;
	public final static int Ips_IpLog_beginTime		        = 15155;
	public final static int Ips_IpLog_endTime	                = 15156;
	public final static int Ips_IpLog_minRemaining	        = 15157;
	public final static int Ips_IpLog_bytesCaptured	        = 15158;
	public final static int Ips_IpLog_bytesRemaining	        = 15159;
	public final static int Ips_IpLog_packetsCaptured	        = 15160;
	public final static int Ips_IpLog_packetsRemaining		= 15161;
	public final static int Ips_IpLog_status	                = 15162;
	public final static int Ips_IpLogAddress	        = 15166;
	public final static int Ips_IpLogIPv6Address	        = 15167;
	
	
	/**
	 * The value 15163 sits between Ips_IpLog_status at 15162 and Ips_BuildType at 15164, so the
	 * 15154–15167 span is fully used with no free number inside it.
	 */
	public final static int Ips_LogAction_action	= 15163;
	
	/**
	 * The TEST_ codes use 19001 and three small runs: 19010–19013, 19020–19022 and 19032–19034. No
	 * other prefix uses the 19000 band.
	 */
	public final static int TEST_COMPOUND  			 = 19001;
	public final static int TEST_SRC_IP				 = 19010;
	public final static int TEST_DST_IP	  			= 19011;
	public final static int TEST_SRC_PORT 			 = 19012;
	public final static int TEST_DST_PORT  			= 19013;
	public final static int TEST_NEXT_HOP_IP		 = 19020;
	public final static int TEST_HIT_COUNT  			 = 19021;
	public final static int TEST_IF_NAME	  		= 19022;
	
	/**
	 * The last three TEST_ codes start at 19032, leaving 19023 to 19031 unassigned between the two
	 * TEST_ runs.
	 */
	public final static int TEST_BOOLEAN				   = 19032;
	public final static int TEST_FLOAT  			       = 19033;
	public final static int TEST_FLOW_BYTES_SUM  			   = 19034;

	/**
	 * This band runs from 10001 to 10126 and is gap-free except for 10091 and 10093. It lies
	 * numerically below the Ips_ band (15001 and up) even though it is declared after it.
	 */
	public final static int Ev_Producer_Name		= 10001;
    public final static int Http_Response_Status	        = 10002;
    public final static int Request_Magic_Type	        = 10003;
    public final static int Response_Magic_Type	                = 10004;
    public final static int Avc_App_Name	                = 10005;
    public final static int Avc_App_Type	                = 10006;
    public final static int Avc_App_Behavior	        = 10007;
    public final static int Smx_Policy_Id	                = 10008;
    public final static int Smx_Rule_Id	                        = 10009;
    public final static int Flow_Requests_Denied	        = 10010;
    public final static int Flow_Requests_Allowed	        = 10011;
    /**
     * Flow_Bytes_Sent (10012) and Flow_Bytes_Received (10013) are separate codes from Flow_Bytes
     * at 33 and have no arithmetic link to it.
     */
    public final static int Flow_Bytes_Sent	         		= 10012;
    public final static int Flow_Bytes_Received	                = 10013;
    public final static int Flow_Transaction_Count	        = 10014;
    public final static int Flow_Transaction_Id	                = 10015;
    /**
     * Ev_Producer_Id (10016) and Ev_Producer_Name (10001) are not adjacent, so an id code and its
     * name code cannot be paired by adding or subtracting 1.
     */
    public final static int Ev_Producer_Id	                = 10016;
    public final static int Smx_Ingress_Interface_Id	        = 10017;
    public final static int Smx_Egress_Interface_Id	    		= 10018;
    public final static int Flow_Deny_Reason_Code	        = 10019;
    public final static int Http_Deny_Reason_Code	         	= 10020;
    public final static int Http_Transaction_Phase	        = 10021;
    public final static int Policy_Name	         		    = 10022;
    public final static int Avc_App_Id	         			= 10023;
    public final static int Avc_Tag_Id	         			= 10024;
    public final static int Event_Type_Name	                = 10025;
    public final static int Url_Category_Id	         		= 10026;
    public final static int Url_Category_Name	            = 10027;
    public final static int Report_Id	                    = 10028;
    public final static int Identity_Type	                = 10029;
    public final static int Web_Reputation_Raw_Score	    = 10030;
    public final static int Web_Reputation_Score	        = 10031;
    public final static int Web_Reputation_Threat_Type	    = 10032;
    public final static int Web_Reputation_Threat_Detail		= 10033;
    public final static int Auth_Session_Id	                = 10034;
    public final static int Auth_Server_Name	            = 10035;
    public final static int Auth_Realm_Id	                = 10036;
    public final static int Auth_Retry_Count	            = 10037;
    public final static int Report_Search_All	            = 10038;
    public final static int Report_Total	            = 10039;
    public final static int Client_Os_Id	                = 10040;
    public final static int Client_Os_Name	                = 10041;
    public final static int Identity_Source	                = 10042;
    /**
     * The Remote_Flow_ codes take 10043 to 10046 here, and the byte-direction pair
     * Remote_Flow_Bytes_Sent and Remote_Flow_Bytes_Received appears later at 10101 and 10102.
     */
    public final static int Remote_Flow_Requests_Denied	    = 10043;
    public final static int Remote_Flow_Requests_Allowed	= 10044;
    public final static int Remote_Flow_Bytes	            = 10045;
    public final static int Remote_Flow_Transaction_Count	= 10046;
    public final static int User_Realm	            = 10047;
    public final static int Auth_Realm_Name	                = 10048;
    public final static int Authentication_Type_Name	= 10049;
    public final static int Authentication_Type_Id	                = 10050;
    public final static int Smx_Auth_Policy_Id	                = 10051;
    public final static int Auth_Policy_Name	= 10052;
    /**
     * The TLS_ entries mix id and name codes without a fixed spacing: TLS_Protocol_Version_Code is
     * 10054 and TLS_Protocol_Version_Name is 10056, while TLS_Deny_Reason_Code is 10055 and
     * TLS_Deny_Reason_Name is 10057.
     */
    public final static int TLS_Server_Certificate_Name	= 10053;
    public final static int TLS_Protocol_Version_Code	                = 10054;
    public final static int TLS_Deny_Reason_Code	= 10055;
    public final static int TLS_Protocol_Version_Name	                = 10056;
    public final static int TLS_Deny_Reason_Name	= 10057;
    public final static int Policy_Deny_Reason_Code                    = 10058;  
    public final static int Policy_Deny_Reason_Name                    = 10059;  
    public final static int Avc_Type_Id                                = 10060;  
    public final static int Avc_Behavior_Id                            = 10061;
    public final static int Dropped_Ev_TypeId                          = 10062;  
    public final static int Dropped_Event_Count                        = 10063;
    public final static int Dropped_Event_Type_Name                    = 10064;
    public final static int Smx_Decryption_Policy_Id                   = 10065;
    public final static int Decryption_Policy_Name                     = 10066;
    public final static int Decryption_Error_Details                   = 10067;
    public final static int TLS_Requested_Domain                       = 10068;
    public final static int Ev_Backtrace                               = 10069;
    /**
     * The six Malicious_Flow_ codes are contiguous from 10070 to 10075.
     */
    public final static int Malicious_Flow_Requests_Denied             = 10070;
    public final static int Malicious_Flow_Requests_Allowed            = 10071;
    public final static int Malicious_Flow_Bytes_Sent                  = 10072;
    public final static int Malicious_Flow_Bytes_Received              = 10073;
    public final static int Malicious_Flow_Bytes                       = 10074;
    public final static int Malicious_Flow_Transaction_Count           = 10075;
    public final static int Smx_Config_Version                         = 10076;
    /**
     * Several _YN codes sit directly after their base code, for example TLS_Ambiguous_Destination
     * 10077 and TLS_Ambiguous_Destination_YN 10078, but this does not hold throughout:
     * TLS_Flow_Encrypted_YN (10086) has no base code here, and Safe_Search_YN sits sixteen above
     * Safe_Search.
     */
    public final static int TLS_Ambiguous_Destination                  = 10077;
    public final static int TLS_Ambiguous_Destination_YN               = 10078;
    public final static int TLS_Flow_Decrypted                         = 10079;
    public final static int TLS_Flow_Decrypted_YN                      = 10080;
    public final static int TLS_Server_Certificate_Issuer              = 10081;
    public final static int TLS_Server_Cipher_Suite                    = 10082;
    public final static int Flow_Deny_Reason_Name                      = 10083;
    public final static int Identity_Type_Name                         = 10084;
    public final static int Identity_Source_Name                       = 10085;
    public final static int TLS_Flow_Encrypted_YN                      = 10086;
    public final static int Ingress_Interface_Name                     = 10087;
    public final static int Egress_Interface_Name                      = 10088;
    public final static int Threat_Id                                  = 10089;
    public final static int Threat_Name                                = 10090;
    /**
     * 10091 is not assigned, and neither is 10093 between Threat_Score and
     * Threat_Source_Indicator, so the Threat_ codes are not contiguous.
     */
    public final static int Threat_Score                               = 10092;
    public final static int Threat_Source_Indicator                    = 10094;
    public final static int Threat_Attacker_Ip                         = 10095;
    public final static int Threat_Target_Ip                           = 10096;
    /**
     * Count is a short, general name. A class that implements this interface and declares its own
     * Count field hides this constant.
     */
    public final static int Count                                      = 10097;
    public final static int Threat_Attacker                            = 10098;
    public final static int Threat_Target                              = 10099;
    public final static int Event_Type_Action                          = 10100;
    public final static int Remote_Flow_Bytes_Sent                     = 10101;
    public final static int Remote_Flow_Bytes_Received                 = 10102;
    public final static int Avc_Name_And_Type                          = 10103;
    public final static int K9_License_Missing                         = 10104;
    public final static int K9_License_Missing_YN                      = 10105;
    /**
     * Safe_Search is 10106 while Safe_Search_YN is 10122. Code that assumes a _YN code is one
     * above its base would get Connection_Count (10107) instead.
     */
    public final static int Safe_Search                                = 10106;
    /**
     * The Connection_ codes run contiguously from 10107 to 10116 and are separate from the Flow_
     * and SF_Connection_ codes of similar names.
     */
    public final static int Connection_Count                           = 10107;
    public final static int Connection_Requests_Denied                 = 10108;
    public final static int Connection_Requests_Allowed                = 10109;
    public final static int Connection_Bytes                           = 10110;
    public final static int Connection_Bytes_Sent                      = 10111;
    public final static int Connection_Bytes_Received                  = 10112;
    public final static int Connection_SrcHostName                     = 10113;
    public final static int Connection_DstHostName                     = 10114;
    public final static int Connection_Dst_Service                     = 10115;
    public final static int Connection_DstPort                         = 10116;
    public final static int User_Accepted_Warning                      = 10117;
    public final static int User_Accepted_Warning_YN                   = 10118;
    public final static int Resource_Pathname                          = 10119;
    public final static int Context_Name                               = 10120;
    public final static int Resource_SHA1                              = 10121;
    public final static int Safe_Search_YN                             = 10122;
    public final static int Rate_Limit                                 = 10123;
    public final static int Rate_Limit_YN                              = 10124;
    public final static int Avc_Tag_Name                               = 10125;
    /**
     * 10126 is the highest value in this band; the next declared value jumps to the 21000 range.
     */
    public final static int Http_Header_Injection                      = 10126;
    /**
     * The System_Event_Field_ entries open the 21000 band, which otherwise runs from 21011 to
     * 21049.
     */
    public final static int System_Event_Field_1							=	21001; 
    public final static int System_Event_Field_2							=	21002; 
    public final static int System_Event_Field_3							=	21003; 
    public final static int System_Event_Field_4							=	21004; 
    public final static int System_Event_Field_5							=	21005; 
    public final static int System_Event_Field_6							=	21006; 
    public final static int System_Event_Field_7							=	21007; 
    public final static int System_Event_Field_8							=	2108; 
    public final static int System_Event_Field_9							=	2109; 
    public final static int System_Event_Field_10							=	21010; 
    /**
     * The codes from 21011 to 21049 are contiguous, each one above the previous declaration,
     * ending at Server_IP_Port.
     */
    public final static int Application_Name								=	21011; 
    public final static int App_Version											=	21012; 
    public final static int Bad_Versions										=  21013; 
    public final static int Block_Size											=	21014; 
    public final static int Component_Name									=	21015; 
    public final static int End_Time_Offset									=	21016; 
    public final static int File_Path												=	21017; 
    public final static int Info_String											=	21018; 
    public final static int Mem_Size_MB											=	21019; 
    public final static int Module_Name											=	21020; 
    public final static int Pdts_Ring_Name									=	21021; 
    public final static int Policy_Version									=  21022; 
    public final static int Process_Name										=	21023; 
    public final static int Product_Name										=	21024; 
    public final static int Protocol_Pack_Path							=	21025; 
    public final static int Protocol_Pack_Updated_Time			=	21026; 
    public final static int Recovery_Action									=	21027;
    public final static int Release_Name										= 21028;
    public final static int Release_Version									=	21029; 
    public final static int Resource_Name										=	21030; 
    public final static int Service_Name										=	21031; 
    public final static int Smx_Server_Host_IP							=	21032; 
    public final static int Start_Time_Offset								=	21033; 
    public final static int Update_Enabled									=	21034; 
    public final static int Update_Url											=	21035; 
    public final static int Component_Version							=	21036;
    public final static int User_Action										= 21037; 
    public final static int SMX_Hostname										=	21038; 
    public final static int Device_Name											=	21039; 
    public final static int Start_Date_And_Time							=	21040; 
    public final static int End_Date_And_Time								=	21041; 
    public final static int Disconnect_Timestamp						=	21042; 
    public final static int Certificate_Common_Name				=	21043; 
    public final static int Component_Display_Name				=	21044; 
    public final static int Server_Hostname								=	21045; 
    public final static int Syslog_Server_Export_Count			=	21046; 
    public final static int Syslog_Server_Drop_Count				=	21047; 
    public final static int Syslog_Server_Statistics_LastLoggedTime				=	21048; 
    public final static int Server_IP_Port												=	21049; 
    /**
     * The 23000 band starts here and runs contiguously from 23001 to 23047.
     */
    public final static int Cpu_Usage													=	23001;
    public final static int Device_Throughput										=	23002; 
    public final static int Total_Memory													=	23003; 
    public final static int Memory_Usage												=	23004;
    public final static int Total_Connections										=	23005; 
    public final static int Connections_Per_Sec									=	23006; 
    public final static int Number_Of_Translates								=	23007; 
    public final static int Number_Of_Denies										=	23008; 
    public final static int Events_Per_Sec									=	23009; 
    public final static int Remote_Access_Users_Count						=	23010;
    public final static int VPN_Tunnel_Status										=	23011; 
    public final static int Active_User_Count										=	23012; 
    public final static int App_Identification_Mechanism					=	23013; 
    public final static int Report_Username											=	23014;
    public final static int Bandwidth													=	23015;
    public final static int Packets_Allowed												=	23016; 
    public final static int Software_Version										=	23017;
    /**
     * Ip is a short, general name that an implementing class's own field or local variable of the
     * same name would hide.
     */
    public final static int Ip																		=	23018; 
    public final static int Commit_Time												=	23019; 
    public final static int Interface_Name										=	23020;
    public final static int Up_Down																=	23021; 
    public final static int Interface_Up_Down										=	23022; 
    public final static int Current_Connection									=	23023;
    public final static int Average_Packet_Size									=	23024; 
    public final static int Interface_Overrun										=	23025;
    public final static int Interface_CRC											=	23026; 
    public final static int Interface_Frame											=	23027; 
    public final static int Interface_Broadcast									=	23028;
    public final static int Interface_Underrun									=	23029; 
    public final static int Interface_Collision										=	23030; 
    public final static int Interface_Late_Collision						=	23031; 
    public final static int Interface_Admin_Status							=	23032; 
    public final static int Interface_Input_Packet_Rate					=	23033; 
    public final static int Interface_Output_Packet_Rate				=	23034; 
    public final static int Interface_Dropped_Packet_Count		=	23035; 
    /**
     * This constant's name, timestamp, is lower case, unlike the rest of the interface, so a local
     * variable named timestamp in an implementing class hides it.
     */
    public final static int timestamp															=	23036; 
    public final static int Interface_Bandwidth										=	23037; 
    public final static int Device_Interface_Status								=	23038; 
    public final static int Report_Destination									=	23039;
    public final static int Limit_Name											=	23040; 
    public final static int Failover_State_Change								=	23041;
    public final static int Failover_Date											=	23042; 
    public final static int Failover_Reason										=	23043;
    
    /**
     * After Byte_Count at 23047, the value 23048 is not assigned, and the band ends with
     * Source_Host at 23049 and Action_Type at 23050.
     */
    public final static int Destination_Port										=	23044;
    public final static int Destination_Host										=	23045; 
    public final static int Destination_Service									=	23046; 
    public final static int Byte_Count											=	23047;
    public final static int Source_Host											=	23049;
    public final static int Action_Type											=	23050; 

    
/***** SourceFire Logs *****/
    
    public final static int  SF_Block_Type                                 = 30001;
    /**
     * The SF_ band declared from the line above starts at 30001 with SF_Block_Type and continues
     * upward with many gaps, for example 30003, 30015, 30016 and 30036–30037 are unassigned.
     */
    public final static int  SF_Stats_Timestamp                            = 30002;
    public final static int  SF_Stats_Allow_Count                          = 30004;
    public final static int  SF_Stats_Deny_Count                           = 30005;
    public final static int  SF_Stats_Tx_Byte_Count                        = 30006;
    public final static int  SF_Stats_Rx_Byte_Count                        = 30007;
    public final static int  SF_Sensor_Id                                  = 30008;
    public final static int  SF_Ingress_Zone                               = 30009;
    public final static int  SF_Egress_Zone                                = 30010;
    public final static int  SF_Ingress_Intf                               = 30011;
    public final static int  SF_Egress_Intf                                = 30012;
    public final static int  SF_Initiator_IP                               = 30013;
    public final static int  SF_Responder_IP                               = 30014;
    /**
     * Numeric SF_ codes and their _Name companions have no fixed offset: SF_Rule_Action is 30017
     * and SF_Rule_Action_Name is 30186 (difference 169), while SF_Protocol is 30022 and
     * SF_Protocol_Name is 30188 (difference 166). A name code must therefore be found by its own
     * constant, never computed.
     */
    public final static int  SF_Rule_Action                                = 30017;
    public final static int  SF_Rule_Reason                                = 30018;
    public final static int  SF_Initiator_Port                             = 30019;
    public final static int  SF_Responder_Port                             = 30020;
    public final static int  SF_TCP_Flags                                  = 30021;
    public final static int  SF_Protocol                                   = 30022;
    public final static int  SF_Netflow_Source                             = 30023;
    public final static int  SF_Instance_Id                                = 30024;
    public final static int  SF_Connect_Id                                 = 30025;
    public final static int  SF_First_Pkt_Second                           = 30026;
    public final static int  SF_Last_Pkt_Second                            = 30027;
    public final static int  SF_Initiator_Pkts                             = 30028;
    public final static int  SF_Responder_Pkts                             = 30029;
    public final static int  SF_Initiator_Bytes                            = 30030;
    public final static int  SF_Responder_Bytes                            = 30031;
    public final static int  SF_User_Id                                    = 30032;
    public final static int  SF_Application_Id                             = 30033;
    public final static int  SF_URL_Category                               = 30034;
    public final static int  SF_URL_Reputation                             = 30035;
    public final static int  SF_URL                                        = 30038;
    public final static int  SF_Src_Dest                                   = 30039;
    public final static int  SF_Initiator_Country                          = 30040;
    public final static int  SF_Responder_Country                          = 30041;
    public final static int  SF_VLAN_Id                                    = 30042;
    public final static int  SF_Referenced_Host                            = 30043;
    public final static int  SF_User_Agent                                 = 30044;
    public final static int  SF_HTTP_Referer                               = 30045;
    public final static int  SF_SSL_Cert_Fingerprint                       = 30046;
    public final static int  SF_SSL_Policy_Id                              = 30047;
    public final static int  SF_SSL_Rule_Id                                = 30048;
    public final static int  SF_SSL_Cipher_Suite                           = 30049;
    public final static int  SF_SSL_Version                                = 30050;
    public final static int  SF_SSL_Server_Cert_Status                     = 30051;
    public final static int  SF_SSL_Actual_Action                          = 30052;
    public final static int  SF_SSL_Expected_Action                        = 30053;
    public final static int  SF_SSL_Flow_Status                            = 30054;
    public final static int  SF_SSL_Flow_Error                             = 30055;
    public final static int  SF_SSL_URL_Category                           = 30056;
    public final static int  SF_Event_Id                                   = 30058;
    public final static int  SF_Event_Second                               = 30059;
    public final static int  SF_Event_Microsecond                          = 30060;
    public final static int  SF_Signature_Id                               = 30061;
    public final static int  SF_Generator_Id                               = 30062;
    public final static int  SF_Signature_Revision                         = 30063;
    public final static int  SF_Classification_Id                          = 30064;
    public final static int  SF_Priority_Id                                = 30065;
    public final static int  SF_Impact_Flag                                = 30070;
    public final static int  SF_Impact                                     = 30071;
    public final static int  SF_Blocked                                    = 30072;
    public final static int  SF_MPLS_Label                                 = 30073;
    public final static int  SF_Pad                                        = 30074;
    public final static int  SF_Policy_UUID                                = 30075;
    public final static int  SF_Web_Application_Id                         = 30077;
    public final static int  SF_Client_Application_Id                      = 30078;
    public final static int  SF_Firewall_Rule_Id                           = 30080;
    public final static int  SF_Firewall_Policy_UUID                        = 30081;
    public final static int  SF_Connection_Second                           = 30086;
    public final static int  SF_Connection_Instance_Id                      = 30087;
    public final static int  SF_Connection_Counter                          = 30088;
    public final static int  SF_IP_Src_Country                              = 30089;
    public final static int  SF_IP_Dst_Country                              = 30090;
    public final static int  SF_Num_Ioc                                     = 30091;
    public final static int  SF_Context_Id                                  = 30092;
    public final static int  SF_Connection_Instance                         = 30093;
    public final static int  SF_File_Event_Timestamp                        = 30095;
    public final static int  SF_Disposition                                 = 30098;
    public final static int  SF_Spero_Disposition                           = 30099;
    public final static int  SF_File_Storage_Status                         = 30100;
    public final static int  SF_File_Sandbox_Status                         = 30101;
    public final static int  SF_Archive_File_Status                         = 30102;
    public final static int  SF_Threat_Score                                = 30103;
    public final static int  SF_SHA256                                      = 30105;
    public final static int  SF_File_Type_Id                                = 30106;
    public final static int  SF_File_Name                                   = 30107;
    public final static int  SF_File_Size                                   = 30108;
    public final static int  SF_Direction                                   = 30109;
    public final static int  SF_Signature                                   = 30112;
    public final static int  SF_Archive_SHA                                 = 30115;
    public final static int  SF_Archive_Name                                = 30116;
    public final static int  SF_Archive_Depth                               = 30117;
    /**
     * The SF_Stats_ id codes at 30119–30122 have name counterparts at 30154–30157 in the same
     * order, 35 apart, but that spacing comes only from the layout.
     */
    public final static int  SF_Stats_Application_Id                        = 30119;    
    public final static int  SF_Stats_User_Id                               = 30120;    
    public final static int  SF_Stats_URL_Category_Id                       = 30121;    
    public final static int  SF_Stats_URL_Reputation_Id                     = 30122;    
    public final static int  SF_Allowed_Connection                          = 30123;    
    public final static int  SF_Denied_Connection                           = 30124;    
    public final static int  SF_Source_IP                                   = 30125;    
    public final static int  SF_Destination_IP                              = 30126;    
    public final static int  SF_Total_Connection_Count                      = 30127;    
    public final static int  SF_Total_Tx_And_Rx_Byte_Count                  = 30128;    
    public final static int  SF_Client_Version                              = 30129;   
    public final static int  SF_Netbios_Domain                              = 30130;   
    /**
     * Values 30131 to 30143 are unassigned; numbering resumes with SF_User_Name at 30144.
     */
    public final static int  SF_User_Name                                   = 30144;    
    public final static int  SF_Application_Name                            = 30145;   
    public final static int  SF_SSL_Rule_Name                               = 30146;   
    public final static int  SF_Client_Application_Name                               = 30150;   
    public final static int  SF_Firewall_Rule_Name                               = 30151;   
    public final static int  SF_File_Type_Name                               = 30153;   
    public final static int  SF_Stats_Application_Name                               = 30154;   
    public final static int  SF_Stats_User_Name                               = 30155;   
    public final static int  SF_Stats_URL_Category_Name                               = 30156;   
    public final static int  SF_Stats_URL_Reputation_Name                               = 30157;   
    public final static int  SF_Connection_Count                               = 30158;   
    public final static int  SF_Connection_Bytes                               = 30159;   
    public final static int  SF_Connection_PolicyRule                               = 30160;   
    public final static int  SF_IPS_Event_Count                                    = 30161;   
    public final static int  SF_File_Log_Event_Count                               = 30162;   
    public final static int  SF_Connection_Rule_Name                               = 30163; 
    public final static int  SF_Policy_Name						= 30164; 
    public final static int  SF_Malware_Event_Count						= 30165; 
    public final static int  SF_File_Malware_Count						= 30166; 
    
    /**
     * SF_IPS_Block_Type is 30167, and the next code is 30175, leaving 30168 to 30174 unassigned.
     */
    public final static int  SF_IPS_Block_Type	= 	30167; 
    public final static int  SF_Connection_Block_Type	= 	30175; 
    public final static int  SF_Filelog_Block_Type	= 	30176; 
    public final static int  SF_Malware_Block_Type	= 	30177; 
    public final static int  SF_Filelog_Policy_UUID	= 	30178; 
    
    public final static int  SF_Filelog_Policy_Name = 30179;
    public final static int  SF_Connection_Time	= 	30180; 
    public final static int  SF_Ingress_Zone_Name = 30181; 
    public final static int  SF_Egress_Zone_Name = 30182; 
    public final static int  SF_Ingress_Intf_Name = 30183; 
    public final static int  SF_Egress_Intf_Name = 30184; 
    public final static int  SF_Firewall_Policy_Name = 30185; 
    public final static int  SF_Rule_Action_Name = 30186; 
    public final static int  SF_Rule_Reason_Name = 30187; 
    public final static int  SF_Protocol_Name = 30188; 
    public final static int  SF_URL_Category_Name = 30189; 
    public final static int  SF_Application_Risk_Index = 30190; 
    public final static int  SF_Application_Risk_Index_Name = 30191; 
    public final static int  SF_Application_Productivity_Index = 30192; 
    public final static int  SF_Application_Productivity_Index_Name = 30193; 
    public final static int  SF_Application_Categories = 30194; 
    public final static int  SF_Application_Tag = 30195; 
    public final static int  SF_Client_Application_Risk_Index = 30196; 
    public final static int  SF_Client_Application_Risk_Index_Name = 30197; 
    public final static int  SF_Client_Application_Productivity_Index = 30198; 
    public final static int  SF_Client_Application_Productivity_Index_Name = 30199; 
    public final static int  SF_Client_Application_Categories = 30200; 
    public final static int  SF_Client_Application_Tag = 30201; 
    public final static int  SF_Web_Application_Name = 30202; 
    public final static int  SF_Web_Application_Risk_Index = 30203; 
    public final static int  SF_Web_Application_Risk_Index_Name = 30204; 
    public final static int  SF_Web_Application_Productivity_Index = 30205; 
    public final static int  SF_Web_Application_Productivity_Index_Name = 30206; 
    public final static int  SF_Web_Application_Categories = 30207; 
    public final static int  SF_Web_Application_Tag = 30208; 
    public final static int  SF_Src_Dest_Name = 30209; 
    public final static int  SF_Initiator_Country_Name = 30210; 
    public final static int  SF_Responder_Country_Name = 30211; 
    public final static int  SF_Context_Name = 30212; 
    public final static int  SF_SSL_Policy_Name = 30213; 
    public final static int  SF_SSL_Version_Name = 30214; 
    public final static int  SF_SSL_Server_Cert_Status_Name = 30215; 
    public final static int  SF_SSL_Actual_Action_Name = 30216; 
    public final static int  SF_SSL_Expected_Action_Name = 30217; 
    public final static int  SF_SSL_Flow_Status_Name = 30218; 
    public final static int  SF_Signature_Message = 30219; 
    public final static int  SF_Classification_Description = 30220; 
    public final static int  SF_IP_Src_Country_Name = 30221; 
    public final static int  SF_IP_Dst_Country_Name = 30222; 
    public final static int  SF_File_Storage_Status_Name = 30223; 
    public final static int  SF_File_Sandbox_Status_Name = 30224; 
    public final static int  SF_Archive_File_Status_Name = 30225; 
    public final static int  SF_Direction_Name = 30226; 
    public final static int  SF_URL_Reputation_Name = 30227;
    public final static int  SF_Inline_Result = 30228; 
    public final static int  SF_File_Category_Name = 30229;
    /**
     * Each SF_Monitor_Rules_N equals 30230 plus N for N from 0 to 7, for example
     * SF_Monitor_Rules_5 is 30235.
     */
    public final static int  SF_Monitor_Rules_0	 =	30230;
    public final static int  SF_Monitor_Rules_1	 =	30231;
    public final static int  SF_Monitor_Rules_2	 =	30232;
    public final static int  SF_Monitor_Rules_3	 =	30233;
    public final static int  SF_Monitor_Rules_4	 =	30234;
    public final static int  SF_Monitor_Rules_5	 =	30235;
    public final static int  SF_Monitor_Rules_6	 =	30236;
    public final static int  SF_Monitor_Rules_7	 =	30237;
    /**
     * SF_Disposition_Name takes 30238 between the two SF_Monitor_ blocks, so the name block below
     * starts nine above the rule block and not eight.
     */
    public final static int  SF_Disposition_Name = 30238;
    /**
     * Each SF_Monitor_Rules_NAME_N equals 30239 plus N, so SF_Monitor_Rules_3 (30233) pairs with
     * SF_Monitor_Rules_NAME_3 (30242), nine apart.
     */
    public final static int  SF_Monitor_Rules_NAME_0	 =	30239;
	public final static int  SF_Monitor_Rules_NAME_1	 =	30240;
	public final static int  SF_Monitor_Rules_NAME_2	 =	30241;
	public final static int  SF_Monitor_Rules_NAME_3	 =	30242;
	public final static int  SF_Monitor_Rules_NAME_4	 =	30243;
	public final static int  SF_Monitor_Rules_NAME_5	 =	30244;
	public final static int  SF_Monitor_Rules_NAME_6	 =	30245;
	public final static int  SF_Monitor_Rules_NAME_7	 =	30246;
    public final static int  SF_File_Rule_Action = 30247;
    public final static int  SF_File_Rule_Action_Name = 30248;
    public final static int  SF_HTTP_RESPONSE = 30249;
    public final static int  SF_DNS_QUERY = 30250;
    public final static int  SF_DNS_RECORD_TYPE = 30251;
    public final static int  SF_DNS_RECORD_TYPE_NAME = 30252;
    public final static int  SF_DNS_RESPONSE_TYPE = 30253;
    public final static int  SF_DNS_RESPONSE_TYPE_NAME = 30254;
    public final static int  SF_DNS_TTL = 30255;
    public final static int  SF_SINKHOLE_UUID = 30256;
    public final static int  SF_SINKHOLE_NAME = 30257;
    /**
     * After SF_SINKHOLE_NAME at 30257, the values 30258 and 30259 are unassigned.
     */
    public final static int  SF_Connection_Pkts = 30260;
    public final static int  SF_Tunnel_Rule_Id = 30261;
    public final static int  SF_Connection_Tunnel_Rule = 30262;
    public final static int  SF_Tunnel_Rule_Name = 30263;
    public final static int  SF_ENDPOINT_PROFILE_ID = 30264;
    public final static int  SF_ENDPOINT_PROFILE_NAME = 30265;
    public final static int  SF_SECURITY_GROUP_ID = 30266;
    public final static int  SF_SECURITY_GROUP_NAME = 30267;
    public final static int  SF_LOCATION_IP = 30268;
    /**
     * The numeric suffix of the SF_SI_Category_ codes does not follow their values: _1 is 30269,
     * _0 is 30271 and _2 is 30293. Each must be referenced by its own constant.
     */
    public final static int  SF_SI_Category_1 = 30269;
    public final static int  SF_SI_Category_Name_1 = 30270;
    public final static int  SF_SI_Category_0 = 30271;
    public final static int SF_SSL_Flow_Error_Name = 30272;
    public final static int SF_SSL_Cipher_Suite_Name = 30273;
    public final static int SF_SSL_Flow_Flags = 30274;
    public final static int SF_SSL_Flow_Flags_Name = 30275;
    public final static int SF_SSL_Flow_Messages = 30276;
    public final static int SF_SSL_Flow_Messages_Name = 30277;
    public final static int SF_SSL_Session_Id = 30278;
    public final static int SF_SSL_Ticket_Id = 30279;
    public final static int SF_SSL_Status = 30280;
    public final static int SF_Intrusion_Policy_UUID	=	30281;
    public final static int SF_Intrusion_Policy_Name = 30282;
    public final static int SF_URL_FEED_Name = 30283;
    public final static int SF_Original_Client_IP = 30284;
    public final static int SF_Original_Client_Country = 30285;
    public final static int SF_Original_Client_Country_Name = 30286;
    public final static int SF_Initiator_Packets_Dropped = 30287;
    public final static int SF_Responder_Packets_Dropped = 30288;
    public final static int SF_Initiator_Bytes_Dropped = 30289;
    public final static int SF_Responder_Bytes_Dropped = 30290;
    public final static int SF_QOS_Applied_Interface = 30291;
    public final static int SF_QOS_Rule_Id = 30292;
    public final static int  SF_SI_Category_2 = 30293;
    public final static int SF_SSL_PolicyRule = 30294;
    public final static int SF_SSL_URL_Category_Name = 30295;
    public final static int SF_SSL_Policy_UUID = 30296;
    public final static int  SF_Threat_Identifier = 30297;
    public final static int SF_Threat_Name = 30298;
    public final static int SF_User_Identifier = 30299;
    public final static int SF_User_Identifier_Name = 30300;
    /**
     * The combined zone id and zone name codes (30301, 30302) are separate from the single-zone
     * codes such as SF_Ingress_Zone (30009) and SF_Ingress_Zone_Name (30181).
     */
    public final static int SF_INGRESS_EGRESS_ZONE_IDS = 30301;
    public final static int SF_INGRESS_EGRESS_ZONE_NAMES = 30302;
    public final static int SF_Malware_Action_Disposition = 30303;
    public final static int SF_Malware_Action_Disposition_Name = 30304;
    public final static int SF_TID_Category = 30305;
    public final static int SF_Source_SecurityGroupTag_Name = 30306;
    public final static int SF_Destination_SecurityGroupTag_Name = 30307;
    public final static int SF_Source_SecurityGroupTag = 30308;
    public final static int SF_Destination_SecurityGroupTag = 30309;
    public final static int SF_ICMP_Type_Name = 30310;
    public final static int SF_ICMP_Code_Name = 30311;
    public final static int SF_Ingress_VRF = 30312;
    public final static int SF_Egress_VRF = 30313;
    /**
     * 30314 is the largest value in this interface, so any code above it cannot collide with an
     * existing constant.
     */
    public final static int SF_GID_SID_Signature_Message = 30314;
}
