/*
 * Validates virtual router (VRF) entities on create, update, delete and when a related object
 * changes. Each check appends a MessageData to a shared violations list instead of throwing.
 * Create and update each run their own check first: the platform VRF limit and the Snort 3
 * dependent validators on create, the name-change rule on update. Both then go through
 * validateComponents. That method checks the name, then each member interface against every other
 * VRF. Only if nothing has failed so far does it notify the validators that depend on this VRF and
 * on the Global VRF.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.VirtualRouterUtils;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; the base class is assumed to route create, update, delete and dependent-change
 * requests to the overridden methods below.
 */
@Component
public class VirtualRouterValidator extends ConfigEntityValidator<VirtualRouter> {

    /**
     * Field name reported with every interface-related violation.
     */
    private final String INTERFACE_MSG = "interfaces";
    private final String NAME = "name";
    /**
     * Reserved name that user-defined VRFs may not take, compared without regard to case.
     */
    private final String INTERNAL_GLOBAL_VRF_NAME="single_vf";
    private CommonRules commonRules;
    private VirtualRouterUtils virtualRouterUtils;

    @Autowired
    StaticRouteEntryValidator staticRouteEntryValidator;

    @Autowired
    VirtualRouterAwareDependentValidator virtualRouterAwareDependentValidator;

    /**
     * Optional injection: if no beans of this type exist, the empty list stays and the Snort 3
     * step in validateCreate adds nothing.
     */
    @Autowired(required = false)
    List<VirtualRouterDependentValidator> virtualRouterDependentValidators = Collections.emptyList();

    /**
     * Constructor injection for the rules and utilities; the other collaborators are
     * field-injected.
     */
    @Autowired
    public VirtualRouterValidator(CommonRules commonRules, VirtualRouterUtils virtualRouterUtils) {
        this.commonRules = commonRules;
        this.virtualRouterUtils = virtualRouterUtils;
    }

    /**
     * Flags the interface when its UUID appears in intfsInVrf, the interfaces of every VRF other
     * than this one and the excluded UUID.
     */
    private void validateIntfUsageInOtherVrf(VirtualRouter entity, List<MessageData> constraintViolations,
                                             List<String> intfsInVrf,
                                              AddressableNetworkInterface intf) {

        if(intfsInVrf.contains(intf.getUuid()))
            constraintViolations.add(new MessageData("VAL.IntfAlreadyUsed", INTERFACE_MSG,  entity, intf.getName()));

    }

    /**
     * Rejects interfaces (other than bridge group interfaces) that are members of a bridge group.
     * @param entity Entity being validated
     * @param constraintViolations violations messages to be populated
     * @param intf interface entity being tested for
     * @param context validation context
     */
    private void validateIntfUsageInBvi(VirtualRouter entity,
                                        List<MessageData> constraintViolations,
                                        AddressableNetworkInterface intf,
                                        ValidationContext context) {

        // Bridge group interfaces themselves are allowed; only their member interfaces are
        // rejected.
        if(!(intf instanceof BridgeGroupInterface)) {
            // The cast assumes every non-bridge-group interface reaching here is an InterfaceBase;
            // otherwise a ClassCastException is thrown.
            boolean bviMember = ValidationUtils.isInterfaceBviMember((InterfaceBase) intf, context);
            if(bviMember)
                constraintViolations.add(new MessageData("VAL.IntfIsUsedInBvi", INTERFACE_MSG, entity, intf.getName()));
        }
    }

    /**
     * Physical interfaces must be in routed mode to be members of a VRF.
     * @param entity
     * @param constraintViolations
     * @param intf
     */
    private void validateIntfMode(VirtualRouter entity,
                                  List<MessageData> constraintViolations,
                                  AddressableNetworkInterface intf) {

        // Only physical interfaces carry a mode here; other interface types pass this check.
        if(intf instanceof PhysicalInterface)
            if(((PhysicalInterface)intf).getMode() != InterfaceModeType.ROUTED)
                constraintViolations.add(new MessageData("VAL.IntfModeInvalid", INTERFACE_MSG,
                        entity, intf.getName()));
    }

