/*
 * Checks the OSPF protocol settings nested inside an OSPF interface settings entity and adds
 * violations to a list the caller supplies. validate first hands authentication to
 * AuthenticationBaseValidator, then compares the hello and dead intervals, then runs
 * validateOspfNetwork. That last check requires the point-to-point non-broadcast network type
 * whenever a neighbor in any OSPF object references the settings' device interface.
 * validateOspfNetwork is protected so the interface settings validator can call it on its own for
 * deletes and dependent changes. Missing interval and flag values fall back to defaults rather
 * than producing violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.ospf.AuthenticationBaseValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFLostNeighborDetectionMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFProtocolConfiguration;
import com.cisco.ngfw.onbox.models.routing.ospf.AuthenticationBase;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFProtocolConfigurationValidator extends NestedEntityValidator<OSPFInterfaceSettings> {

    private static final Logger LOGGER = Logger.getLogger(OSPFProtocolConfigurationValidator.class);

    private AuthenticationBaseValidator authenticationBaseValidator;

    /**
     * Hello interval used when none is set; it is also the base for the default dead interval.
     */
    private static final int DEFAULT_HELLO_INTERVAL = 10;

    @Autowired
    public OSPFProtocolConfigurationValidator(AuthenticationBaseValidator authenticationBaseValidator) {
        this.authenticationBaseValidator = authenticationBaseValidator;
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer,
            ValidationContext context) {

        Tracer<OSPFProtocolConfiguration> ospfProtocolConfigurationTracer = ospfInterfaceSettingsTracer.get(
                OSPFInterfaceSettings::getOspfProtocolConfiguration);

        Tracer<AuthenticationBase> authenticationBaseTracer = ospfProtocolConfigurationTracer.get(
                OSPFProtocolConfiguration::getAuthentication);
        authenticationBaseValidator.validate(violations, authenticationBaseTracer, context);

        validateOspfLostNeighborDetectionMechanism(violations, ospfProtocolConfigurationTracer);

        validateOspfNetwork(violations, ospfInterfaceSettingsTracer, context);
    }

    private void validateOspfLostNeighborDetectionMechanism(List<MessageData> violations,
            Tracer<OSPFProtocolConfiguration> ospfProtocolConfigurationTracer) {

        Tracer<OSPFLostNeighborDetectionMechanism> ospfLostNeighborDetectionMechanismTracer =
                ospfProtocolConfigurationTracer.get(OSPFProtocolConfiguration::getLostNeighborDetectionMechanism);

        // Only the dead-interval variant of the lost-neighbor mechanism is checked; other
        // mechanism types and an absent mechanism add no violation.
        if(ospfLostNeighborDetectionMechanismTracer.filter(OSPFDeadIntervalMechanism.class::isInstance).isPresent()) {

            Tracer<OSPFDeadIntervalMechanism> ospfDeadIntervalMechanism =
                    ospfLostNeighborDetectionMechanismTracer.cast(OSPFDeadIntervalMechanism.class);

            // With only hello set to 5, the dead interval defaults to 20 and passes; with neither
            // set, the values are 10 and 40.
            Integer helloInterval = ospfDeadIntervalMechanism.getInteger(OSPFDeadIntervalMechanism::getHelloInterval).orElse(DEFAULT_HELLO_INTERVAL);
            Integer deadInterval = ospfDeadIntervalMechanism.getInteger(OSPFDeadIntervalMechanism::getDeadInterval).orElse(4 * helloInterval);

            // Equal values pass: hello 10 with dead 5 fails, while hello 10 with dead 10 does not.
            if (deadInterval < helloInterval) {
                LOGGER.error(String.format("Hello interval(%d) must be less than Dead interval(%d)", helloInterval,deadInterval));
                // The violation is attached to the hello interval field and carries both effective
                // values, including any defaults that were applied.
                addViolation(violations, "VAL.invalidOspfInterfaceConflictingInterval",
                        ospfDeadIntervalMechanism.getInteger(OSPFDeadIntervalMechanism::getHelloInterval),
                        String.valueOf(helloInterval),String.valueOf(deadInterval));
            }

        }

    }

    protected void validateOspfNetwork(List<MessageData> violations, Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer,
                                       ValidationContext context) {

        EntityTracer<AddressableNetworkInterface> addressableNetworkInterfaceEntityTracer =
                ospfInterfaceSettingsTracer.getEntity(OSPFInterfaceSettings::getDeviceInterface);
        AddressableNetworkInterface interfaceBase = addressableNetworkInterfaceEntityTracer.value();

        // An unset flag counts as false, so any neighbor on this interface then causes a
        // violation.
        Boolean ptpNonBroadcast = ospfInterfaceSettingsTracer.get(OSPFInterfaceSettings::getOspfProtocolConfiguration)
                .getBoolean(OSPFProtocolConfiguration::getPtpNonBroadcast).orElse(false);

        Collection<OSPF> ospfs = context.getAll(OSPF.class, context.getParam());

        // Flattens the neighbors of every OSPF object, skipping objects whose neighbor list is
        // null or empty, and keeps those whose neighbor interface UUID matches this settings'
        // interface.
        Collection<Neighbor> neighbors = Optional.ofNullable(ospfs)
                .orElse(Collections.emptyList()).stream()
                .filter(o -> !CollectionUtils.isEmpty(o.getNeighbors()))
                .flatMap(o -> o.getNeighbors().stream())
                .filter(n -> StringUtils.equals(n.getNeighborInterface().getUuid(), interfaceBase.getUuid()))
                .collect(Collectors.toList());

        // At most one violation per call, however many neighbors match.
        if (!CollectionUtils.isEmpty(neighbors) && !ptpNonBroadcast) {
                LOGGER.error("Network type must be point-to-point non-broadcast when " +
                        "OSPF neighbors are defined on the interface" + interfaceBase.getHardwareName());
                addViolation(violations, "VAL.invalidOspfInterfaceNetworkType",
                        addressableNetworkInterfaceEntityTracer);
        }

    }

}
