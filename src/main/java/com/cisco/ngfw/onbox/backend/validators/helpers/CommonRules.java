/*
 * Spring component with name checks for validators: a duplicate-name lookup through the validation
 * context, and a test against reserved command key words. The duplicate check returns its own new
 * list, while the key-word check appends to a list owned by the caller.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.backend.validators.BaseValidationContext;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CommonRules {

	public static final String[] LINA_RESERVED_KEY_WORDS=new String[]{
			"object", "network", "host", "fqdn", "no", "range", "subnet", "description", "nat", "after-auto", "source",
		    "destination", "static", "dynamic", "any", "dns", "inactive", "interface",
		    "service", "pat-pool", "round-robin", "extended", "flat", "include-reserve",
		    "tcp", "udp",  "no-proxy-arp", "route-lookup", "remark", "rule-id", "access-list",
		    "line", "ip", "icmp", "icmp6", "advanced", "ifc", "object-group", "vlan", "event-log",
		    "flow-start", "flow-end", "both", "permit", "trust", "deny","group-object"
	};

	/**
	 * Built once from the key-word array. Lookups are exact and case-sensitive, and every entry is
	 * lower case, so callers must lower-case input before testing it.
	 */
	private static final Set<String> RESERVED_KEY_WORD_SET = new HashSet<String>(Arrays.asList(LINA_RESERVED_KEY_WORDS));

	public <T extends IdEntity> List<MessageData> checkForDuplicateName(
			Class<T> beanClazz, String nameStr, String uuid, BaseValidationContext valContext) {
		// Defaults the constraint name to "name" and passes no propagation node.
		return checkForDuplicateName(beanClazz, nameStr, uuid, valContext, "name", null);
	}

	public <T extends IdEntity> List<MessageData> checkForDuplicateName(
			Class<T> beanClazz, String nameStr, String uuid, BaseValidationContext valContext, String constraintName, Object propagationNode) {

        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        // nameStr must not be null. An empty name returns a single invalidObjectName violation
        // right away and skips the lookup.
        if (0 >= nameStr.length()) {
            MessageData violationData = new MessageData(
                    "VAL.invalidObjectName", constraintName, propagationNode, new String[]{ "" });
            constraintViolations.add(violationData);
            return constraintViolations;
        }

		// Looks up by the current user's name, with zero reference levels and includeCurrent set
		// to false.
		ContextParam contextParam = new ContextParam()
				.userName(valContext.getParam().getUserName())
				.numRefLevels(0)
				.includeCurrent(false);

		// A null result means no object of this class has the name, so the list stays empty.
		T dupeNameEntityObj = valContext.getObjectByName(beanClazz, nameStr, contextParam);
		if (dupeNameEntityObj != null) {
			// A match with a different uuid, or any match when no uuid is given, is a duplicate.
			if (uuid != null && 0 < uuid.length()) {
				// Lets an object keep its own name: if the stored object has uuid "a", passing "a"
				// gives no violation, while passing "b" reports a duplicate.
				if (!dupeNameEntityObj.getUuid().equals(uuid)) {
			        MessageData violationData = new MessageData("VAL.duplicateName", constraintName,
			        		propagationNode, new String[]{nameStr});
		            constraintViolations.add(violationData);
				}
			} else {
		        MessageData violationData = new MessageData("VAL.duplicateName", constraintName,
		        		propagationNode, new String[]{nameStr});
	            constraintViolations.add(violationData);
			}
		}

		return constraintViolations;
	}

	public <T extends ConfigEntity> void checkNameUseReservedKeyWord(
	            T resourceBean, String name, List<MessageData> constraintViolations) {
		// Defaults the constraint name to "name".
		checkNameUseReservedKeyWord(resourceBean, "name", name, constraintViolations);
	}


	public <T extends ConfigEntity> void checkNameUseReservedKeyWord(
			            T resourceBean, String constraintName, String name, List<MessageData> constraintViolations) {

		// Matches if the non-null name, trimmed and lower-cased, is a reserved key word.
		if (name != null && RESERVED_KEY_WORD_SET.contains(name.toLowerCase().trim())) {
			// The message carries the name as given, so " Host " is reported untrimmed even though
			// it matched "host".
			MessageData violationData = new MessageData("VAL.nameUseReservedKeyWord", constraintName,
					resourceBean, new String[]{name});
			constraintViolations.add(violationData);
		}
	}
}
