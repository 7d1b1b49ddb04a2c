/*
 * Reports which cloud enrollment account types a client may choose, as one list capability on the
 * accountType attribute. The list depends on the hardware profile. On ssp-platform devices, cloud
 * auto-enrollment is offered ahead of the security and smart virtual accounts. Other devices get
 * only those two.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.ListAttributeCapability;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CloudEnrollmentCapabilitiesHandler extends DefaultEnableCapabilitiesHandler {

    private static final String ACCOUNT_TYPE = "accountType";

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        final ListAttributeCapability capability;

        // An unset application.hwprofile system property is read as an empty profile.
        if (System.getProperty("application.hwprofile", "").contains("ssp-platform")) {
            // The match is a substring test, so any profile string containing ssp-platform
            // qualifies.
            capability = new ListAttributeCapability(Arrays.asList(CloudEnrollment.AccountType.CLOUD_AUTO_ENROLLMENT.toString(),
                    CloudEnrollment.AccountType.SECURITY_ACCOUNT.toString(),
                    CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT.toString()));
        } else {
            capability = new ListAttributeCapability(Arrays.asList(CloudEnrollment.AccountType.SECURITY_ACCOUNT.toString(),
                    CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT.toString()));
        }

        // The map and its list are immutable, and each holds one entry. The system property is
        // read again on every call to this method.
        final Map<String, List<AttributeCapability>> result = Collections.singletonMap(ACCOUNT_TYPE, Collections.singletonList(capability));

        return result;
    }
}