    /**
     * Checks that the interface has a name and that a user defined VRF does not contain
     * the diagnostic (management) interface.
     *
     * @param entity
     * @param constraintViolations
     * @param intf
     */
    private void validateIntfName(VirtualRouter entity,
                                  List<MessageData> constraintViolations,
                                  AddressableNetworkInterface intf) {

        // A blank name is reported by hardware name, since there is no usable name; the diagnostic
        // check runs only when a name exists.
        if(StringUtils.isBlank(intf.getName()))
            constraintViolations.add(new MessageData("VAL.IntfNameNullOrEmpty", INTERFACE_MSG,  entity, intf.getHardwareName()));

        //Currently Diagnostic Interface is suported only for Global as a special case for LINA. This can be generalized if we want
        else if( ! entity.getIsSystemDefined() && isDiagnostic(intf)) {
            constraintViolations.add(new MessageData("VAL.VRFDiagnosticIntfNotSupported",
                                                      INTERFACE_MSG,
                                                      entity,
                                                      intf.getName()));
        }

    }

    /**
     * Flattens the member interfaces of all given VRFs into one UUID list; duplicates are kept,
     * since callers only test membership.
     */
    private List<String> getVrfIntfIds(Collection<VirtualRouter> vrfs){
       return vrfs.stream()
                .flatMap(vrf -> vrf.getInterfaces().stream())
                .map(IdEntity::getUuid)
                .collect(Collectors.toList());
    }

    /**
     * Validates maximum number of VRF's supported by system.
     *
     * @param entity
     * @param constraintViolations
     */
    private void validateMaxVrf(VirtualRouter entity,
                                List<MessageData> constraintViolations,
                                ValidationContext context) {

        //System defined "Global" VRF is excluded from this check
        if("Global".equalsIgnoreCase(entity.getName()))
            return;

        // A null result from the context is treated as no existing VRFs, so the limit check still
        // runs.
        Collection<VirtualRouter> vrfs =
                Optional.ofNullable(context.getAll(VirtualRouter.class, new ContextParam()))
                        .orElse(Collections.emptyList());
        //Number of VRF supported by the platform.
        String maxVRF = virtualRouterUtils.getMaximumVrfLimit();
        // No configured limit is read as the platform not supporting VRFs, so creation is refused
        // outright.
        if(maxVRF != null) {
            // Existing VRFs are counted before the new one is added. With a limit of "5" and five
            // existing VRFs, 5 >= 5 gives a violation. A non-numeric limit makes Integer.parseInt
            // throw NumberFormatException.
            if(vrfs.size() >= Integer.parseInt(maxVRF))
                constraintViolations.add(new MessageData("VAL.MaxCountReached", "type", entity, maxVRF));
        }
        else {
            constraintViolations.add(new MessageData("VAL.VRFNotSupported", "type", entity));
        }

    }

    /**
     * True only for InterfaceBase instances flagged as management interfaces; any other
     * implementation returns false.
     */
    public boolean isDiagnostic(AddressableNetworkInterface intf) {
        return intf instanceof InterfaceBase && ((InterfaceBase)intf).isManagementInterface();
    }

    /**
     * Compares the incoming name with the stored copy fetched by UUID, so a VRF cannot be renamed
     * after creation.
     */
    private void validateVrfNameChange(VirtualRouter entity,
                                       List<MessageData> constraintViolations,
                                       ValidationContext context){
        VirtualRouter vrf = context.getObjectByUuidFromDb(VirtualRouter.class,entity.getUuid(), new ContextParam());
        // The comparison is case-sensitive, so changing only the letter case also counts as a
        // rename.
        if(!(vrf.getName().equals(entity.getName())))
        {
            constraintViolations.add(new MessageData("VAL.VrfNameChange",
                    NAME,
                    entity));
        }

    }



    /**
     * Common validations across CU/CI
     * @param entity
     * @param constraintViolations
     */
    private void commonValidations(VirtualRouter entity, List<MessageData> constraintViolations,
                                   Collection<VirtualRouter> vrfs, ValidationContext context) {
        // Name rules run before the interface checks, so name violations come first in the list.
        validateVRFName(entity, constraintViolations);
        // Built once per validation and shared across every interface instead of being recomputed
        // for each one.
        List<String> intfsInVrf = getVrfIntfIds(vrfs);
        interfaceValidations(entity, constraintViolations, intfsInVrf, context);
    }

