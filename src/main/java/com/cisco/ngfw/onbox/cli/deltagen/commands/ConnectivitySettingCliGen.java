/*
 * Records the connectivity setting during the entity visit and later turns it into a single TCP
 * maximum segment size command. Visiting caches whichever ConnectivitySetting side is present
 * under a fixed runtime key. generateDeltaCliLines reads that cache back, so the visit has to run
 * first. With jumbo frames enabled the value is always 0; otherwise the cached setting's size is
 * used, and a missing size becomes 1380.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConnectivitySetting;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectivitySettingCliGen implements ConfigEntityCliVisitor {
    private static final String TCP_MAX_SEQMENT_SIZE_CLI = "sysopt connection tcpmss";
    /**
     * Runtime cache key shared between visitConfigEntity, which writes it, and
     * generateTCPMaxSegmentSize, which reads it back.
     */
    public static final String DEPLOYING_USERDEFINED_TCPMSS = "DEPLOYING_USERDEFINED_TCPMSS";

    private static Logger logger = LoggerFactory.getLogger(ConnectivitySettingCliGen.class);

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        return new ArrayList<>(Arrays.asList(ConnectivitySetting.class));
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
            ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
        visitConfigEntity(deployingEntity, deployedEntity, deltaCliRuntime);
    }

    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
    }

    public static void visitConfigEntity(ConfigEntity deployingObject, ConfigEntity deployedObject,
            DeltaCliRuntime deltaCliRuntime) {
        // Falls back to the deployed side when nothing is deploying, so a pair that only has a
        // deployed entity is still cached under the deploying key.
        ConfigEntity deployingOrDeployed = deployingObject != null ? deployingObject : deployedObject;
        // Avoid to add other ConfigEntity to DeltaCliRuntime.
        if (!(deployingOrDeployed instanceof ConnectivitySetting)) {
            return;
        }
        deltaCliRuntime.putCachedData(DEPLOYING_USERDEFINED_TCPMSS, deployingOrDeployed);
    }

    public static void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime, boolean enableJumboFrame) {
        StringBuilder sb = new StringBuilder();
        if (enableJumboFrame) {
            // Jumbo frames give the line "sysopt connection tcpmss 0" without looking at the
            // cached setting at all.
            sb.append(TCP_MAX_SEQMENT_SIZE_CLI).append(" 0");
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString()));
        } else {
            generateTCPMaxSegmentSize(deltaCliRuntime);
        }
    }

    private static void generateTCPMaxSegmentSize(DeltaCliRuntime deltaCliRuntime) {
        ConnectivitySetting deployingObject = (ConnectivitySetting) deltaCliRuntime.getCachedData(DEPLOYING_USERDEFINED_TCPMSS);
        // No visit cached a setting, so no line is emitted and the runtime's CLI list is left
        // unchanged.
        if (deployingObject == null) {
            logger.info("The deploying ConnectivitySetting object is null");
            return;
        }
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // A null size falls back to 1380, which produces "sysopt connection tcpmss 1380".
        int deployingValue = deployingObject.getTcpMaxSegmentSize() == null
                ? 1380
                : deployingObject.getTcpMaxSegmentSize();

        cliLines.add(new CliLine(0, generateLine(TCP_MAX_SEQMENT_SIZE_CLI, deployingValue)));
    }

    private static String generateLine(String cli, Integer fieldValue) {
        // Joins the command and the value with a single space; the value is turned into text with
        // String.valueOf.
        String[] cliParts = new String[] { cli, String.valueOf(fieldValue) };
        return StringUtils.join(cliParts, " ");
    }

}
