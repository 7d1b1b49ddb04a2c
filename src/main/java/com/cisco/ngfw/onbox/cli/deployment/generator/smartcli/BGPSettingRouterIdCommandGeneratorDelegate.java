/*
 * Emits the router-id command, or its negation, using the router id from the BGP general settings.
 * The exception is when the global virtual router's BGP entity sets a different router id itself.
 * All BGP entities of the current configuration are scanned for the global router's UUID; if that
 * entity's router id is non-null and differs, an empty line is returned and the router id is left
 * to that entity.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BGPSettingRouterIdCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {

    private static final String NEGATE_BGP_ROUTER_ID_COMMAND = "no bgp router-id ";
    private static final String BGP_ROUTER_ID_COMMAND = "bgp router-id ";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateRouterIdCommand(context, new StringBuilder(BGP_ROUTER_ID_COMMAND));
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateRouterIdCommand(context, new StringBuilder(NEGATE_BGP_ROUTER_ID_COMMAND));
    }

    private String generateRouterIdCommand(SmartCliDeltaGenContext context, StringBuilder cliCommand) {
        Collection<BGP> bgpEntities = context.getDeltaGenContext().
                                      getConfigurationEntityRepository().
                                      getAll(BGP.class, context.getDeltaGenContext().
                                      getParam()).getEntities();
        BGPGeneralSettings bgpGeneralSettingEntity = context.getEntityAsType(BGPGeneralSettings.class);
        String gsRouterId = bgpGeneralSettingEntity.getRouterId();
        // BGP entities on other virtual routers never suppress the line.
        for (BGP bgpObject : bgpEntities) {
            String vrfId = bgpObject.getVrfId();
            // a differing router id on the global virtual router's BGP takes precedence
            if ("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6".equals(vrfId)) {
                String bgpRouterId = bgpObject.getRouterId();
                if (!Objects.isNull(bgpRouterId) && ! StringUtils.equals(gsRouterId, bgpRouterId)) {
                    return "";
                }
            }
        }
        return cliCommand.append(gsRouterId).toString();
    }
}
