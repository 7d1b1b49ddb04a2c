/*
 * Builds the OSPF process command, or its negation, for an OSPF entity. The process id follows the
 * prefix. For routers other than the global virtual router, a vrf clause with the router's name is
 * appended, taking the name from the current configuration first and the deployed configuration
 * second.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Optional;

public class OSPFWithVirtualRouterCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {

    private static final String NEGATE_OSPF_COMMAND = "no router ospf ";
    private static final String OSPF_COMMAND = "router ospf ";
    private static final String VRF_COMMAND = " vrf ";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateOSPFProcessIdCommand(context, new StringBuilder(OSPF_COMMAND));
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateOSPFProcessIdCommand(context, new StringBuilder(NEGATE_OSPF_COMMAND));
    }

    private String generateOSPFProcessIdCommand(SmartCliDeltaGenContext context, StringBuilder cliCommand) {
        OSPF entity = context.getEntityAsType(OSPF.class);
        String vrfId  = entity.getVrfId();
        RepositoryParam param = context.getDeltaGenContext().getParam();
        VirtualRouter vrfObj = Optional.ofNullable(context.getDeltaGenContext().
                getConfigurationEntityRepository().
                getObjectByUuid(VirtualRouter.class, vrfId, param)).
            orElse(context.getDeltaGenContext().getConfigurationEntityRepository().
                    getDeployedObjectByUuid(VirtualRouter.class, vrfId, param));
        // global virtual router gets no vrf suffix
        if ("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(vrfId)) {
            // Example with process id 1 on the global router: "router ospf 1", or "no router ospf
            // 1" when negated.
            return cliCommand.append(entity.getProcessId()).toString();
        }
        // Example with process id 2 on router "blue": "router ospf 2 vrf blue".
        return vrfObj != null
            ? cliCommand.append(entity.getProcessId()).append(VRF_COMMAND).append(vrfObj.getName()).toString()
            : cliCommand.toString();
    }
}
