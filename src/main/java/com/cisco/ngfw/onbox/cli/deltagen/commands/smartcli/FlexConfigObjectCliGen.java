/*
 * Turns one FlexConfig object change into delta CLI lines. generateDeltaCliLines picks the create
 * path, the negate path, or both, based on the action. Each path has the line resolver fill a
 * local list, then appends that list to the runtime's CLI lines. Masked-line entries go straight
 * into the runtime's shared real-to-masked map, and parse failures surface as
 * IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexConfigObjectCliGen extends GenericDeployingObjectCli<FlexConfigObject>{

    private static Logger logger = LoggerFactory.getLogger(FlexConfigObjectCliGen.class);

    /**
     * Both the create and the delete paths use this resolver; because it is protected and not
     * final, a subclass may replace it.
     */
    protected FlexConfigObjectLineResolver flexConfigObjectLineResolver = new FlexConfigObjectLineResolver();

    /**
     * The create path reads only deployingBlock and the delete path reads only deployedBlock, so
     * each action needs just the object its path uses.
     */
    FlexConfigObjectCliGen(FlexConfigObject deployingBlock, FlexConfigObject deployedBlock,
            ActionType deployingAction) {
        this.deployingObject = deployingBlock;
        this.deployedObject = deployedBlock;
        this.deployingAction = deployingAction;
    }


    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        if (deployingAction == ActionType.CREATE) {
            generateCreateLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL){
            generateDeleteLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT){
            /**
             * EDIT is handled as a DEL of the deployed object followed by
             * a CREATE of the deploying object.
             */
            generateDeleteLines(deltaCliRuntime);
            // For EDIT the order matters: the old object's negate block lands in the runtime list
            // before the new object's create block.
            generateCreateLines(deltaCliRuntime);
        }else {
            logger.error("Un-surported action {}, deployingObject={}, deployedObject={}",
                    deployingAction, deployingObject, deployedObject);
            // Any other action, including null, fails the whole generation rather than emitting
            // nothing.
            throw new IllegalStateException("Un-supported action '"+deployingAction+"' on FlexConfigObject");
        }
    }

    protected void generateCreateLines(DeltaCliRuntime deltaCliRuntime) {

        List<CliLine> realCliLines = new ArrayList<CliLine>();
        // The runtime's own map is passed in, so masked entries for password variables are stored
        // there directly.
        Map<String, String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();

        // Lines are appended only after resolving succeeds, so a parse error leaves the runtime's
        // line list unchanged.
        try {
            // true selects the deploying-side variable values; if the object yields no lines, the
            // resolver adds nothing, not even delimiter lines.
            flexConfigObjectLineResolver.resolveCliLines(deployingObject, realCliLines, realToMaskedLineMap, deltaCliRuntime, true);
        } catch (FlexConfigLineParser.InvalidFlexLineException e) {
            logger.error("Error processing deploying FlexConfigObject "+deployingObject.getName(), e);
            throw new IllegalStateException(e);
        }
        // Add real lines to delta CLI lines
        deltaCliRuntime.getCliLines().addAll(realCliLines);
    }

    protected void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
        // A delete needs the deployed object's negate lines; without them there is nothing to
        // undo, so it fails before resolving.
        if (deployedObject.getNegateLines() == null ||
                deployedObject.getNegateLines().isEmpty()) {
            logger.error("Should never have action {} on FlexConfigObject that has null or empty negateLines: {}"
                    , deployingAction, deployingObject.getName());
            throw new IllegalStateException("Cannot generate negate-CLI with null/empty negateCliLines on "+
                    deployingObject.getName());
        }
        List<CliLine> realCliLines = new ArrayList<CliLine>();
        Map<String, String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();

        try {
            // false selects the delete-side variable values, and the lines come from the deployed
            // object rather than the deploying one.
            flexConfigObjectLineResolver.resolveNegateCliLines(deployedObject, realCliLines, realToMaskedLineMap, deltaCliRuntime, false);
        } catch (FlexConfigLineParser.InvalidFlexLineException e) {
            logger.error("Error processing deployed FlexConfigObject "+deployedObject.getName(), e);
            throw new IllegalStateException(e);
        }
        // Add real lines to delta CLI lines
        deltaCliRuntime.getCliLines().addAll(realCliLines);
    }

}
