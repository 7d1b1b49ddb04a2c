/*
 * Validates AnyConnect group policy entities on create and update by running one fixed sequence of
 * field checks that append every violation to a shared list; dependent changes trigger no checks.
 * The name check runs first because the duplicate-name lookup is skipped once any violation is in
 * the list. Banner length and question marks, the two timeout ranges, and the browser proxy
 * settings follow. The proxy server, port and exception list are examined only when the browser
 * proxy type is USE_SERVER, and each message carries the field path it concerns, with indexed
 * paths for exception entries.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectVpnUtils;
import com.cisco.ngfw.onbox.models.vpn.ServerHostAndPort;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.HostUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnyConnectGroupPolicyValidator extends ConfigEntityValidator<AnyConnectGroupPolicy> {

    private static final int BANNER_MAX_LENGTH = 497;

	@Autowired
	CommonRules commonRules;

	@Override
	protected List<MessageData> validateCreate(ActionType action, AnyConnectGroupPolicy entity,
			ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<MessageData>();

		checkFields(action, entity, constraintViolations, context);

		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, AnyConnectGroupPolicy entity,
			ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<MessageData>();

		checkFields(action, entity, constraintViolations, context);

		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateDependentChange(AnyConnectGroupPolicy entity, ConfigEntity target,
			String relName, int traversalDepth, ValidationContext context) {
		// No checks run when related entities change; the result is null rather than a list.
		return null;
	}

	private void checkFields(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {

		// Must stay first, because checkNameField treats an empty list as proof that the name is
		// not a reserved keyword.
		checkNameField(action, policy, constraintViolations, context);
		checkBannerField(policy, constraintViolations);
		checkTimeoutFields(action, policy, constraintViolations, context);
		checkClientProfiles(action, policy, constraintViolations, context);
		checkProxyServerAndPort(action, policy, constraintViolations, context);
		checkExceptList(action, policy, constraintViolations, context);

	}

	private void checkBannerField(AnyConnectGroupPolicy policy, List<MessageData> constraintViolations) {
		// Check length (only count nonempty lines, ignoring the Unix and Windows line
		// terminators)

		String banner = policy.getBanner();
		if (null == banner) {
			return;
		}

		// StringUtils.split treats "\r\n" as a set of separator characters and drops empty tokens,
		// so blank lines add nothing. Example: "Hi \r\n\r\n there" gives "Hi " and " there",
		// trimmed to 2 + 5 = 7. Spaces inside a line still count, and 498 counted characters
		// exceed the limit.
		String lines[] = StringUtils.split(banner, "\r\n");
		int count = 0;
		for (String line : lines) {
			count += line.trim().length();
		}

		if (BANNER_MAX_LENGTH < count) {
			constraintViolations.add(new MessageData("VAL.BannerTooLong", "banner", 
					policy, new String[] {Integer.toString(BANNER_MAX_LENGTH)}));
		}

		// check question mark char
		if (banner.indexOf('?') >= 0) {
			// A question mark anywhere fails, even on a line ignored by the length count.
			constraintViolations.add(new MessageData("VAL.BannerHasQuestionMarkChar", "banner", policy));
		}
	}

	private void checkNameField(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {

		commonRules.checkNameUseReservedKeyWord(policy, "name", policy.getName(), constraintViolations);
		
		// The duplicate lookup runs only while the list is empty; an empty string stands in for
		// the uuid on create, and the policy's own uuid is passed on update.
		if (constraintViolations.isEmpty()) {			
			constraintViolations.addAll(
					commonRules.checkForDuplicateName(AnyConnectGroupPolicy.class, policy.getName(),
							(action == ActionType.CREATE) ? "" : policy.getUuid(),
							context, "name", policy) );
		}
	}

	private void checkTimeoutFields(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {

		// A null timeout is accepted; otherwise the bounds are inclusive, so 1 and 35791394 pass
		// and 0 fails.
		if (policy.getIdleTimeout() != null && (policy.getIdleTimeout() < 1
				|| policy.getIdleTimeout() > 35791394)) {
			constraintViolations.add(new MessageData("VAL.AnyConnIdleTimeoutInvalid", "idleTimeout", policy));
		}

		// Same inclusive rule with an upper bound of 4473924.
		if (policy.getMaxConnectionTimeout() != null
				&& (policy.getMaxConnectionTimeout() < 1 || policy.getMaxConnectionTimeout() > 4473924)) {
			constraintViolations.add(new MessageData("VAL.AnyConnMaxConnTimeoutInvalid", "maxConnectionTimeout", policy));
		}
	}

	private void checkClientProfiles(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {
		// no-op
	}

	private void checkProxyServerAndPort(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {

		// With any other proxy type, server and port values go unchecked.
		if (policy
				.getBrowserProxyType() == AnyConnectGroupPolicy.BrowserProxyType.USE_SERVER) {

			// An invalid host and a missing host produce different messages, and at most one of
			// them is added.
			if (policy.getProxyServer() != null && !HostUtils.isValidHostname(policy.getProxyServer())) {
				constraintViolations.add(new MessageData("VAL.invalidHostName", "proxyServer", policy));
			}
			else if (null == policy.getProxyServer()) {
				constraintViolations.add(new MessageData("VAL.AnyConnProxyServerNull", "proxyServer", policy));
			}

			// A null port is accepted; 0 through 65535 pass.
			if (policy.getProxyPort() != null && (policy.getProxyPort() < 0 || policy.getProxyPort() > 65535)) {
				constraintViolations.add(new MessageData("VAL.invalidPort", "proxyPort", policy));
			}

			// Check combined server and port string length won't overflow
			if (policy.getProxyServer() != null || policy.getProxyPort() != null) {
				// Runs when either part is set, so a missing host still gets a length check
				// alongside its null message.
				if (checkServerAndPortLength(policy.getProxyServer(), policy.getProxyPort())) {
					constraintViolations
							.add(new MessageData("VAL.AnyConnProxyServerPortTooLong", "proxyServer", policy));
				}
			}
		}

	}

	private void checkExceptList(ActionType action, AnyConnectGroupPolicy policy,
			List<MessageData> constraintViolations, ValidationContext context) {
		
		// No exceptions means nothing to check, whatever the proxy type.
		if (policy.getProxyExceptions() == null || policy.getProxyExceptions().isEmpty()) { 
			return;
		}
		
		if (policy
				.getBrowserProxyType() == AnyConnectGroupPolicy.BrowserProxyType.USE_SERVER) {
			
	        // Copies the collection into a list so a ListIterator can supply each element's index
	        // for the message path.
	        List proxyExceptionsList = Arrays.asList(policy.getProxyExceptions().toArray());
	        ListIterator<ServerHostAndPort> proxyExceptListItr = proxyExceptionsList.listIterator();
	        while (proxyExceptListItr.hasNext()) {
	        	StringBuffer locationIndex = new StringBuffer("");
        		// nextIndex is read before next, so the third entry is reported as
        		// proxyExceptions[2].
        		locationIndex = locationIndex.append("proxyExceptions[" + proxyExceptListItr.nextIndex() + "]");
        		ServerHostAndPort proxy = proxyExceptListItr.next();
                // Each entry gets the same host, port and length rules as the main proxy server,
                // with paths pointing at that entry's serverHost or port.
                if (proxy.getServerHost() != null && !HostUtils.isValidHostname(proxy.getServerHost())) {
    				constraintViolations.add(new MessageData("VAL.invalidHostName", 
    						locationIndex.toString() + ".serverHost", policy));                	
                }
    			else if (null == proxy.getServerHost()) {
    				constraintViolations.add(new MessageData("VAL.AnyConnProxyServerNull", 
    						locationIndex.toString() + ".serverHost", policy));
    			}
    			if (proxy.getPort() != null && (proxy.getPort() < 0 || proxy.getPort() > 65535)) {
    				constraintViolations.add(new MessageData("VAL.invalidPort", 
    						locationIndex.toString() + ".port", policy));
    			}
        		if (proxy.getServerHost() != null || proxy.getPort() != null) {
        			if (checkServerAndPortLength(proxy.getServerHost(), proxy.getPort())) {
        				constraintViolations
        				.add(new MessageData("VAL.AnyConnProxyServerPortTooLong", 
        						locationIndex.toString() + ".serverHost", policy));
        			}
        		}
	        }
            // Check combined exceptions string length won't overflow
            if (AnyConnectVpnUtils.getProxyExceptionsStr(policy).length() > 255) {
            	// Checked once after all entries: the combined string built by
            	// AnyConnectVpnUtils.getProxyExceptionsStr must not exceed 255 characters.
            	constraintViolations.add(new MessageData("VAL.AnyConnProxyExceptListTooLong", 
            			"proxyExceptions[]", policy));
            }
		}
	}
	
	/**
	 * Returns true when the value is too long. Host, a colon and the port are joined, and over 100
	 * characters fails; a 95-character host with port 65535 gives 95 + 1 + 5 = 101, so true. Java
	 * concatenation writes a null part as the text null.
	 */
	public boolean checkServerAndPortLength(String serverHost, Integer port) {
		String proxy = serverHost + ":" + port;
		return proxy.length() > 100;		
	}
}
