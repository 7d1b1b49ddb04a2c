/*
 * Checks the network-object match constraint on the EIGRP networks list: an IPv4 network object
 * passes, and adding an IPv6 one gives exactly one violation on "networks" carrying the IPv4-only
 * message keys. The wiring is done by hand. Network objects go into a ValidationContext, that
 * context into a validation service, and the service into the constraint validator. The validator
 * is then registered as a Spring singleton, so NGFWConstraintValidatorFactory can supply it to
 * Hibernate Validator.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.dbeventhandlers.NetworkObjectDbEventHandler;
import com.cisco.ngfw.onbox.backend.services.factories.NGFWConstraintValidatorFactory;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MatchNetworkObjectValidatorImplTest {

    /**
     * Gives every object a random UUID and the NETWORK subtype, so the two objects stay distinct
     * entries in the context's cache.
     */
    private static NetworkObject network(String name, String value) {
        NetworkObject network = new NetworkObject();
        network.setUuid(UUID.randomUUID().toString());
        network.setName(name);
        network.setSubType(NetworkObjectType.NETWORK);
        network.setValue(value);
        return network;
    }

    @Test
    void eigrpNetworksAreRefusedForTheirIPv6ObjectOnly() {
        NetworkObject ipv4 = network("eigrp-v4", "10.20.0.0/16");
        NetworkObject ipv6 = network("eigrp-v6", "2001:db8:20::/48");
        // the references of the list resolve by uuid in the request's validation context
        ValidationContext validationContext = new ValidationContext(null);
        validationContext.addObjectToCache(ipv4);
        validationContext.addObjectToCache(ipv6);
        ConfigEntityValidationService validationService = new ConfigEntityValidationService();
        validationService.setValidationContext(validationContext);
        // This instance already holds the validation service; it is registered below as a
        // singleton so the factory's context holds it in that state.
        MatchNetworkObjectValidatorImpl match = new MatchNetworkObjectValidatorImpl(new NetworkObjectDbEventHandler());
        match.setValidationService(validationService);

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getBeanFactory().registerSingleton("matchNetworkObjectValidatorImpl", match);
            context.register(NGFWConstraintValidatorFactory.class);
            // Refresh runs after both registrations, so getBean below can return the factory from
            // a started context.
            context.refresh();
            // ParameterMessageInterpolator interpolates without needing an Expression Language
            // implementation on the class path.
            Validator validator = Validation.byProvider(HibernateValidator.class).configure()
                    .constraintValidatorFactory(context.getBean(NGFWConstraintValidatorFactory.class))
                    .messageInterpolator(new ParameterMessageInterpolator())
                    .buildValidatorFactory().getValidator();

            EIGRP eigrp = new EIGRP();
            eigrp.setNetworks(List.of(ipv4));
            // validateProperty checks only the constraints of the "networks" property; the empty
            // set means the lone IPv4 object passed.
            assertEquals(Set.of(), validator.validateProperty(eigrp, "networks"));

            eigrp.setNetworks(List.of(ipv4, ipv6));
            // Generics are erased, so the raw cast from Set<ConstraintViolation<EIGRP>> to
            // Set<ConstraintViolation<Object>> is unchecked and only satisfies the method's
            // parameter type.
            @SuppressWarnings({"unchecked", "rawtypes"})
            List<MessageData> messages = EntityValidationService.convertToMessageData(
                    (Set<ConstraintViolation<Object>>) (Set) validator.validateProperty(eigrp, "networks"));
            // With one IPv4 and one IPv6 object, a single message is expected, not one per object.
            assertEquals(1, messages.size());
            assertEquals("VAL.unsupportedNetworkType", messages.get(0).getMessageTemplate());
            assertEquals("networks", messages.get(0).getLocation());
            assertArrayEquals(new String[] {"VAL.onlyIPv4NetworkObjectsAllowed", "VAL.invalidIPV4NetworkObject"},
                    messages.get(0).getExpressionVariables());
        }
    }
}
