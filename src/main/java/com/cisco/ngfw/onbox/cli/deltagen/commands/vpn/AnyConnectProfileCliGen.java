package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile.CertificateField;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile.ClientAuthMethod;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile.UsernameFromCertificate;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils.IpAddressPoolData;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.math.BigInteger;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class that generates delta CLI for Remote Access VPN configuration with AnyConnect client.
 * 1. Generate CLI for network/range/host object group definitions to be used for NAT exempt rules.
 * 2. Generate NAT-exempt rules.
 * 3. Generate ip local pool and ipv6 local pool.
 * 4. Generate CLI for connection profile (tunnel group) and associated group policy
 * 5. Generate NAT-exempt rules for inside networks configured or the ip local and ipv6 local pool networks.  
 *     5.1 For this we create an inline network group of different types of inside networks and use that in the 
 *         source field of the nat rules.
 *     5.2 For destination field we use the pool network / ranges  
 *     5.3 For the destination interface we use the outside interface of the remote access vpn.
 *  6. For negating full cli we negate each of the individual parts (pools, network groups for nat exempt rules, and 
 *     nat exempt rules)
 *
 */
public class AnyConnectProfileCliGen {

    public final static String GROUP_POLICY_NAME_SUFFIX = "|Policy";

    private final static String TUNNEL_GROUP_SPACE = "tunnel-group ";
    private final static String LOCAL_GROUP = "LOCAL";
    private final static int GROUP_ALIAS_MAX_LENGTH = 31;

    private static Logger logger = LoggerFactory.getLogger(AnyConnectProfileCliGen.class);

    private AnyConnectGroupPolicyCliGen anyConnectGroupPolicyCliGen = new AnyConnectGroupPolicyCliGen();

    /**
     * Internally generates the local ipv4 address pool name in the format "[ConnectionProfile Name]|ipv4pool", so 
     * if the connection profile name is testProfile we will generate testProfile|ipv4pool
     * @param cp -- the connection profile entity for which we have to generate the name
     * @return ipv4 pool name for with the name format"[ConnectionProfile Name]|ipv4pool"
     */
    public static String getIpv4PoolName(AnyConnectProfile cp) {
        return cp.getName() + "|ipv4pool";
    }
    
    /**
     * Internally generates the local ipv6 address pool name in the format "[ConnectionProfile Name]|ipv6pool", so 
     * if the connection profile name is testProfile we will generate testProfile|ipv6pool
     * @param cp -- the connection profile entity for which we have to generate the name
     * @return ipv6 pool name for with the name format"[ConnectionProfile Name]|ipv6pool"
     */
    public static String getIpv6PoolName(AnyConnectProfile cp) {
        return cp.getName() + "|ipv6pool";
    } 

    /**
     * Generates the internal group policy name with the format [ConnectionProfileName]'|Policy' 
     * @param cp - the connection profile entity for which we have to generate the name
     * @return  group policy name for with the name format "[ConnectionProfile Name]|Policy"
     */
    public static String getGroupPolicyName(AnyConnectProfile cp) {
        return cp.getName() + GROUP_POLICY_NAME_SUFFIX;
    }

    /**
     * Entry to the call has the deployed AnyConnectProfile entity, its group policy entity and
     * list of cli lines which we use to generate the negation of different parts of the Any Connect profile
     * Each part (for example network object groups for creating the nat exempt rules, nat exempt rules,
     * ip local pool and so on) is represented as an individual cli line that gets appended the given list
     * of cli lines. 
     *  
     * @param deployedProfile -- The deployed AnyConnectProfile entity that needs to negated
     * @param deltaCliRuntime -- The context that wraps the list of cli lines that needs to holds the negated cli lines
     */
    public void negateDeployedProfile(AnyConnectProfile deployedProfile, DeltaCliRuntime deltaCliRuntime) {
        if (deployedProfile == null) {
            logger.error("negateDeployedProfile() is called with deployedObject=null");
            return;
        }

        //This is to account for the default group policy name that we internally generate
        AnyConnectGroupPolicy deployedGroupPolicy = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getGroupPolicy(), false);
        String deployedGroupPolicyName = getGroupPolicyName(deployedProfile);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // The NAT exempt rules and groups are removed before the tunnel group is cleared and its
        // pools are dropped. Group policy negation comes last.
        negateFullCliExemptNat(deployedProfile, deltaCliRuntime);
        negateFullCliConnProfile(deployedProfile, deployedGroupPolicy, deployedGroupPolicyName, cliLines, deltaCliRuntime);
       
