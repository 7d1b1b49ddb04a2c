/*
 * Runs ManagementIPValidator.validateCreate on a static management address whose gateway is null
 * and collects the message templates. The repository is a proxy whose getAll returns an empty list
 * and whose other methods return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ManagementIPValidatorTest {

    /**
     * Builds a new validator and context on every call, so the tests share no state.
     */
    private static List<String> violations(ManagementIP entity) {
        ManagementIPValidator validator = new ManagementIPValidator();
        // No physical interfaces are stored, so the diagnostic interface comparison finds nothing.
        validator.configurationEntityRepository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[]{ConfigurationEntityRepository.class},
                (p, method, args) -> method.getName().equals("getAll") ? EntityList.from(Collections.emptyList()) : null);
        // Context built with a null argument and given a blank RepositoryParam.
        ManagementEntityValidationContext context = new ManagementEntityValidationContext(null);
        context.setParam(new RepositoryParam());
        return validator.validateCreate(ActionType.CREATE, entity, context).stream()
                .map(MessageData::getMessageTemplate).collect(Collectors.toList());
    }

    /**
     * With internal routing on no gateway is given, and an address in a reserved range is still refused.
     */
    @Test
    void reservedAddressIsBlockedWithInternalRouting() {
        ManagementIP entity = new ManagementIP(ManagementIP.ipMode.STATIC, "169.254.1.10", "255.255.0.0", null,
                ManagementIP.ipMode.STATIC, null, null, null, false, null, true);

        // Exactly one message, the blocked-address one, and none about the missing gateway.
        assertEquals(Collections.singletonList("VAL.ipAddressIsBlocked"), violations(entity));
    }
}
