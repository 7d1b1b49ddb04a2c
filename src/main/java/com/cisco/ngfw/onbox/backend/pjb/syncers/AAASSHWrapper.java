/*
 * Bean that carries the SSH external authentication settings to Perl as JSON. Three properties are
 * renamed to snake case keys, while order, active, profiles and data keep their field names. Every
 * value is a string, list or map passed on exactly as set, with no checks or defaults, so each
 * stays null until set.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * External authentication setting for SSH as the Perl auth config function takes it: the admin
 * users, the shell-auth flags, the order and active state of the servers, their profiles and the
 * servers themselves.
 */
public class AAASSHWrapper implements PerlObjectData {

	@JsonProperty("admin_users")
	private List<String> adminUsers;
	/**
	 * The flag travels as a string rather than a boolean, so the caller supplies the exact text
	 * that is sent.
	 */
	@JsonProperty("ldap_allow_shell_auth")
	private String ldapAllowShellAuth;
	@JsonProperty("ldap_enabled")
	private String ldapEnabled;
	/**
	 * The list order is kept in the JSON array, which is how the order of the servers reaches
	 * Perl.
	 */
	private List<String> order;
	private Map<String, String> active;
	private List<Map<String, String>> profiles;
	/**
	 * The servers themselves, each in its own wrapper.
	 */
	private List<IdentitySourceWrapper> data;

	public List<String> getAdminUsers() {
		return adminUsers;
	}

	public void setAdminUsers(List<String> adminUsers) {
		this.adminUsers = adminUsers;
	}

	public String getLdapAllowShellAuth() {
		return ldapAllowShellAuth;
	}

	public void setLdapAllowShellAuth(String ldapAllowShellAuth) {
		this.ldapAllowShellAuth = ldapAllowShellAuth;
	}

	public String getLdapEnabled() {
		return ldapEnabled;
	}

	public void setLdapEnabled(String ldapEnabled) {
		this.ldapEnabled = ldapEnabled;
	}

	public List<String> getOrder() {
		return order;
	}

	public void setOrder(List<String> order) {
		this.order = order;
	}

	public Map<String, String> getActive() {
		return active;
	}

	public void setActive(Map<String, String> active) {
		this.active = active;
	}

	public List<Map<String, String>> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<Map<String, String>> profiles) {
		this.profiles = profiles;
	}

	public List<IdentitySourceWrapper> getData() {
		return data;
	}

	public void setData(List<IdentitySourceWrapper> data) {
		this.data = data;
	}
}
