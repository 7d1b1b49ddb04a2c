/*
 * Checks that an interface, or each interface in a collection, can carry a routing protocol: it
 * must be present, not a VlanInterface, not referenced by any BridgeGroupInterface in the
 * repository, and not passive according to ValidationUtils. Any other value type fails after a log
 * entry. Failures are only logged and keep the default violation; no custom message is built.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.constraintvalidators.RoutingInterfaceValidator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.VlanInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = "prototype")
public class RoutingInterfaceValidatorImpl extends NgfwConstraintValidator<RoutingInterface, Object> implements RoutingInterfaceValidator {

    private static Logger logger = LoggerFactory.getLogger(RoutingInterfaceValidatorImpl.class);
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * One reference level and an empty user name, used for every bridge group lookup.
     */
    private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");

    @Autowired
    public RoutingInterfaceValidatorImpl(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public void initialize(RoutingInterface constraintAnnotation) {
    }

    @Override
    /*
    Validates routing interface based on criteria.
     */
    public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {
        // The annotation is taken from the constraint descriptor on each call, since initialize
        // stores nothing; the cast requires Hibernate Validator's context implementation.
        RoutingInterface constraintAnnotation = (RoutingInterface) ((ConstraintValidatorContextImpl) context).getConstraintDescriptor().getAnnotation();

        if(value.isInstance(InterfaceBase.class)) {
            return validateInterface(value.cast(InterfaceBase.class), constraintAnnotation);
        } else if (value.isInstance(Collection.class)) {
            List<Graph<Object>> graphCollection = value.cast(Collection.class).getCollection(c -> c);
            // allMatch stops at the first failing element and passes an empty collection; each
            // element is cast to InterfaceBase without a type check.
            return graphCollection.stream()
                .allMatch(o -> validateInterface(o.cast(InterfaceBase.class), constraintAnnotation));
        } else {
            logger.error("The object is not of type InterfaceBase");
            return false;
        }
    }

    /**
     * An absent graph or a VlanInterface skips every check and fails at the final return.
     */
    private boolean validateInterface(Graph<InterfaceBase> interfaceBaseGraph, RoutingInterface constraintAnnotation) {

        //check that interface is present and is not a vlan interface
        if(interfaceBaseGraph.isPresent() && !interfaceBaseGraph.isInstance(VlanInterface.class)) {
            // Any BridgeGroupInterface depending on this interface's node id makes it a bridge
            // group member, and the check fails.
            Collection<BridgeGroupInterface> bviInterfaces = configurationEntityRepository
                .getAllDependingObjectsOfType(
                    BridgeGroupInterface.class,
                    Collections.singletonList(interfaceBaseGraph.longValue(Entity::getNodeId)),
                    repositoryParam
                );
            if (!CollectionUtils.isEmpty(bviInterfaces)) {
                logger.error(
                    "Selected interface "
                        + interfaceBaseGraph.stringValue(AddressableNetworkInterface::getHardwareName)
                        + " is a member of bridge group"
                );
                return false;
            }

            //check if passive interface is selected
            if (interfaceBaseGraph.booleanValue(ValidationUtils::isPassiveInterface)) {
                logger.error("Routing protocol  cannot be configured on interface with mode passive");
                return false;
            }

            return true;
        }

        return false;
    }
}
