package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IdentitySourceWrapper implements PerlObjectData {

	/**
	 * Integers are boxed so an absent value stays null rather than defaulting to 0.
	 */
	@JsonProperty("server_retries")
	private Integer serverRetries;
	/**
	 * Flags such as this one and enabled are held as strings, so the Perl side's own encoding
	 * passes through unchanged rather than being coerced to a boolean.
	 */
	@JsonProperty("ssl_enabled")
	private String sslEnabled;
	@JsonProperty("server_ip_address")
	private String serverIpAddress;
	/**
	 * The backup address, port and key fields pair with their primary counterparts; each may be
	 * null on its own.
	 */
	@JsonProperty("server_ip_address_backup")
	private String serverIpAddressBackup;
	private String name;
	@JsonProperty("secret_key_backup")
	private String secretKeyBackup;
	@JsonProperty("server_timeout")
	private Integer serverTimeout;
	private String description;
	@JsonProperty("authentication_method")
	private String authenticationMethod;
	@JsonProperty("server_port_backup")
	private Integer serverPortBackup;
	private String id;
	@JsonProperty("admin_base_dn")
	private String adminBaseDn;
	@JsonProperty("group_default_role")
	private String groupDefaultRole;
	/**
	 * Holds the secret as plain text; it is written out by Jackson like every other field.
	 */
	@JsonProperty("secret_key")
	private String secretKey;
	@JsonProperty("server_port")
	private Integer serverPort;
	/**
	 * Kept as one string, not a list; any splitting is left to the receiver.
	 */
	@JsonProperty("admin_user_list")
	private String adminUserList;
	private String enabled;

	/**
	 * @return the serverRetries
	 */
	public Integer getServerRetries() {
		return serverRetries;
	}

	/**
	 * @param serverRetries the serverRetries to set
	 */
	public void setServerRetries(Integer serverRetries) {
		this.serverRetries = serverRetries;
	}

	/**
	 * @return the sslEnabled
	 */
	public String getSslEnabled() {
		return sslEnabled;
	}

	/**
	 * @param sslEnabled the sslEnabled to set
	 */
	public void setSslEnabled(String sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * @return the serverIpAddress
	 */
	public String getServerIpAddress() {
		return serverIpAddress;
	}

	/**
	 * @param serverIpAddress the serverIpAddress to set
	 */
	public void setServerIpAddress(String serverIpAddress) {
		this.serverIpAddress = serverIpAddress;
	}

	/**
	 * @return the serverIpAddressBackup
	 */
	public String getServerIpAddressBackup() {
		return serverIpAddressBackup;
	}

	/**
	 * @param serverIpAddressBackup the serverIpAddressBackup to set
	 */
	public void setServerIpAddressBackup(String serverIpAddressBackup) {
		this.serverIpAddressBackup = serverIpAddressBackup;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the secretKeyBackup
	 */
	public String getSecretKeyBackup() {
		return secretKeyBackup;
	}

	/**
	 * @param secretKeyBackup the secretKeyBackup to set
	 */
	public void setSecretKeyBackup(String secretKeyBackup) {
		this.secretKeyBackup = secretKeyBackup;
	}

	/**
	 * @return the serverTimeout
	 */
	public Integer getServerTimeout() {
		return serverTimeout;
	}

	/**
	 * @param serverTimeout the serverTimeout to set
	 */
	public void setServerTimeout(Integer serverTimeout) {
		this.serverTimeout = serverTimeout;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the authenticationMethod
	 */
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	/**
	 * @param authenticationMethod the authenticationMethod to set
	 */
	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * @return the serverPortBackup
	 */
	public Integer getServerPortBackup() {
		return serverPortBackup;
	}

	/**
	 * @param serverPortBackup the serverPortBackup to set
	 */
	public void setServerPortBackup(Integer serverPortBackup) {
		this.serverPortBackup = serverPortBackup;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the adminBaseDn
	 */
	public String getAdminBaseDn() {
		return adminBaseDn;
	}

	/**
	 * @param adminBaseDn the adminBaseDn to set
	 */
	public void setAdminBaseDn(String adminBaseDn) {
		this.adminBaseDn = adminBaseDn;
	}

	/**
	 * @return the groupDefaultRole
	 */
	public String getGroupDefaultRole() {
		return groupDefaultRole;
	}

	/**
	 * @param groupDefaultRole the groupDefaultRole to set
	 */
	public void setGroupDefaultRole(String groupDefaultRole) {
		this.groupDefaultRole = groupDefaultRole;
	}

	/**
	 * @return the secretKey
	 */
	public String getSecretKey() {
		return secretKey;
	}

	/**
	 * @param secretKey the secretKey to set
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * @return the serverPort
	 */
	public Integer getServerPort() {
		return serverPort;
	}

	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * @return the adminUserList
	 */
	public String getAdminUserList() {
		return adminUserList;
	}

	/**
	 * @param adminUserList the adminUserList to set
	 */
	public void setAdminUserList(String adminUserList) {
		this.adminUserList = adminUserList;
	}

	/**
	 * @return the enabled
	 */
	public String getEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

}
