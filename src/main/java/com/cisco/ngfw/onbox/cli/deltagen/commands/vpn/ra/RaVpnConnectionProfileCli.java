/*
 * Turns a remote-access VPN connection profile into device CLI lines and appends them to the
 * runtime's shared list, choosing the lines by the deploy action. A create writes the full
 * configuration, and a delete only negates the deployed profile. An edit negates the deployed
 * profile first and then rewrites it in full, so the new settings replace the old ones instead of
 * merging with them. Full generation writes a tunnel-group general-attributes block (group policy,
 * server groups, address pools, strip options, DHCP servers, certificate username and secondary
 * authentication), then a webvpn-attributes block, then group alias and URL lines. Level-1 lines
 * are written right after the level-0 tunnel-group line they belong under, so the order of calls
 * decides which attribute block each setting falls in.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CertificateUserNameSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.ClientAuthMethod;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.PasswordType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameFromCertificate;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.UsernameIdentitySource;
import com.cisco.ngfw.onbox.models.vpn.ravpn.SecondaryAuthenticationSettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaVpnConnectionProfileCli extends GenericDeployingObjectCli<RaVpnConnectionProfile> {

    private static Logger logger = LoggerFactory.getLogger(RaVpnConnectionProfileCli.class);
    
	/**
	 * Picks the lines from the inherited deployingAction, using deployingObject for the new state
	 * and deployedObject for what is on the device now.
	 */
	@Override
	public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

		if (deployingAction == ActionType.CREATE) {
			generateFullCliLines(deployingObject, deltaCliRuntime,true);
		} else if (deployingAction == ActionType.DEL) {
			negateDeployedProfile(deployedObject, deltaCliRuntime);
		} else if (deployingAction == ActionType.EDIT) {
			// Negating before regenerating drops attributes that the old profile had and the new
			// one no longer sets.
			negateDeployedProfile(deployedObject, deltaCliRuntime);
			generateFullCliLines(deployingObject, deltaCliRuntime,true);
		} else {
			// Any action other than create, delete or edit fails the whole generation instead of
			// writing nothing.
			throw new IllegalStateException("Invalid RaVpnConnectionProfile deployingAction: " + deployingAction);
		}
	}


	/**
     * Negate deployed profile
     * @param raVpnConnectionProfile
     * @param deltaCliRuntime
     */
    public void negateDeployedProfile(RaVpnConnectionProfile raVpnConnectionProfile,DeltaCliRuntime deltaCliRuntime) {
        // remove the tunnel group
          if(raVpnConnectionProfile != null) {
            // Lines go straight into the runtime's shared list, after whatever earlier objects
            // have already added.
            List<CliLine> cliLines=deltaCliRuntime.getCliLines();
            
  			if ("DefaultWEBVPNGroup".equals(raVpnConnectionProfile.getName())) {
  				// DefaultWEBVPNGroup: negate its general and webvpn attributes instead of clearing it
  				cliLines.add(new CliLine(0, "no tunnel-group DefaultWEBVPNGroup general-attributes",
  						CommandType.NO_VPN_TUNNEL_GROUP));
                cliLines.add(new CliLine(0, "no tunnel-group DefaultWEBVPNGroup webvpn-attributes",
                        CommandType.NO_VPN_TUNNEL_GROUP));
            }
            else {
                // For any other name, this single clear line removes the group together with all
                // its attribute blocks, so no per-attribute negation is needed.
                cliLines.add(new CliLine(0, "clear configure tunnel-group " + raVpnConnectionProfile.getName(),
                        CommandType.NO_VPN_TUNNEL_GROUP));
            }
        }
    }

  /**
   * Writes nothing for a null profile. The single caller always passes isForDeploying as true, and
   * it only reaches the identity-source lookups.
   */
  private void generateFullCliLines(RaVpnConnectionProfile raVpnConnectionProfile,DeltaCliRuntime deltaCliRuntime,boolean isForDeploying) {
	  if(raVpnConnectionProfile != null) {
        List<CliLine> cliLines=deltaCliRuntime.getCliLines();
        // The general-attributes header must come first, because every level-1 line up to the
        // webvpn header is meant to sit under it.
        generateTunnelGroupCommand(cliLines,raVpnConnectionProfile);
        GenerateAuthenticationIdentitySourceCommand(cliLines,deltaCliRuntime,raVpnConnectionProfile,isForDeploying);
        GenerateAuthorizationIdentitySourceCommand(cliLines,deltaCliRuntime,raVpnConnectionProfile,isForDeploying);
        GenerateAccountingIdentitySourceCommand(cliLines,deltaCliRuntime,raVpnConnectionProfile,isForDeploying);
        //Add the address pool info
        if(!raVpnConnectionProfile.getIpv4LocalAddressPool().isEmpty()) {
            // Each referenced pool is resolved through the runtime to get its full object before
            // it is named. The names are joined with trailing spaces and then trimmed, e.g. pools
            // A and B give "A B " and the line "address-pool A B".
            String ipv4PoolName="";
            Iterator<NetworkObject> networkObjectIt = raVpnConnectionProfile.getIpv4LocalAddressPool().iterator();
            while(networkObjectIt.hasNext()) {
            	NetworkObject ipv4Nw=networkObjectIt.next();
            	NetworkObject ipv4Pool=deltaCliRuntime.resolveReferencedEntity(ipv4Nw,true);
            	ipv4PoolName = ipv4PoolName +  NetworkObjectCli.getLinaCliName(ipv4Pool) + " ";
            }
            if(!ipv4PoolName.isEmpty()) { 
                cliLines.add(new CliLine(1, "address-pool " + ipv4PoolName.trim(), CommandType.VPN_GROUP_POLICY));
            }
        }
        if(!raVpnConnectionProfile.getIpv6LocalAddressPool().isEmpty()) {
            String ipv6PoolName="";
            Iterator<NetworkObject> networkObjectIt = raVpnConnectionProfile.getIpv6LocalAddressPool().iterator();
            while(networkObjectIt.hasNext()) {
            	NetworkObject ipv6Nw=networkObjectIt.next();
            	NetworkObject ipv6Pool=deltaCliRuntime.resolveReferencedEntity(ipv6Nw,true);
            	ipv6PoolName = ipv6PoolName + NetworkObjectCli.getLinaCliName(ipv6Pool) + " ";
            }
            if(!ipv6PoolName.isEmpty()) {
                cliLines.add(new CliLine(1, "ipv6-address-pool " + ipv6PoolName.trim(), CommandType.VPN_GROUP_POLICY));
            }
        }
        
        if (raVpnConnectionProfile.getStripGroupFromUsername())
            cliLines.add(new CliLine(1, "strip-group"));
        
        if (raVpnConnectionProfile.getStripRealmFromUsername())
            cliLines.add(new CliLine(1, "strip-realm"));
        
		// Writes one dhcp-server line per server in the sorted set's order. Unlike the pools, it
		// uses the IP address stored on the profile's object without resolving it through the
		// runtime.
		SortedSet<NetworkObject> dhcpServerList = raVpnConnectionProfile.getDhcpServersForAddressAssignment();
        if( !dhcpServerList.isEmpty()) {
        	for(NetworkObject dhcpServer:dhcpServerList)
                cliLines.add(new CliLine(1, "dhcp-server " + dhcpServer.getIpAddress()));
        }
        
        // certificate User Name Settings
        generateCommandsFromCertificateUserNameSettings(raVpnConnectionProfile,
                cliLines, deltaCliRuntime, Boolean.FALSE);
        
        // Generate the secondary authentication commands
        generateSecondaryAuthCommands(raVpnConnectionProfile,deltaCliRuntime);
        // The webvpn header opens a new block, so the secondary-auth lines have to be written
        // before it. The group alias and URL lines that follow fall under the webvpn attributes.
        generateWebVpnAttributes(raVpnConnectionProfile,deltaCliRuntime);
        generateGroupAliasUrlCommand(raVpnConnectionProfile,cliLines);
    }
    
  }

  /**
   * Resolves the accounting source through the runtime and names its group. A local source is
   * written as LOCAL instead of by its own name. Nothing is written when no accounting source is
   * set.
   */
  private void GenerateAccountingIdentitySourceCommand(List<CliLine> cliLines,
		DeltaCliRuntime deltaCliRuntime, RaVpnConnectionProfile raVpnConnectionProfile, boolean isForDeploying) {
	  IdentitySourceBase accountingIdentitySourceBase=raVpnConnectionProfile.getAccountingIdentitySource();
	  if (null != accountingIdentitySourceBase) {
          logger.warn("Added accounting-server-group "+accountingIdentitySourceBase);
          final IdentitySourceBase accountingServer = deltaCliRuntime.resolveReferencedEntity(accountingIdentitySourceBase,isForDeploying);
          String accountingServerGroupCli = "accounting-server-group " + accountingServer.getName();
          if (accountingServer instanceof LocalIdentitySource) {
              accountingServerGroupCli = "accounting-server-group LOCAL";
          }
          cliLines.add(new CliLine(1, accountingServerGroupCli));
      }
   }

   /**
    * Works like the accounting lookup, but it also writes nothing when the runtime resolves the
    * reference to null.
    */
   private void GenerateAuthorizationIdentitySourceCommand(List<CliLine> cliLines,
		DeltaCliRuntime deltaCliRuntime, RaVpnConnectionProfile raVpnConnectionProfile, boolean isForDeploying) {
	   IdentitySourceBase authorizationIdentitySourceBase=raVpnConnectionProfile.getAuthorizationIdentitySource();
		if (null != authorizationIdentitySourceBase) {
			logger.warn("Added authorization-server-group " + authorizationIdentitySourceBase);
			final IdentitySourceBase authorizationServer = deltaCliRuntime
					.resolveReferencedEntity(authorizationIdentitySourceBase, isForDeploying);
			if (null != authorizationServer) {
				String authorizationServerGroupCli = "authorization-server-group " + authorizationServer.getName();
				if (authorizationServer instanceof LocalIdentitySource) {
	                 authorizationServerGroupCli = "authorization-server-group LOCAL";
	             }
				cliLines.add(new CliLine(1, authorizationServerGroupCli));
			}
		}
    }

    /**
     * Writes one "group-alias X enable" line per alias, keeping only the first 31 characters, so a
     * 40-character alias is cut to 31. Blank aliases are skipped. Group URLs are written as given,
     * one "group-url X enable" line each, without truncation; blank ones are skipped.
     */
    private void generateGroupAliasUrlCommand(RaVpnConnectionProfile raVpnConnectionProfile, List<CliLine> cliLines) {
        if (null == raVpnConnectionProfile || null == cliLines) {
            return;
        }

        SortedSet<String> groupAliasList = raVpnConnectionProfile.getGroupAlias();
        if (null != groupAliasList && groupAliasList.size() > 0) {
            for (String groupAlias : groupAliasList) {
                // Truncate the group alias to at most 31 characters
                if (groupAlias.length() > 31) {
                    groupAlias = groupAlias.substring(0, 31);
                }

                if (null != groupAlias && groupAlias.trim().length() > 0)
                    cliLines.add(new CliLine(1, "group-alias " + groupAlias + " enable"));
            }
        }

        SortedSet<String> groupUrlList = raVpnConnectionProfile.getGroupUrl();
        if (null != groupUrlList && groupUrlList.size() > 0) {
            for (String groupUrl : groupUrlList) {
                if (null != groupUrl && !groupUrl.trim().isEmpty())
                    cliLines.add(new CliLine(1, "group-url " + groupUrl + " enable"));
            }
        }
    }
    

  /**
   * Writes the secondary certificate-username line first, then the secondary server group, using
   * the name on the profile's reference without resolving it. For example, source RAD1 with a
   * local fallback gives "secondary-authentication-server-group RAD1 LOCAL". A local source
   * replaces the whole group with just LOCAL.
   */
  private void generateSecondaryAuthCommands(RaVpnConnectionProfile raVpnConnectionProfile,DeltaCliRuntime deltaCliRuntime) { 
	  List<CliLine> cliLines=deltaCliRuntime.getCliLines();
	  if(raVpnConnectionProfile != null && cliLines!=null) {
          SecondaryAuthenticationSettings secondaryAuthenticationSettings=raVpnConnectionProfile.getSecondaryAuthenticationSettings();
          if(secondaryAuthenticationSettings != null) {
        	  generateCommandsFromCertificateUserNameSettings(raVpnConnectionProfile, cliLines, deltaCliRuntime, Boolean.TRUE);
              IdentitySourceBase authenticationSourceBase=secondaryAuthenticationSettings.getAuthenticationIdentitySource();
              if(null != authenticationSourceBase) {
                  String authCli = "secondary-authentication-server-group "+authenticationSourceBase.getName();
                  LocalIdentitySource localIdentitySource = secondaryAuthenticationSettings.getFallbackLocalIdentitySource();
                  if(null != localIdentitySource) {
                      authCli = authCli + " LOCAL";
                  }
                  if (authenticationSourceBase instanceof LocalIdentitySource) {
                      authCli = "secondary-authentication-server-group LOCAL";
                  }
                  cliLines.add(new CliLine(1, authCli));
                  // With use-primary-username on, a second line repeats the same group choice
                  // (LOCAL, "RAD1 LOCAL" or "RAD1") with use-primary-username appended.
                  if(secondaryAuthenticationSettings.getUsePrimaryUsername()) {
                      String cli = "secondary-authentication-server-group "+authenticationSourceBase.getName()+" use-primary-username";
                      if (authenticationSourceBase instanceof LocalIdentitySource) {
                          cli = "secondary-authentication-server-group LOCAL use-primary-username";
                      }
                      else if(null != localIdentitySource) {
                          cli = "secondary-authentication-server-group "+authenticationSourceBase.getName()+ " "+"LOCAL"+" use-primary-username";
                      }
                      cliLines.add(new CliLine(1, cli));
                  }
              }
              // The session username source is written as its enum's xmlValue.
              UsernameIdentitySource usernameIdentitySource = secondaryAuthenticationSettings.getSessionUsernameIdentitySource();
              if(null != usernameIdentitySource) {
                  cliLines.add(new CliLine(1, "authenticated-session-username "+usernameIdentitySource.xmlValue()));
              }
          }
      }
  }
  
  /*
   * Generate the webvpn-attributes of the tunnel group: the authentication method and the prefill username settings
   */
  private void generateWebVpnAttributes(RaVpnConnectionProfile raVpnConnectionProfile, DeltaCliRuntime deltaCliRuntime)  {
    // Opens the webvpn-attributes block for the profile, then writes prefill lines only for the
    // CLIENT_CERTIFICATE_AND_AAA method.
    List<CliLine> cliLines=deltaCliRuntime.getCliLines();
    if(cliLines != null && raVpnConnectionProfile != null) {
        CertificateUserNameSettings certificateUserNameSettings=raVpnConnectionProfile.getCertificateUsernameSettings();
        ClientAuthMethod authMethod=raVpnConnectionProfile.getAuthMethod();
        cliLines.add(new CliLine(0, "tunnel-group " + raVpnConnectionProfile.getName() + " webvpn-attributes",  CommandType.VPN_TUNNEL_GROUP));
		// No authentication line is emitted when the auth method is not set.
		if (authMethod != null)
			cliLines.add(new CliLine(1, "authentication " + authMethod.xmlValue()));
		if(authMethod != null && authMethod == ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA) {
			if(certificateUserNameSettings!= null && certificateUserNameSettings.getPrefillUsernameFromCertificate()) {
		    	// Without the edit lock, the line keeps its trailing space, e.g.
		    	// "pre-fill-username client ". With the lock it becomes "pre-fill-username client
		    	// hide".
		    	String preFillCommand = "pre-fill-username client ";
				if(certificateUserNameSettings.getDisablePrefilledUsernameEdit())
					preFillCommand = preFillCommand + "hide";
				cliLines.add(new CliLine(1, preFillCommand));
			}
			SecondaryAuthenticationSettings secondaryAuthenticationSettings = raVpnConnectionProfile.getSecondaryAuthenticationSettings();
			if(secondaryAuthenticationSettings != null){
				CertificateUserNameSettings secondaryCertificateUserNameSettings = secondaryAuthenticationSettings.getCertificateUsernameSettings();
				if(secondaryCertificateUserNameSettings!= null && secondaryCertificateUserNameSettings.getPrefillUsernameFromCertificate()) {
					String preFillCommand = "secondary-pre-fill-username client ";	
					// Password options are appended only when hide is set. For example, hide with
					// the primary password gives "secondary-pre-fill-username client hide
					// use-primary-password". A common password is added only when it is non-empty.
					if(secondaryCertificateUserNameSettings.getDisablePrefilledUsernameEdit()) {
						preFillCommand = preFillCommand + "hide";
						if(secondaryAuthenticationSettings.getPasswordType() == PasswordType.PRIMARY_IDENTITYSOURCE_PASSWORD)
							preFillCommand = preFillCommand + " use-primary-password";
						else if(secondaryAuthenticationSettings.getPasswordType() == PasswordType.COMMON_PASSWORD) {
							String commonPassword = secondaryAuthenticationSettings.getCommonPassword();
							if(!Strings.isNullOrEmpty(commonPassword))
								preFillCommand = preFillCommand + " use-common-password "+commonPassword;
						}
					}
					cliLines.add(new CliLine(1, preFillCommand));
				}
			}
  		}
	}
  }

  /**
   * Serves both the primary call (isForSecondary false) and the secondary call (true). It picks
   * the matching certificate-username settings, and returns without output when those settings or
   * the auth method are null. The secondary settings count as missing when the profile has no
   * secondary-auth settings.
   */
  private void generateCommandsFromCertificateUserNameSettings(RaVpnConnectionProfile raVpnConnectionProfile, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime, 
		  																	Boolean isForSecondary)  {	
	  ClientAuthMethod authMethod=raVpnConnectionProfile.getAuthMethod();
	  CertificateUserNameSettings certificateUserNameSettings = (!isForSecondary) ? raVpnConnectionProfile.getCertificateUsernameSettings() : 
		    (raVpnConnectionProfile.getSecondaryAuthenticationSettings()!=null && raVpnConnectionProfile.getSecondaryAuthenticationSettings().getCertificateUsernameSettings()!=null) ? 
		    		raVpnConnectionProfile.getSecondaryAuthenticationSettings().getCertificateUsernameSettings() : null;
	  if(certificateUserNameSettings != null && authMethod != null ) {
		  // Lines are written only for the two client-certificate methods; an AAA-only profile
		  // gets none.
		  if(authMethod == ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA || authMethod == ClientAuthMethod.CLIENT_CERTIFICATE) {
            UsernameFromCertificate userNameFromCert = certificateUserNameSettings.getUsernameFromCertificate();
            if(userNameFromCert != null) {
				String userNameCommand = (isForSecondary) ? "secondary-username-from-certificate " : "username-from-certificate ";
				// SPECIFIED_FIELD joins the primary field and then the secondary field, each as
				// its xmlValue. For example, fields with values X and Y give
				// "username-from-certificate X Y", and a null field is left out.
				if(userNameFromCert == UsernameFromCertificate.SPECIFIED_FIELD) {
					
				    CertificateField usernamePrimaryField = certificateUserNameSettings.getUsernamePrimaryField();
				    CertificateField usernameSecondaryField = certificateUserNameSettings.getUsernameSecondaryField();
					
					if(usernamePrimaryField != null)
						userNameCommand = userNameCommand + usernamePrimaryField.xmlValue();
					
					if(usernameSecondaryField != null)
						userNameCommand = userNameCommand + " " +usernameSecondaryField.xmlValue(); 
                } else if (userNameFromCert != null
                        && userNameFromCert == UsernameFromCertificate.ENTIRE_DN) {
                    // ENTIRE_DN rebuilds the same prefix and adds use-entire-name, e.g.
                    // "secondary-username-from-certificate use-entire-name" for the secondary
                    // call.
                    userNameCommand = (isForSecondary) ? "secondary-username-from-certificate "
                            : "username-from-certificate ";
					userNameCommand = userNameCommand + "use-entire-name";
				}
				cliLines.add(new CliLine(1, userNameCommand));
            }
		  }
		}
	} 

    /**
     * Branches on the kind of authentication source. A realm is resolved with isForDeploying, and
     * a RADIUS group is always resolved with true. Both are named by their resolved name, with "
     * LOCAL" appended when a local fallback is set. A local source becomes plain LOCAL, and any
     * other kind writes nothing.
     */
    private void GenerateAuthenticationIdentitySourceCommand(
            List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime, RaVpnConnectionProfile raVpnConnectionProfile, boolean isForDeploying) {
    	IdentitySourceBase authenticationIdentitySourceBase=raVpnConnectionProfile.getAuthenticationIdentitySource();
    	if(null != authenticationIdentitySourceBase) {
	    	if(authenticationIdentitySourceBase instanceof IdentityRealmBase) {
	            logger.warn("Added authentication-server-group "+authenticationIdentitySourceBase);
	            final IdentityRealmBase realm = deltaCliRuntime.resolveReferencedEntity((IdentityRealmBase)authenticationIdentitySourceBase,isForDeploying);
	            String authServerGroup = "authentication-server-group " + realm.getName();
	            // The instanceof test is false for null as well, so it alone decides whether the
	            // fallback applies.
	            if (null != raVpnConnectionProfile.getFallbackLocalIdentitySource() && raVpnConnectionProfile.getFallbackLocalIdentitySource() instanceof LocalIdentitySource) {
	                authServerGroup += " LOCAL";
	            }
	            cliLines.add(new CliLine(1, authServerGroup));
	        } else if(authenticationIdentitySourceBase instanceof LocalIdentitySource){
	            cliLines.add(new CliLine(1, "authentication-server-group LOCAL"));
	        } else if(authenticationIdentitySourceBase instanceof RadiusIdentitySourceGroup) {
                final RadiusIdentitySourceGroup radiusGroup = (RadiusIdentitySourceGroup)deltaCliRuntime.resolveReferencedEntity(authenticationIdentitySourceBase,true);
                String authServerGroup = "authentication-server-group " + radiusGroup.getName();
                if (null != raVpnConnectionProfile.getFallbackLocalIdentitySource() && raVpnConnectionProfile.getFallbackLocalIdentitySource() instanceof LocalIdentitySource) {
                    authServerGroup += " LOCAL";
                }
                cliLines.add(new CliLine(1, authServerGroup));
	        } 
    	}
    }

    
	/**
	 * DefaultWEBVPNGroup gets no type line, which matches the delete path that keeps that group
	 * and only negates its attribute blocks. Every other profile is declared remote-access before
	 * its general-attributes header.
	 */
	private void generateTunnelGroupCommand(List<CliLine> cliLines,RaVpnConnectionProfile raVpnConnectionProfile) {
		if (!"DefaultWEBVPNGroup".equals(raVpnConnectionProfile.getName())) {
            cliLines.add(new CliLine(0, "tunnel-group " + raVpnConnectionProfile.getName() + " type remote-access",CommandType.VPN_TUNNEL_GROUP));
		} 
        cliLines.add(new CliLine(0, "tunnel-group " + raVpnConnectionProfile.getName() + " general-attributes",CommandType.VPN_TUNNEL_GROUP));
    	// The default group policy is named straight from the profile's reference, with no runtime
    	// lookup.
    	cliLines.add(new CliLine(1, "default-group-policy " + raVpnConnectionProfile.getDefaultGroupPolicy().getName()));
    }
    
}
