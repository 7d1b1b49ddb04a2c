/*
 * Validates a DNSServerGroup of three servers with Bean Validation and checks which server entries
 * are refused and why.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

class DNSServerGroupValidationTest {

    /**
     * ParameterMessageInterpolator resolves message parameters without needing an
     * expression-language implementation on the class path.
     */
    private final Validator validator = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory().getValidator();

    @Test
    void serversOfAGroupMustBePlainIpAddresses() {
        DNSServerGroup group = new DNSServerGroup();
        group.setName("CustomDNSServerGroup");
        group.setDnsServers(DNSUtils.createDNSServerList(
                Arrays.asList("208.67.222.222", "dns.example", "<b>10.1.1.1</b>")));

        Map<String, String> violations = new TreeMap<>();
        for (ConstraintViolation<DNSServerGroup> v : validator.validate(group)) {
            if (v.getPropertyPath().toString().startsWith("dnsServers")) {
                // Violations are kept only for the dnsServers entries and keyed by property path;
                // templates for the same path are joined with commas.
                violations.merge(v.getPropertyPath().toString(), v.getMessageTemplate(), (a, b) -> a + "," + b);
            }
        }

        // Two keys means the first entry passes and only the host name and the tagged address are
        // refused.
        assertEquals(2, violations.size(), violations.toString());
        assertEquals(true, violations.containsKey("dnsServers[1].ipAddress"), violations.toString());
        assertEquals(true, violations.get("dnsServers[2].ipAddress").contains("VAL.shouldNotContainHTML"),
                violations.toString());
    }
}