        anyConnectGroupPolicyCliGen.negateAllFullCliLines(deployedProfile, deployedGroupPolicy, deployedGroupPolicyName, cliLines, deltaCliRuntime);
    }

    /**
     * Generates the CLIs for Any Connect Profile. 1) First generate the CLIs for its group policy and then 2)
     * for the connection-profile (tunnel-group) itself and finally 3) for the NAT exempt rule.
     * 
     * @param deployingProfile -- The AnyConnectProfile entity that which we have to generate the CLIs
     * @param deltaCliRuntime -- The context that wraps the list of cli lines that needs to holds the generated cli lines
     * @param forDeloyment -- specifies if we need cli for delta cli generation or framework negation
     */
    public void generateFullCliLines(AnyConnectProfile deployingProfile,  DeltaCliRuntime deltaCliRuntime, boolean forDeloyment) {
        //This is to account for the default group policy name that we internally generate
        AnyConnectGroupPolicy groupPolicy = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getGroupPolicy(), true);
        String groupPolicyName = getGroupPolicyName(deployingProfile);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
               
        // Generation runs in the reverse order of negation. The group policy comes first, because
        // the tunnel group's default-group-policy line refers to it. The NAT rules come last.
        anyConnectGroupPolicyCliGen.generateAllFullCliLines(deployingProfile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime, forDeloyment);
        generateFullCliConnProfile(deployingProfile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime, forDeloyment);
        generateFullCliExemptNat(deployingProfile, deltaCliRuntime, forDeloyment);
    }

    /**
     * Sample of the CLI generated here for needs of reference purpose 
     * ip local pool tmpTest|ipv4pool 10.10.10.1-10.10.10.254
     *
     * tunnel-group tmpTest type remote-access
     * tunnel-group tmpTest webvpn-attributes
     *  authentication certificate
     *  group-alias tmpTest enable
     *
     * @param cp -- The connection profile entity for which the CLIs needs to be generated.
     * @param groupPolicy -- The entity resolved from the group-policy name associated with this connection profile
     * @param groupPolicyName -- may be the name of the group-policy associated with this connection profile or
     *                           the internally generated name if there was no group-policy associated with the
     *                           connection profile. This is the name of the group policy used in the CLI.
     *                           
     * @param cliLines -- Need to append this list of cli lines of the generated CLIs for the connection profile.
     */
    private void generateFullCliConnProfile(AnyConnectProfile cp, AnyConnectGroupPolicy groupPolicy, String groupPolicyName,
            List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime, boolean forDeployment) {

        // Pool names stay null when the profile has no pool. That null later suppresses the
        // matching address-pool line.
        String ipv4PoolName = null;
        if (cp.getIpv4LocalAddressPool() != null) {
            ipv4PoolName = getIpv4PoolName(cp);
            // Generating the ipv4 pool definition
            NetworkObject ipv4Pool = deltaCliRuntime.resolveReferencedEntity(cp.getIpv4LocalAddressPool(), true);
            String val = getIpAddressPoolValue(ipv4Pool, false/*isIPv6*/);
            // Pool definitions are added before the tunnel group so that the address-pool lines
            // below refer to pools that already exist.
            cliLines.add(new CliLine(0 , "ip local pool " + ipv4PoolName + " " + val, CommandType.VPN_TUNNEL_GROUP));
        }

        String ipv6PoolName = null;
        if (cp.getIpv6LocalAddressPool() != null) {
            ipv6PoolName = getIpv6PoolName(cp);
            // Generating the ipv6 pool definition
            NetworkObject ipv6Pool = deltaCliRuntime.resolveReferencedEntity(cp.getIpv6LocalAddressPool(), true);
            String val = getIpAddressPoolValue(ipv6Pool, true/*isIPv6*/);
            cliLines.add(new CliLine(0 , "ipv6 local pool " + ipv6PoolName + " " + val, CommandType.VPN_TUNNEL_GROUP));
        }

        //General attributes
        cliLines.add(new CliLine(0, TUNNEL_GROUP_SPACE + cp.getName() + " type remote-access", CommandType.VPN_TUNNEL_GROUP));
        cliLines.add(new CliLine(0, TUNNEL_GROUP_SPACE + cp.getName() + " general-attributes", CommandType.VPN_TUNNEL_GROUP));

        // Associate the default-group-policy with this connection profile, using the given group policy name
        // (the internally generated "<connection name>|Policy" name).
        cliLines.add(new CliLine(1, "default-group-policy " + groupPolicyName));

        if (cp.getAuthenticationIdentitySource() != null) {
            // Only realm, local and RADIUS-group sources produce an authentication-server-group
            // line. Any other source type emits nothing.
            if (cp.getAuthenticationIdentitySource() instanceof IdentityRealmBase) {
                logger.warn("Added authentication-server-group " + cp.getAuthenticationIdentitySource());
                IdentityRealmBase realm = deltaCliRuntime
                        .resolveReferencedEntity((IdentityRealmBase) cp.getAuthenticationIdentitySource(), true);
				String authServerGroup = "authentication-server-group " + realm.getName();
				/*
				 * Add " LOCAL" to the command-line if fallback-local object is not null
				 * and it is of type LocalIdentitySource
				 */
				if (null != cp.getFallbackLocalIdentitySource() && cp.getFallbackLocalIdentitySource() instanceof LocalIdentitySource) {
					authServerGroup += " " + LOCAL_GROUP;
				}
				cliLines.add(new CliLine(1, authServerGroup));
            } else if (cp.getAuthenticationIdentitySource() instanceof
            		LocalIdentitySource) {
				cliLines.add(new CliLine(1, "authentication-server-group " + LOCAL_GROUP));	                	
            } else if (cp.getAuthenticationIdentitySource() instanceof RadiusIdentitySourceGroup)  {	                        	
                RadiusIdentitySourceGroup radiusGroup = (RadiusIdentitySourceGroup) deltaCliRuntime
                        .resolveReferencedEntity(cp.getAuthenticationIdentitySource(), true);	
				String authServerGroup = "authentication-server-group " + radiusGroup.getName();
				/*
				 * Add " LOCAL" to the command-line if fallback-local object is not null
				 * and it is of type LocalIdentitySource
				 */
				if (null != cp.getFallbackLocalIdentitySource() && cp.getFallbackLocalIdentitySource() instanceof LocalIdentitySource) {
					authServerGroup += " " + LOCAL_GROUP;
				}
				cliLines.add(new CliLine(1, authServerGroup));	
            }
        }

        // The pools are referenced by their internal names only if they were defined above. A
        // profile without a pool gets no address-pool line.
        if (ipv4PoolName != null) {
            cliLines.add(new CliLine(1, "address-pool " + ipv4PoolName));
        }
        if (ipv6PoolName != null) {
            cliLines.add(new CliLine(1, "ipv6-address-pool " + ipv6PoolName));
        }
        if (cp.getStripGroupFromUsername()) {
            cliLines.add(new CliLine(1, "strip-group"));
        }
        if (cp.getStripRealmFromUsername()) {
            cliLines.add(new CliLine(1, "strip-realm"));
        }
        
        ClientAuthMethod authMethod = cp.getAuthMethod();

        // Generating the username from certificate for certificate based authentication
        if ((authMethod != null) &&
             (authMethod == ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE ||
             authMethod == ClientAuthMethod.CLIENT_CERTIFICATE )) {
            if (cp.getUsernameFromCertificate() != null) {
                String userNameCommand = "username-from-certificate ";
                // With SPECIFIED_FIELD the command is the primary field, then a space, then the
                // secondary field. If the primary field is null, the command holds a double space
                // before the secondary field.
                if (cp.getUsernameFromCertificate() == UsernameFromCertificate.SPECIFIED_FIELD) {
                    CertificateField usernamePrimaryField = cp.getUsernamePrimaryField();
                    CertificateField usernameSecondaryField = cp.getUsernameSecondaryField();
                    if (usernamePrimaryField != null) {
                        userNameCommand += usernamePrimaryField.xmlValue();
                    }
                    if (usernameSecondaryField != null) {
                        userNameCommand = userNameCommand + " " + usernameSecondaryField.xmlValue();
                    }
                } else if (cp.getUsernameFromCertificate() != null &&
                           cp.getUsernameFromCertificate() == UsernameFromCertificate.ENTIRE_DN) {
                    userNameCommand = "username-from-certificate use-entire-name";
                }
                cliLines.add(new CliLine(1, userNameCommand));
            }
        }
        
        //WebVPN attributes
        cliLines.add(new CliLine(0, TUNNEL_GROUP_SPACE + cp.getName() + " webvpn-attributes", CommandType.VPN_TUNNEL_GROUP));

        // authMethod is dereferenced here without a null check. A profile with no auth method
        // throws NullPointerException at this point, even though the certificate block above
        // tolerates null.
        cliLines.add(new CliLine(1,"authentication "  + authMethod.xmlValue()));

        // pre-fill-username is emitted only for combined AAA and certificate authentication. With
        // hide disabled the command ends in "client " with a trailing space.
        if ((authMethod == ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE) &&
                cp.getPrefillUsernameFromCertificate()) {
            String preFillCommand = "pre-fill-username client ";
            if (cp.getDisablePrefilledUsernameEdit()) {
                preFillCommand += "hide";
            }
            cliLines.add(new CliLine(1, preFillCommand ));
        }

        // The group alias is cut to its first 31 characters. Two profile names that share their
        // first 31 characters therefore produce the same alias.
        String groupAlias = cp.getName();
        // Limit is 31 characters.
        if (groupAlias.length() > GROUP_ALIAS_MAX_LENGTH) {
            groupAlias = groupAlias.substring(0, GROUP_ALIAS_MAX_LENGTH);
        }
        cliLines.add(new CliLine(1, "group-alias " + groupAlias + " enable"));
    }
       
    /**
     * @param deployedObject -- The deployed AnyConnectProfile entity for which we have to generate the negate CLIs
     * @param deployedGroupPolicy -- The deployed entity for the group policy name used in the connection profile. If the
     *                 associated group policy was blank, then this will contain the default properties
     * @param deployedGroupPolicyName -- may be the name of the group policy associated with the connection profile if 
     *                 it was not blank or the name of the internally generated name for the default group policy.
     * @param cliLines - The list of negated cli lines that gets appended by this method.
     */
    private void negateFullCliConnProfile(AnyConnectProfile deployedObject, AnyConnectGroupPolicy deployedGroupPolicy, String deployedGroupPolicyName,
            List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        
        // The tunnel group is cleared before its pools are removed, since it may still refer to
        // them.
        cliLines.add(new CliLine(0, "clear configure tunnel-group " + deployedObject.getName(), CommandType.NO_VPN_TUNNEL_GROUP));
        
        if (deployedObject.getIpv4LocalAddressPool() != null) {
            String ipv4PoolName = getIpv4PoolName(deployedObject);
            cliLines.add(new CliLine(0, "no ip local pool " + ipv4PoolName, CommandType.NO_VPN_TUNNEL_GROUP));
        }
    
        if (deployedObject.getIpv6LocalAddressPool() != null) {
            String ipv6PoolName = getIpv6PoolName(deployedObject);
            cliLines.add(new CliLine(0, "no ipv6 local pool " + ipv6PoolName, CommandType.NO_VPN_TUNNEL_GROUP));
        }
    }

    /**
     * Adds the NAT exempt rules for the inside networks of the remote access vpn. An inline network group
     * is generated from the inside networks and used as the source of the nat exempt rules, with the
     * ip local pool and ipv6 local pool networks as the destination.
     * 
     * Sample CLI output for the exempt NAT rule. Here remotevpnTest|nat is the inline network group.
     *   nat (ftd_inside,out) source static remotevpnTest|nat remotevpnTest|nat destination static remotevpnTest-ipv4pool remotevpnTest-ipv4pool no-proxy-arp route-lookup
     *   nat (ftd_inside,out) source static remotevpnTest|nat remotevpnTest|nat destination static remotevpnTest-ipv6pool remotevpnTest-ipv6pool no-proxy-arp route-lookup
     *   
     * @param cp -- The AnyConnectProfile entity to generate the CLIs for the nat-exempt rule.
     * @param deltaCliRuntime -- The context that wraps the list of cli lines that needs to holds the generated cli lines
     * @param deploy -- specifies if nat exempt cli needs to be generated for delta cli or framework negation
     */
    protected void generateFullCliExemptNat(AnyConnectProfile cp, DeltaCliRuntime deltaCliRuntime, boolean deploy) {

        // No NAT lines are produced when exempt NAT is disabled. Negation checks the same flag on
        // the deployed profile.
        if (!cp.getExemptNatRule()) {
           logger.info("nat-exempt has been disabled for profile {}", cp.getName());
           return;
       }
       logger.debug("Generating NAT exempt rules");
       List<CliLine> cliLines =  deltaCliRuntime.getCliLines();
       SortedSet<NetworkObjectBase> insideNetworks = cp.getInsideNetworks();   

       // Generating the inline network groups needed for the ipv4 and ipv6 nat-exempt rules.
       String v4v6NetworkNames[] = { AnyConnectNatExemptGen.getNatIpv4NetworkObjectGroupName(cp),
               AnyConnectNatExemptGen.getNatIpv6NetworkObjectGroupName(cp) };

       // A missing pool reference resolves here and is checked for null below. Only the address
       // families that have both a pool and a group name get a rule.
       NetworkObject ipv4Pool = deltaCliRuntime.resolveReferencedEntity(cp.getIpv4LocalAddressPool(), true);
       NetworkObject ipv6Pool = deltaCliRuntime.resolveReferencedEntity(cp.getIpv6LocalAddressPool(), true);
        
       // Generating the inline network group that will be used both for ipv4 and ipv6 nat-exempt rules.
       AnyConnectNatExemptGen.generateInlineNetworkGroups(insideNetworks, v4v6NetworkNames, cp, deltaCliRuntime, cliLines, true /*fullCLi*/);

       // Finally lets generate the nat-exempt rules using both the inline network group name and the ip local pool as well
       // as the ipv6 local pool.
       if (ipv4Pool != null && v4v6NetworkNames[0] != null) {
           String ipv4PoolName =  NetworkObjectCli.getLinaCliName(ipv4Pool);
           AnyConnectNatExemptGen.addNatExemptRules(deltaCliRuntime, cp, v4v6NetworkNames[0], ipv4PoolName);          
       }
           
       if (ipv6Pool != null && v4v6NetworkNames[1] != null) {
           String ipv6PoolName =  NetworkObjectCli.getLinaCliName(ipv6Pool);
           AnyConnectNatExemptGen.addNatExemptRules(deltaCliRuntime, cp, v4v6NetworkNames[1], ipv6PoolName);
       }       
    }

    /**
     * Negating cli for nat exempt of anyconnect profile. 
     * The network group object negation should happen last. 
     * 
     * @param deployedObject - The deployed AnyConnectProfile entity
     * @param deltaCliRuntime -- The context that wraps the list of cli lines that needs to holds the negated cli lines
     */
    protected void negateFullCliExemptNat(AnyConnectProfile deployedObject, DeltaCliRuntime deltaCliRuntime) {
        if (!deployedObject.getExemptNatRule()) {
           logger.info("nat-exempt has been disabled for profile {}", deployedObject.getName());
           return;
        }
        logger.debug("Negating NAT exempt rules");

        SortedSet<NetworkObjectBase> insideNetworks = deployedObject.getInsideNetworks();   
        String v4v6NetworkNames[] = { null, null };
        // The null list means no group lines are emitted here. The call only fills in the names,
        // so that the groups can be removed after the rules that use them.
        AnyConnectNatExemptGen.generateInlineNetworkGroups(insideNetworks, v4v6NetworkNames, deployedObject, deltaCliRuntime, null, false /*fullCLi*/);

        NetworkObject ipv4Pool = deltaCliRuntime.resolveReferencedEntity(deployedObject.getIpv4LocalAddressPool(), false);
        NetworkObject ipv6Pool = deltaCliRuntime.resolveReferencedEntity(deployedObject.getIpv6LocalAddressPool(), false);

        // Negating the nat-exempt rules 
        if (ipv4Pool != null && v4v6NetworkNames[0] != null) {
            String ipv4PoolName =  NetworkObjectCli.getLinaCliName(ipv4Pool);
            AnyConnectNatExemptGen.negateDeployedNatExemptRules(deltaCliRuntime, deployedObject, v4v6NetworkNames[0], ipv4PoolName);          
        }
            
        if (ipv6Pool != null && v4v6NetworkNames[1] != null) {
            String ipv6PoolName =  NetworkObjectCli.getLinaCliName(ipv6Pool);
            AnyConnectNatExemptGen.negateDeployedNatExemptRules(deltaCliRuntime, deployedObject, v4v6NetworkNames[1], ipv6PoolName);
        }

        // Negating the inline nework objectgroup object 
        for (String name : v4v6NetworkNames) {
            if (name != null) {
                deltaCliRuntime.getCliLines().add(new CliLine(0 , "no object-group network " + name, CommandType.NO_VPN_TUNNEL_GROUP));
            }
        }
    }

    /**
     * Given the ipAddress pool entity, this function generates the CLI representation for it.
     * The pool can be specified as a range or a network.
     * 
     * Sample output:
     * 10.10.10.1-10.10.10.254
     * 
     * @param ipAddressPoolNetwork - The IPV4 ip address pool or IPV6 address range entity
     * @param isIpv6 - to know if we have to generate CLI for IPV6 or IPV4
     * @return the CLI representation of the ipv4 address pool or ipv6 address range.
     */
    private String getIpAddressPoolValue(NetworkObject ipAddressPoolNetwork, boolean isIpv6) {
        
        // Builds the value part of "ip local pool" or "ipv6 local pool". It throws
        // IllegalStateException when the object cannot be turned into a valid range.
        StringBuilder sb = new StringBuilder("");
        IpAddressPoolData data = null;
        
        if (ipAddressPoolNetwork.getSubType() == NetworkObjectType.RANGE)
        {
            // range start end
            data = new IpAddressPoolData(ipAddressPoolNetwork.getValue());
        }
        else if (NetworkObjectType.NETWORK == ipAddressPoolNetwork.getSubType())
        {            
            // The result must be exactly an address and a mask. Anything else is treated as an
            // invalid pool object.
            IPAddress [] addrAndMask =
                    NetworkObjectUtils.getIPAddressAndMask(ipAddressPoolNetwork);
            if (addrAndMask != null && addrAndMask.length==2
                    && addrAndMask[0] != null && addrAndMask[1] !=null )
            {
                IPMask mask = (IPMask) addrAndMask[1];
                IPAddress startingIp = addrAndMask[0].getBeginningAddress(mask);
                IPAddress endingIp = addrAndMask[0].getFinalAddress(mask);
                data = new IpAddressPoolData(startingIp, endingIp, mask);
            }
            else
            {
                throw new IllegalStateException("Invalid IPRange network-object value: "+ipAddressPoolNetwork.getValue());
            }
        }
        
        // A subtype other than RANGE or NETWORK leaves data null and ends up here. Every failure
        // path throws rather than returning an empty pool value.
        if (data == null  ||  !data.hasValidFormat()) {
            throw new IllegalStateException("Invalid IPRange network-object value: "+ipAddressPoolNetwork.getValue());
        } else {
            if (isIpv6) {
                // IPv6 pools are written as start/prefix followed by a host count rather than as a
                // range. The start may be moved off the zero interface id before the count is
                // taken, so the count is measured from the adjusted start.
                IPAddress startIp = new IPAddress(data.getStartIpValue());
                startIp  = makeIPAddressNonZeroInterfaceId(startIp, data.getNetmaskOrPrefixLength());
                IPAddress endIp = new IPAddress(data.getEndIpValue());
                sb.append(startIp.getIpString()).append("/").append(data.getNetmaskOrPrefixLength()).append(" ");
                // The count runs from the possibly adjusted start to the end address. For example,
                // 2002::1 to 2002::ffff gives the count between those two addresses.
                long hostCount = startIp.getRangeCount(endIp);
                sb.append(hostCount);
            } else {
                // IPv4 pools are written as start-end. " mask m" is appended only when the pool
                // data carries a netmask string that parses. A parse failure is swallowed and the
                // mask is simply omitted.
                sb.append(data.getStartIpValue()).append("-").append(data.getEndIpValue());
                if (data.getNetmaskOrPrefixLength() != null && data.getNetmaskOrPrefixLength().length() > 0) {
                    IPMask ipMask = null;
                    try {
                        ipMask = IPMask.parseSubnetMask(data.getNetmaskOrPrefixLength());
                    } catch (Exception ignore) {
                    }
                    if (ipMask != null) {
                        sb.append(" mask ").append(ipMask.getIpString());
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     *  If the ipv6 start address happens to be something like "2002::" and the netmask as
     *  "/96" there will be no host addresses available in the ipv6 pool. It will be zero.
     *  So adding the mask to the zero address while defining the ip local ipv6 pool may 
     *  result in error. So we make the interface id part of the starting ipv6 address
     *  non zero. It will be 1 in that case.
     *  
     * @param startingIp      - The IPv6 IPAddress 
     * @param prefixLengthStr - The prefix length in the string format. For example "96"
     * @return - The IPV6 address with non-zero interface portion if the address was 
     *           found have a zero interface id portion.
     */
    private IPAddress makeIPAddressNonZeroInterfaceId(IPAddress startingIp, String prefixLengthStr) {
       
        // Throws NumberFormatException if the prefix length string is not a plain integer. The
        // caller passes whatever getNetmaskOrPrefixLength returned.
        IPMask prefixMask = new IPMask(Integer.parseInt(prefixLengthStr), true/* isIpv6*/);
        // The interface id is the set of bits that the prefix mask leaves uncovered. For a /96
        // this is the low 32 bits, and it is zero when the start address is the bare network
        // address.
        BigInteger interfaceId = startingIp.getBigIntegerValue().andNot(prefixMask.getBigIntegerValue());
        if (interfaceId.compareTo(BigInteger.ZERO) == 0) {
            byte[] startingIpBytes = startingIp.getBytes();
            // Adds 1 to the last byte only, with no carry, so an all-zero interface id becomes
            // ...::1. For example, 2002:: with prefix 96 yields 2002::1, which is then used as the
            // pool start.
            startingIpBytes[startingIpBytes.length-1] = (byte) (startingIpBytes[startingIpBytes.length -1]+ 1);
            return new IPAddress(startingIpBytes);
        }
        return startingIp;
    }
}
