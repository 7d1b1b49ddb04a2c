package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared helpers for static route validation profiles; the validate methods themselves are left to
 * subclasses.
 */
public abstract class AbstractStaticRouteEntryValidationProfile implements StaticRouteEntryValidate
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStaticRouteEntryValidationProfile.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ContainerEntityRepository containerEntityRepository;

    /**
     * Resolves the referenced entity.
     * If the entity has a UUID, it is loaded via the UUID from the validation context.
     * Otherwise it is loaded from the configuration repository using the node id as a fall back.
     *
     * @param entityClass             Class of the entity to load
     * @param referencedEntity        Entity to load
     * @param context                 Validation context for this entity
     * @param <E>                     Parameterized type
     * @return                        The loaded entity if it exists in the configuration, null otherwise.
     */
    public <E extends ConfigEntity> E resolveReferencedEntity(Class<E> entityClass, E referencedEntity,
            ValidationContext context)
    {
        if (referencedEntity == null)
        {
            LOGGER.debug("Resolving of " + entityClass.getSimpleName() + "  failed. Received null value.");
            return null;
        }

        if (referencedEntity.getUuid() == null)
        {
            // A missing node ID is only logged; the lookup below still runs with the null ID and
            // its result is returned as is.
            if (null == referencedEntity.getNodeId())
            {
                LOGGER.error("No node ID found on referenced entity");
            }
            referencedEntity = configurationEntityRepository.getObjById(entityClass, referencedEntity.getNodeId(),
                    context.getParam());
            return referencedEntity;
        }

        // Looks up one reference level only and leaves out the entity's current state, so the
        // pending version from the validation context is what is read.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);

        referencedEntity = context.getObjectByUuid(entityClass,
                referencedEntity.getUuid(), contextParam);

        return referencedEntity;
    }

    protected String getNetworkValue(NetworkObject networkObject)
    {
        String networkValue = networkObject.getValue();
        String networkValueFormatted = SubnetUtilities.convertToCidrNotation(networkValue);
        // Falls back to the raw value when it cannot be converted to CIDR, so comparisons see
        // either form.
        return Objects.nonNull(networkValueFormatted) ? networkValueFormatted : networkValue;
    }

    /*
     * Am I trying to add a route to a different VRF than the VRF that the interface
     * belongs to?
     */
    protected boolean isRouteLeak(StaticRouteEntry staticRouteEntryToValidate, ValidationContext context)
    {

        AddressableNetworkInterface intf = resolveReferencedEntity(AddressableNetworkInterface.class,
                staticRouteEntryToValidate.getIface(), context);
        // intf is assumed non-null; an unresolvable interface reference throws here.
        VirtualRouter interfaceParentVRF = ValidationUtils.getVirtualRouterByMemberInterface(intf.getUuid(), context);
        if (interfaceParentVRF == null)
        {
            // An interface outside any VRF is never treated as a leak.
            return false;
        }

        // Reloaded from the repository to read its static route container UUID, which the lookup
        // above may not carry.
        interfaceParentVRF = configurationEntityRepository
                .getObjectByUuid(VirtualRouter.class, interfaceParentVRF.getUuid(), context.getParam());
        // Get the container that I'm trying to add route to.
        String containerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);
        // Case-insensitive UUID comparison; a null container UUID on either side counts as a leak
        // unless both are null.
        return !StringUtils.equalsIgnoreCase(interfaceParentVRF.getStaticRouteContainerUuid(), containerUuid);
    }

    /**
     * Tells whether given staticRouteEntry subnets contains the passed physical interfaces subnets or not.
     *
     * @param staticRouteEntry Static Route Entry Instance
     * @param networkValues List of physical interface's ip network<br>
     * @param context Validation context
     * @return true if same Net works are present for given static route entry's sub nets or false otherwise.
     */
    protected boolean hasSameNetworks(final StaticRouteEntry staticRouteEntry,
                                      final List<String> networkValues,
                                      final ValidationContext context)
    {
        // Stops at the first network that matches; each network is resolved and converted to CIDR
        // before it is compared, so networkValues must also be in CIDR form.
        Optional<String> networkValueOptional = staticRouteEntry.getNetworks()
                                                .stream()
                                                .map(networkObject -> resolveReferencedEntity(NetworkObject.class,
                                                networkObject, context))
                                                .map(this::getNetworkValue).filter(networkValues::contains)
                                                .findFirst();
        return networkValueOptional.isPresent();
    }

    /**
     * Tells whether the given static route entry has same interface or not.
     * @param staticRouteEntry Static Route Entry instance
     * @param physicalInterface Physical interface instance
     * @param context Validation context
     *
     * @return true if interface matches or false otherwise.
     */
    protected boolean hasSameInterface(final StaticRouteEntry staticRouteEntry,
            final AddressableNetworkInterface physicalInterface,
            final ValidationContext context)
    {
        AddressableNetworkInterface resolvedInterface = resolveReferencedEntity(AddressableNetworkInterface.class,
                staticRouteEntry.getIface(), context);
        // Fails with a NullPointerException if the route's interface cannot be resolved.
        return Objects.equals(resolvedInterface.getUuid(), physicalInterface.getUuid());
    }

    /**
     * Tells whether the given static route entry has same gateway or not.
     * @param staticRouteEntry Static route entry
     * @param gateway Gateway instance
     * @param context Validation context
     *
     * @return true if gateway matches or false otherwise
     */
    protected boolean hasSameGateway(final StaticRouteEntry staticRouteEntry,
                                final NetworkObject gateway,
                                final ValidationContext context)
    {
        NetworkObject resolvedGateway = resolveReferencedEntity(NetworkObject.class,
                staticRouteEntry.getGateway(), context);
        // Compares raw gateway values, not CIDR forms, so equivalent addresses written differently
        // do not match.
        return Objects.equals(resolvedGateway.getValue(), gateway.getValue());
    }

    /**
     * Tells whethe given static route entry has same metric value or not.
     *
     * @param staticRouteEntry Static route entry
     * @param metric Metric value to check
     *
     * @return true if metric matches or false otherwise
     */
    protected boolean hasSameMetric(final StaticRouteEntry staticRouteEntry, final Integer metric)
    {
        // Null on both sides counts as equal.
        return Objects.equals(staticRouteEntry.parseMetricValue(), metric);
    }

    /**
     * Returns StaticRouteEntryContainer Uuid.
     *
     * @param staticRouteEntry Static Route Entry
     * @param context Validation Context
     *
     * @return uuid
     */
    protected String getParentStaticRouteContainerUuid(StaticRouteEntry staticRouteEntry, ValidationContext context)
    {
        // Going with assumption that its an object compose and it will work. What if it is an
        // object assoc? do we need to load the container
        String parentUuid = context.getParentUuid();
        StaticRouteEntryContainer srContainer =
                configurationEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class, parentUuid,
                        context.getParam());
        // The parent from the context is used only when it really is a static route container;
        // otherwise the stored containment is looked up by the entry UUID.
        if (Objects.nonNull(srContainer))
        {
            return parentUuid;
        }
        return containerEntityRepository.getContainerObjectUuid(com.cisco.ngfw.onbox.models.StaticRouteEntry.class,
                staticRouteEntry.getUuid(), context.getParam());
    }
}
