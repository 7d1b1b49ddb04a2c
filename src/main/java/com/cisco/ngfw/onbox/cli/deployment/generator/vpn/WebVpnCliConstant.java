/*
 * Constant CLI fragments, one format pattern and one length limit for building VPN configuration
 * lines by plain string joining. Whether a fragment has a leading or trailing space decides where
 * it sits in a line. For example, TUNNEL_GROUP_SPACE + "Corp" + GENERAL_ATTRIBUTES gives
 * "tunnel-group Corp general-attributes". Some fragments have the same text under two names, such
 * as GENERAL_ATTRIBUTES and ANY_CONNECT_CONN_PROFILE_GENERAL_ATTRIBUTES_COMMAND.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn;

public class WebVpnCliConstant  {
	
	public static final String STRIP_GROUP = "strip-group";
	public static final String STRIP_REALM = "strip-realm";
	/**
	 * The trailing space lets the attribute name follow directly, as in "username-from-certificate
	 * CN".
	 */
	public static final String USERNAME_FROM_CERTIFICATE = "username-from-certificate ";
	public static final String USE_ENTIRE_DN = "use-entire-name";
	public static final String AUTHENTICATION = "authentication ";
	public static final String PREFILL_USERNAME_CLIENT = "pre-fill-username client ";
	/**
	 * Has no surrounding spaces, so the caller supplies any separator.
	 */
	public static final String HIDE_ENABLE = "hide";
	/**
	 * Prefixing any other command line with this gives its removal form, as in "no " + "ip local
	 * pool Pool1".
	 */
	public static final String NEGATE_COMMAND = "no ";
	public static final String EXIT = "exit";
	/**
	 * The leading space separates this word from the tunnel-group name that comes before it.
	 */
	public static final String GENERAL_ATTRIBUTES = " general-attributes";
	public static final String WEBVPN_ATTRIBUTES = " webvpn-attributes";
	public static final String TUNNEL_GROUP_SPACE = "tunnel-group ";
	/**
	 * Appended straight to a name with no space: "Corp" + this gives "Corp|Policy".
	 */
	public static final String GROUP_POLICY_NAME_SUFFIX = "|Policy";
	public static final String LOCAL_GROUP = "LOCAL";
	/**
	 * Kept as an int so callers can compare it with a string length.
	 */
	public static final int GROUP_ALIAS_MAX_LENGTH = 31;
	/**
	 * Appended to a name: "Pool" gives "Pool|ipv4pool", and the IPv6 suffix below gives
	 * "Pool|ipv6pool".
	 */
	public static final String IPV4_POOL_SUFFIX = "|ipv4pool";
	public static final String IPV6_POOL_SUFFIX = "|ipv6pool";
	public static final String ANY_CONNECT_CONN_PROFILE_IP_LOCAL_POOL_COMMAND ="ip local pool ";
	public static final String ANY_CONNECT_CONN_PROFILE_IP6_LOCAL_POOL_COMMAND ="ipv6 local pool ";
	/**
	 * The leading space lets this follow "tunnel-group " + name to form "tunnel-group Corp type
	 * remote-access".
	 */
	public static final String ANY_CONNECT_CONN_PROFILE_REMOTE_ACCESS_COMMAND = " type remote-access";
	public static final String ANY_CONNECT_CONN_PROFILE_GENERAL_ATTRIBUTES_COMMAND = " general-attributes";
	public static final String ANY_CONNECT_CONN_PROFILE_WEBVPN_ATTRIBUTES_COMMAND = " webvpn-attributes";
	public static final String ANY_CONNECT_CONN_PROFILE_DEFAULT_GROUP_POLICY_COMMAND = "default-group-policy ";
	public static final String ANY_CONNECT_CONN_PROFILE_AUTHENTICATION_SERVER_GROUP_COMMAND = "authentication-server-group ";
	public static final String ANY_CONNECT_CONN_PROFILE_AUTHORIZATION_SERVER_GROUP_COMMAND = "authorization-server-group ";
	public static final String ANY_CONNECT_CONN_PROFILE_ACCOUNTING_SERVER_GROUP_COMMAND = "accounting-server-group ";
	public static final String ANY_CONNECT_CONN_PROFILE_ADDRESS_POOL_COMMAND = "address-pool ";
	public static final String ANY_CONNECT_CONN_PROFILE_IPV6_ADDRESS_POOL_COMMAND = "ipv6-address-pool ";
	public static final String ANY_CONNECT_CONN_PROFILE_DHCP_SERVER_COMMAND = "dhcp-server ";
	public static final String ANY_CONNECT_CONN_PROFILE_GROUP_ALIAS_COMMAND = "group-alias ";
	public static final String ANY_CONNECT_CONN_PROFILE_GROUP_URL_COMMAND = "group-url ";
	public static final String ANY_CONNECT_CONN_PROFILE_ENABLE_COMMAND = " enable";
	/**
	 * The trailing space expects the tunnel-group name to follow.
	 */
	public static final String ANY_CONNECT_CONN_PROFILE_CLEAR_TUNNEL_GROUP_COMMAND = "clear configure tunnel-group ";
	/**
	 * Each of the two pool negation forms ends in a space so that only the pool name has to be
	 * added.
	 */
	public static final String ANY_CONNECT_CONN_PROFILE_NO_IP_POOL_COMMAND="no ip local pool ";
	public static final String ANY_CONNECT_CONN_PROFILE_NO_IP6_POOL_COMMAND="no ipv6 local pool ";
	public static final String NAT_OBJECT_GROUP_COMMAND = "object-group network ";
	public static final String NAT_NETWORK_OBJECT_COMMAND = "network-object object ";
	public static final String SEC_AUTH_SERVER_GROUP_COMMAND = "secondary-authentication-server-group ";
	/**
	 * The leading space lets this follow the server group name on the same line.
	 */
	public static final String SEC_AUTH_USE_PRIMARY_USER_NAME_COMMAND = " use-primary-username";
	public static final String SEC_AUTH_SESSION_USERNAME_COMMAND = "authenticated-session-username ";
	public static final String SEC_AUTH_USERNAME_FROM_CERTIFICATE_COMMAND = "secondary-username-from-certificate ";
	public static final String SEC_AUTH_PREFILL_USERNAME_CLIENT_COMMAND = "secondary-pre-fill-username client "; 
	public static final String VPN_BYPASS_ACCESS_CONTROL_COMMAND = "sysopt connection permit-vpn";
	public static final String ANY_CONNECT_PROFILS_COMMAND = "anyconnect profiles ";
	public static final String SEC_AUTH_PRIMARY_PASSWORD = " use-primary-password";
	/**
	 * Has spaces on both sides because a password value follows it.
	 */
	public static final String SEC_AUTH_COMMON_PASSWORD = " use-common-password ";
	/**
	 * A String.format pattern: formatting it with "idp1" yields "saml identity-provider idp1".
	 */
	public static final String SAML_IDENTITY_PROVIDER = "saml identity-provider %s";
}