    /**
     * Reserved-keyword checks apply to all VRFs. The "Global" and internal-name bans apply only
     * when the entity is not system defined.
     */
    private void validateVRFName(VirtualRouter entity, List<MessageData> constraintViolations) {

        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        //User defined VRFs should not be by name "Global" or "single_vf"
        if(entity.getIsSystemDefined() == false) {
            // Case-insensitive, so "global" or "GLOBAL" is also rejected for a user VRF.
            if("Global".equalsIgnoreCase(entity.getName()))
                constraintViolations.add(new MessageData("VAL.InvalidUserVrfNameAsGlobal",NAME, entity));
            else if(INTERNAL_GLOBAL_VRF_NAME.equalsIgnoreCase(entity.getName())) {
                constraintViolations.add(new MessageData("VAL.InvalidPredefinedUserVrfName",
                        NAME,
                        entity, entity.getName()));
            }
        }
    }

    /**
     * Every check runs for every interface, so one interface can produce several violations.
     */
    private void interfaceValidations(VirtualRouter entity,
                                      List<MessageData> constraintViolations,
                                      List<String> intfsInVrf,
                                      ValidationContext context) {
        // All six checks are independent of one another and only append to the list.
        for(AddressableNetworkInterface intf : entity.getInterfaces()) {
            validateIntfName(entity, constraintViolations, intf);
            validateIntfMode(entity, constraintViolations, intf);
            validateInterfaceType(entity, constraintViolations, intf);
            validateIntfUsageInBvi(entity, constraintViolations, intf, context);
            validateIntfUsageInOtherVrf(entity, constraintViolations, intfsInVrf, intf);
            validateIntfUsageInVTI(entity, constraintViolations, intf, context);
        }
    }

    private void validateIntfUsageInVTI(VirtualRouter entity,
                                        List<MessageData> constraintViolations,
                                        AddressableNetworkInterface intf,
                                        ValidationContext context) {

        //Find VTIs that depend on this interface
        Long rootNodeId = intf.getRootNodeId();
        // The lookup API takes a list of root node ids, so the single id is wrapped.
        List<Long> rootNodeIds = new ArrayList<>();
        rootNodeIds.add(rootNodeId);

        // Finds VTIs that depend on this interface's root node, meaning VTIs that use it as their
        // source.
        Collection<VirtualTunnelInterface> vtisWithGivenSourceIntf = context.getAllDependentObjectsOfType(VirtualTunnelInterface.class, rootNodeIds, context.getParam());
        // A null or empty result passes; any dependent VTI blocks adding the interface to a VRF.
        if(CollectionUtils.isNotEmpty(vtisWithGivenSourceIntf)) {
            constraintViolations.add(new MessageData("VAL.intfUsedInVTI", INTERFACE_MSG, entity,intf.getName()));
        }

    }

    private void validateInterfaceType(VirtualRouter entity,
                                      List<MessageData> constraintViolations,
                                      AddressableNetworkInterface intf) {
        if(!(intf instanceof AddressableNetworkInterface))
            constraintViolations.add(new MessageData("VAL.IntfTypeInvalid", INTERFACE_MSG,  entity, intf.getName()));
    }

