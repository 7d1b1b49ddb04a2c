package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds delta CLI for community lists by comparing the deploying object with the deployed one.
 */
public abstract class CommunityListCliBase<T extends CommunityListBase> extends GenericDeployingObjectCli<T> {

    private static Logger logger = LoggerFactory.getLogger(CommunityListCliBase.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Entity orders are restored before any diffing, because the expanded-list diff depends on
        // line order.
        restoreNestedEntityOrders();
        if (deployingAction == ActionType.CREATE) {
            generateCreateCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL) {
            generateDeleteCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateEditCliLines(deltaCliRuntime);
        } else {
            logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}", deployingAction,
                    deployingObject, deployedObject);
        }
    }

    /*
     * Generate CLI lines for Create.
     *
     * This is for Standard and Expanded community lists.
     */
    protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<String> rawLines = generateRawLines(deployingObject, deltaCliRuntime, true);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        for (String rawLine : rawLines) {
            // Create lines go out one per raw line, each with the full "community-list ..."
            // prefix.
            String line = getFullAppendLine(((CommunityListBase) deployingObject).getName(), rawLine);
            cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        }
    }

    /*
     * "no community-list standard|expanded name"
     */
    protected abstract void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime);

    /**
     * If the name is unchanged, only the differences are sent. A renamed list is dropped under its
     * old name and rebuilt under the new one.
     */
    private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime) {
        // The false flag is passed on to equalStrings as-is.
        if (equalStrings(((CommunityListBase) deployingObject).getName(), ((CommunityListBase) deployedObject).getName(),
                false)) {
            diffCliLinesForEdit(deltaCliRuntime);
        } else {
            generateDeleteCliLines(deltaCliRuntime);
            generateCreateCliLines(deltaCliRuntime);
        }
    }

    /*
     * Builds the raw lines ("action community...") of a list, without the "community-list ..." prefix.
     */
    protected abstract List<String> generateRawLines(T intefLists, DeltaCliRuntime deltaCliRuntime,
            boolean isForDeploying);

    /**
     * community-list standard|expanded name action community... (e.g. "community-list standard MyCommList2 permit 111 internet")
     */
    public abstract String getFullRemoveLine(String listName, String rawLine);
    public abstract String getFullAppendLine(String listName, String rawLine);

    /*
     * Difference logic differs between Standard and Expanded CommunityLists.
     *
     * For Standard, lines are diffed without regard to their order.
     *
     * For Expanded, the order of the lines is compared as well.
     */
    protected abstract void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime);
}
