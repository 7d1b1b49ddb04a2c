/*
 * Validates static route entries by handing each individual check to a pluggable
 * StaticRouteEntryValidate profile, falling back to a default profile when no such bean is
 * injected. Create and update check only the name and networks fields, while a change to a related
 * entity runs the full set of cross-entity checks. On a delete, a route whose container belongs to
 * the virtual router being deleted is skipped entirely. All checks share one violations list to
 * append to instead of stopping at the first failure.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryValidator extends ConfigEntityValidator<StaticRouteEntry>
{

    private final BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;

    private final CommonRules commonRules;

    private final ConfigurationEntityRepository configurationEntityRepository;

    private final ContainerEntityRepository containerEntityRepository;

    /**
     * Optional injection: when no bean implements the interface, postConstruct installs the
     * default profile, so the field is set before any validate method runs.
     */
    @Autowired(required = false)
    private StaticRouteEntryValidate staticRouteEntryValidate;

    @Autowired
    public StaticRouteEntryValidator(CommonRules commonRules, BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
            ConfigurationEntityRepository configurationEntityRepository,
            ContainerEntityRepository containerEntityRepository)
    {
        this.commonRules = commonRules;
        this.bridgeGroupInterfaceValidator = bridgeGroupInterfaceValidator;
        this.configurationEntityRepository = configurationEntityRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    /**
     * Runs after field injection, which is why the null check can tell whether a profile bean was
     * supplied.
     */
    @PostConstruct
    private void postConstruct()
    {
        if (staticRouteEntryValidate == null)
        {
            // The default profile receives the same four collaborators that were passed to the
            // constructor.
            staticRouteEntryValidate = new DefaultStaticRouteEntryValidationProfile(commonRules,
                    bridgeGroupInterfaceValidator, containerEntityRepository, configurationEntityRepository);
        }
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, StaticRouteEntry entity, ValidationContext context)
    {
        // Create and update run identical field-level checks; the cross-entity checks run only in
        // validateDependentChange.
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        checkFields(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, StaticRouteEntry entity, ValidationContext context)
    {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        checkFields(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(StaticRouteEntry staticRouteEntryToValidate,
            ConfigEntity objectBeingValidated, String relName,
            int traversalDepth, ValidationContext context)
    {

        List<MessageData> constraintViolations = new ArrayList<>();

        // If a VRF with static routes is getting deleted, and if that parent and static route are parnet-child relation in OC
        // so don't go ahead with validating static route for any of validations. No use of validating it as it is getting deleted
        if (context.getAction() == ActionType.DEL) {
            // Returns the empty list so that none of the checks below run for a route that
            // disappears together with its virtual router.
            if (isStaticRouteBelongsVRFGettingDeleted(staticRouteEntryToValidate, objectBeingValidated, context)) {
                return constraintViolations; 
            }
        }

        staticRouteEntryValidate.validateSubNetworkConflict(constraintViolations, staticRouteEntryToValidate, context);

        staticRouteEntryValidate.validateComponents(constraintViolations, staticRouteEntryToValidate, context);

        staticRouteEntryValidate.validateDuplicateNetworks(constraintViolations, staticRouteEntryToValidate,
                objectBeingValidated, context);

        staticRouteEntryValidate.validateInterfaceMode(constraintViolations, staticRouteEntryToValidate,
                objectBeingValidated, context);

        staticRouteEntryValidate.validateOptionalGateway(constraintViolations, staticRouteEntryToValidate,
                objectBeingValidated, context);

        // Exact-duplicate detection runs only when the five preceding checks produced no
        // violations. For example, a route already flagged for a subnet conflict is not also
        // reported as a conflicting route. The checks after this block run regardless.
        if (constraintViolations.isEmpty())
        {
            staticRouteEntryValidate.validateConflictStaticRoutes(constraintViolations, staticRouteEntryToValidate,
                    context);
        }

        staticRouteEntryValidate.validateIfInterfaceIsMemberOfBVI(constraintViolations,
            staticRouteEntryToValidate, context);

        staticRouteEntryValidate.validateSLAMonitor(constraintViolations, staticRouteEntryToValidate, context);

        // Unlike the checks above, this one is implemented in this class and resolves the route's
        // interface itself.
        validateManagementOnlyInterface(staticRouteEntryToValidate, context, constraintViolations);

        return constraintViolations;
    }

    /**
     * Field-level checks shared by create and update; each appends its findings to the given list.
     */
    private void checkFields(List<MessageData> constraintViolations, StaticRouteEntry staticRouteEntryToValidate,
            ValidationContext context)
    {
        staticRouteEntryValidate.validateNameField(constraintViolations, staticRouteEntryToValidate, context);

        staticRouteEntryValidate.validateNetworksField(constraintViolations, staticRouteEntryToValidate, context);
    }

    /**
     * True only when the entity being deleted is a virtual router whose static route container
     * UUID equals, ignoring case, the UUID of the container holding this route.
     */
    private boolean isStaticRouteBelongsVRFGettingDeleted(StaticRouteEntry staticRouteEntryToValidate,
        ConfigEntity target, ValidationContext context) {
        boolean isStaticRouteBelongsVRFGettingDeleted = false;

        String containerUuid = getParentStaticRouteContainerUuid(staticRouteEntryToValidate, context);

        VirtualRouter targetVirtualRouter = null;
        // For any other target type the router stays null and the method returns false.
        if (target instanceof VirtualRouter) {
            // Reloads the router by UUID through the repository to read its static route container
            // UUID; if the lookup returns null the result is false.
            targetVirtualRouter = (VirtualRouter) configurationEntityRepository.getObjectByUuid(VirtualRouter.class, target.getUuid(), context.getParam());
        }
        // Only a deleted VRF can own the route's container
        if (targetVirtualRouter != null
                && StringUtils.equalsIgnoreCase(targetVirtualRouter.getStaticRouteContainerUuid(), containerUuid)) {
            isStaticRouteBelongsVRFGettingDeleted = true;
        }

        return isStaticRouteBelongsVRFGettingDeleted;
    }

    /**
     * Prefers the parent UUID carried by the validation context when it names an existing static
     * route container. Otherwise it asks the container repository which container holds this
     * route's UUID. For example, when the context parent is some other kind of entity, the
     * container lookup returns null and the repository answer is used.
     */
    private String getParentStaticRouteContainerUuid(StaticRouteEntry staticRouteEntry, ValidationContext context) {
        // Going with assumption that its an object compose and it will work. What if it is an
        // object assoc? do we need to load the container
        String parentUuid = context.getParentUuid();
        StaticRouteEntryContainer srContainer =
                configurationEntityRepository.getObjectByUuid(StaticRouteEntryContainer.class, parentUuid,
                        context.getParam());
        if (Objects.nonNull(srContainer))
        {
            return parentUuid;
        }
        return containerEntityRepository.getContainerObjectUuid(StaticRouteEntry.class,
                staticRouteEntry.getUuid(), context.getParam());
    }

    /**
     * Validates Whether User is trying to update management only interface to data interface or vice versa or not
     * for a route.
     *
     * @param staticRoute Static Route to check
     * @param context Validation context
     * @param violations Violations.
     */
    private void validateManagementOnlyInterface(final StaticRouteEntry staticRoute,
                                                final ValidationContext context,
                                                final Collection<MessageData> violations)
    {
        // Resolves the interface as referenced by the route, then loads the stored copy under the
        // same UUID with internal repository access, so that the two management-only flags compare
        // requested against current state.
        AddressableNetworkInterface updatedInterface = resolveReferencedEntity(AddressableNetworkInterface.class,
                                staticRoute.getIface(), context);
        AddressableNetworkInterface currentInterface = configurationEntityRepository
                                                                .getObjectByUuid(AddressableNetworkInterface.class,
                                                                updatedInterface.getUuid(), RepositoryParam.internal());
        // Only InterfaceBase instances carry the management-only flag; for other interface types
        // no violation is added.
        if (updatedInterface instanceof InterfaceBase)
        {
            boolean isMgmtOnlyUpdatedInterface = ((InterfaceBase)updatedInterface).isManagementOnly();
            boolean isMgmtOnlyCurrentInterface = ((InterfaceBase)currentInterface).isManagementOnly();

            // A violation is added whenever the flags differ, e.g. current false and requested
            // true, meaning the interface would switch between management-only and data use.
            if (!Objects.equals(isMgmtOnlyCurrentInterface, isMgmtOnlyUpdatedInterface))
            {
                 violations.add(MessageData.forKeyWithLocationAndOffendingBean(
                             "VAL.staticRouteManagementOnlyInterface", "", staticRoute));
            }
        }
    }

}