    /**
     * The limit and Snort 3 checks run before validateComponents, so their violations also block
     * the dependent notification at its end.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, VirtualRouter entity,
                                               ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        validateMaxVrf(entity, constraintViolations, context);
        // Each dependent validator contributes its violations for this VRF; with no such beans
        // this step is a no-op.
        virtualRouterDependentValidators.forEach(v -> constraintViolations.addAll(v.validateVRFWithSnort3(entity, context)));
        return validateComponents(entity,context,constraintViolations);
    }

    /**
     * Only the rename rule is specific to update; everything else is shared with create through
     * validateComponents.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, VirtualRouter entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        validateVrfNameChange(entity, constraintViolations, context);
        return validateComponents(entity,context,constraintViolations);
    }

    /**
     * Shared tail of create and update. It runs the duplicate-name check, then the name and
     * interface checks against the other VRFs, then the dependent notification if the list is
     * still empty.
     */
    private List<MessageData> validateComponents(VirtualRouter entity, ValidationContext context, List<MessageData> constraintViolations) {

        // A new entity may have no UUID yet; an empty string is passed so the duplicate check has
        // a non-null id to exclude.
        String entityUUID = StringUtils.isEmpty(entity.getUuid())?"":entity.getUuid();
        constraintViolations.addAll(commonRules.checkForDuplicateName(VirtualRouter.class, entity.getName(), entityUUID, context));

        // The collection is filtered in place. The entity itself is removed so that its own
        // interfaces do not count as used elsewhere, and the fixed-UUID VRF is removed so that
        // sharing interfaces with it is allowed.
        Collection<VirtualRouter> vrfs =  Optional.ofNullable(context.getAll(VirtualRouter.class, new ContextParam()))
                .orElse(Collections.emptyList());
        //Exclude the VRF being validated and the Global VRF
        vrfs.removeIf(x -> x.getUuid().equals(entity.getUuid()) || x.getUuid().equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"));

        commonValidations(entity, constraintViolations, vrfs, context);

        // Dependents are notified only for a change that is otherwise valid, so a rejected request
        // triggers no side checks.
        if(constraintViolations.isEmpty()) {
            notifyVRFInterfaceMembershipChange(entity, constraintViolations, context);
        }
        return constraintViolations;
    }

    /**
     * Called when an object related to this VRF changes, for example an interface. It re-runs the
     * checks that depend on the interface's own fields.
     */
    @Override
    protected List<MessageData> validateDependentChange(VirtualRouter entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();
        // A null target yields an empty result.
        if(Objects.nonNull(target)) {
            // Membership is a substring test on the comma-joined UUIDs of the VRF's interfaces.
            String interfacesInVRF = entity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.joining(","));
            if(interfacesInVRF.contains(target.getUuid())) {
                if(target instanceof PhysicalInterface) {
                    validateIntfMode(entity, constraintViolations, (PhysicalInterface) target);
                }

                // A physical interface also passes this branch, so it gets both the mode check and
                // the name check.
                if(target instanceof AddressableNetworkInterface)
                    validateIntfName(entity, constraintViolations, (AddressableNetworkInterface) target);
            }
        }
        return constraintViolations;
    }

    /**
     * Deleting the VRF named "Global" is rejected, but the dependent notification still runs, so
     * dependent violations may be added as well.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, VirtualRouter entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Exact, case-sensitive match on the name.
        boolean isGlobalVRF = entity.getName().equals("Global");

        //The Global VRF cannot be deleted
        if(isGlobalVRF)
            constraintViolations.add(new MessageData("VAL.GlobalVRFDelRequested", NAME,
                    entity));

        notifyVRFInterfaceMembershipChange(entity, constraintViolations, context);

        return constraintViolations;
    }

    /**
     * Runs the dependent validators for this VRF and, if they report nothing, for the Global VRF
     * too, since interface membership changes between the two.
     */
    private void notifyVRFInterfaceMembershipChange(VirtualRouter entity,
                                                    List<MessageData> constraintViolations,
                                                    ValidationContext context) {
        // The method below returns true for the Global VRF or for import/export requests, and then
        // no notification is done.
        if(doesChangeRequiresNotification(entity, context)) {
             return;
        }

        //Notify dependents of the VRF, then of the Global VRF
        constraintViolations.addAll(virtualRouterAwareDependentValidator.notifyDependents(entity, 1, context));

        // The Global VRF is notified only when the list is still empty, which includes any
        // violations the caller added before.
        if(constraintViolations.isEmpty()) {
            // Fetched from the context by the same fixed UUID that validateComponents excludes.
            VirtualRouter globalVRF = context.getObjectByUuid(VirtualRouter.class,"42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6", context.getParam());
            constraintViolations.addAll(virtualRouterAwareDependentValidator.notifyDependents(globalVRF, 1, context));
        }
    }

     /**
      * Compares the name without regard to case. The request source comes from the context's
      * repository parameter.
      */
     private boolean doesChangeRequiresNotification(VirtualRouter entity, ValidationContext context) {
        return StringUtils.equalsIgnoreCase("Global", entity.getName())
                || context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT);
    }
}
