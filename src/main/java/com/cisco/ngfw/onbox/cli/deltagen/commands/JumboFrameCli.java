package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Jumbo Frame cli generator when MTU higher than 1500 is present
 */
@Component
public class JumboFrameCli implements ConfigEntityCliVisitor {

    private static Logger logger = LoggerFactory.getLogger(JumboFrameCli.class);

    private static final String JUMBO_FRAME_CLI = "jumbo-frame reservation";
    public static final String HAD_HIGH = "MTU_HAD_HIGH";
    public static final String HAS_HIGH = "MTU_HAS_HIGH";

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        return
                new ArrayList<Class<? extends ConfigEntity>>(
                    Arrays.asList(
                        PhysicalInterface.class, SubInterface.class
                    )
                )
            ;
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                                      ConfigEntity deployedEntity,
                                                      ActionType deployingAction, DeltaCliRuntime deltaCliRuntime)
    {
        checkMTUChange(deltaCliRuntime, deployingEntity, deployedEntity, deployingAction);
    }

    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        generateJumboCLiLine(deltaCliRuntime);
    }

    protected void generateJumboFrameLine(boolean limit, DeltaCliRuntime deltaCliRuntime) {
        deltaCliRuntime.getCliLines().add(new CliLine(0, generateLine(limit)));
    }

    /**
     * Records, per interface, whether the old or new MTU exceeds 1500 into shared runtime flags.
     * Flags are only ever set to true, so one high interface anywhere in the deployment is enough
     * to keep them set.
     */
    protected void checkMTUChange(DeltaCliRuntime deltaCliRuntime, ConfigEntity deployingObject, ConfigEntity deployedObject, ActionType deployingAction){

        //find the non null object
        ConfigEntity deployingOrDeployed = (deployingObject == null) ? deployedObject : deployingObject;

        //if it is not an interface, just exit
        if(!(deployingOrDeployed instanceof InterfaceBase )){
            return;
        }

        //value of MTU in deployedObject, default to 1500 if no deployed value
        int deployedMtu = deployedObject == null ? 1500 : ((InterfaceBase) deployedObject).getMtu();

        //deployingObject default to deployedObject if is null
        //value of MTU in deployingObject
        int deployingMtu = deployingOrDeployed == null ? 1500 : ((InterfaceBase) deployingOrDeployed).getMtu();

        /*
         * Check if deployingAction == DELETE and MTU in deployed bigger than 1500
         * Set HAD_HIGH to true if true
         * If not deleting, Check if deploying MTU bigger than 1500
         * Set HAS_HIGH to true if true
         */
        if (ActionType.DEL == deployingAction || ActionType.DEL_CONTAINED == deployingAction){
            if (deployedMtu > 1500){
                logger.debug("DELETE: HAD_HIGH set to true");
                deltaCliRuntime.putCachedData(HAD_HIGH, true);
            }
        } else if (ActionType.CREATE == deployingAction || ActionType.CREATE_CONTAINED == deployingAction) {
            if (deployingMtu > 1500) {
                logger.debug("CREATE: HAS_HIGH set to true");
                deltaCliRuntime.putCachedData(HAS_HIGH, true);
            }
        } else {
            if (deployingMtu > 1500) {
                logger.debug("UPDATE: HAS_HIGH set to true");
                deltaCliRuntime.putCachedData(HAS_HIGH, true);
            }
            if (deployedMtu > 1500) {
                logger.debug("UPDATE: HAD_HIGH set to true");
                deltaCliRuntime.putCachedData(HAD_HIGH, true);
            }
        }
    }

    /**
     * Runs once after all entities were inspected, since the decision needs the flags aggregated
     * over every interface.
     */
    public void generateJumboCLiLine(DeltaCliRuntime deltaCliRuntime) {

        // no jumbo-frame line is generated on the SSP hardware profile
        if("ssp-platform".equalsIgnoreCase((String)
                System.getProperties().get("application.hwprofile"))) {
            return;
        }

        // A flag that was never cached counts as false, so an interface set with no MTU above 1500
        // on either side adds no line.
        boolean wasHigh = deltaCliRuntime.hasCachedData(HAD_HIGH) && (boolean) deltaCliRuntime.getCachedData(HAD_HIGH);
        boolean hasHigh = deltaCliRuntime.hasCachedData(HAS_HIGH)  &&  (boolean) deltaCliRuntime.getCachedData(HAS_HIGH);

        /*
         * If HAS_HIGH true and HAD_HIGH false, deploy command "jumbo-frame reservation"
         * If HAS_HIGH false and HAD_HIGH true, deploy command "no jumbo-frame reservation"
         * Else do nothing
         */
        if (hasHigh && !wasHigh){
            deltaCliRuntime.getCliLines().add(new CliLine(0, generateLine(true)));
        }else if(!hasHigh && wasHigh){
            deltaCliRuntime.getCliLines().add(new CliLine(0, generateLine(false)));
        }

    }

    /**
     * False prefixes "no ", giving "no jumbo-frame reservation"; true gives the bare command.
     */
    private String generateLine(Boolean fieldValue) {
        StringBuilder sb = new StringBuilder();
        // Separate the multiple parameters by spaces
        if (fieldValue == false) {
            sb.append("no").append(' ');
        }
        sb.append(JUMBO_FRAME_CLI);
        return sb.toString();
    }

}
