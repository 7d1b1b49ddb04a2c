/*
 * Builds the BGP router-id command line and its negation for a BGP entity. Both public methods
 * pass their prefix to generateRouterIdCommand. For the global virtual router it emits a single
 * line. For any other router it wraps the line in an address-family block named after that
 * router's VRF, looking the name up in the current configuration first and then in the deployed
 * one.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import java.util.Objects;
import java.util.Optional;

public class BGPRouterIdCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {

    private static final String NEGATE_BGP_ROUTERID_COMMAND = "no bgp router-id ";
    private static final String BGP_ROUTERID_COMMAND = "bgp router-id ";
    private static final String VRF_COMMAND = "vrf ";
    private static final String BGP_ADDRESS_FAMILY_COMMAND = "address-family ipv4 unicast ";
    private static final String EXIT_ADDRESS_FAMILY = "exit";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateRouterIdCommand(context, new StringBuilder(BGP_ROUTERID_COMMAND));
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateRouterIdCommand(context, new StringBuilder(NEGATE_BGP_ROUTERID_COMMAND));
    }

    private String generateRouterIdCommand(SmartCliDeltaGenContext context, StringBuilder cliCommand) {
        BGP entity = context.getEntityAsType(BGP.class);
        String vrfId = entity.getVrfId();
        // global virtual router needs no address-family wrapping
        if ("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(vrfId)) {
            return cliCommand.append(entity.getRouterId()).toString();
        }
        return generateRouterIdCommandForUserVRF(entity, context, cliCommand);
    }

    private String generateRouterIdCommandForUserVRF(BGP bgpObject, SmartCliDeltaGenContext context,
        StringBuilder cliCommand) {
        String vrfId = bgpObject.getVrfId();
        RepositoryParam param = context.getDeltaGenContext().getParam();
        // orElse evaluates its argument eagerly, so the deployed lookup runs every time, but its
        // result is used only when the current configuration has no router with this UUID.
        VirtualRouter vrfObj = Optional
            .ofNullable(context.getDeltaGenContext().getConfigurationEntityRepository()
                .getObjectByUuid(VirtualRouter.class, vrfId, param))
            .orElse(context.getDeltaGenContext().getConfigurationEntityRepository()
                .getDeployedObjectByUuid(VirtualRouter.class, vrfId, param));
        StringBuilder addressFamilyCommand = new StringBuilder(BGP_ADDRESS_FAMILY_COMMAND);
        // When neither lookup finds the router, the header is emitted without a vrf clause;
        // because the header constant ends with a space, a found router gives "address-family ipv4
        // unicast vrf red".
        if (Objects.nonNull(vrfObj)) {
            addressFamilyCommand.append(VRF_COMMAND).append(vrfObj.getName());
        }
        String bgpObjectRouterId = bgpObject.getRouterId();
        return addressFamilyCommand.append(System.lineSeparator()).append(cliCommand).append(bgpObjectRouterId)
            .append(System.lineSeparator()).append(EXIT_ADDRESS_FAMILY).toString();
    }
}
