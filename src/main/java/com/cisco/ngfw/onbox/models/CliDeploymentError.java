/*
 * Holds the details of one CLI deployment error as plain fields with getters and setters and no
 * logic of its own. The fields record the deployment status UUID, the error message, the type and
 * UUID of the block involved, the failing line's id, a negate flag, the block's start and end line
 * ids, and the CLI lines. Strings and the list start as null until set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.List;

public class CliDeploymentError extends OperationalEntity {

    private static final long serialVersionUID = 1L;

    private String deploymentStatusUuid = null;

    private String cliErrorMessage = null;

    private LinaCliDelimiterUtils.DelimiterLineType blockType = null;

    private String blockUuid = null;

    /**
     * -1 means no line id has been set. blockStartLineId and blockEndLineId use the same value, so
     * check for -1 before using any of them as a line position.
     */
    private int errorLineId = -1;

    private boolean negateLine = false;

    private int blockStartLineId = -1;

    private int blockEndLineId = -1;

    /**
     * setCliLines stores the caller's list reference, and getCliLines returns that same reference.
     * Later changes to the list are seen by both sides.
     */
    private List<String> cliLines = null;

    public int getErrorLineId() {
        return errorLineId;
    }

    public void setErrorLineId(int errorLineId) {
        this.errorLineId = errorLineId;
    }

    public List<String> getCliLines() {
        return cliLines;
    }

    public void setCliLines(List<String> cliLines) {
        this.cliLines = cliLines;
    }

    public int getBlockEndLineId() {
        return blockEndLineId;
    }

    public void setBlockEndLineId(int blockEndLineId) {
        this.blockEndLineId = blockEndLineId;
    }

    public String getCliErrorMessage() {
        return cliErrorMessage;
    }

    public void setCliErrorMessage(String cliErrorMessage) {
        this.cliErrorMessage = cliErrorMessage;
    }

    public LinaCliDelimiterUtils.DelimiterLineType getBlockType() {
        return blockType;
    }

    public void setBlockType(LinaCliDelimiterUtils.DelimiterLineType blockType) {
        this.blockType = blockType;
    }

    public String getBlockUuid() {
        return blockUuid;
    }

    /**
     * The parameter is named blockId, but it fills blockUuid.
     */
    public void setBlockUuid(String blockId) {
        this.blockUuid = blockId;
    }

    public boolean isNegateLine() {
        return negateLine;
    }

    public void setNegateLine(boolean negateLine) {
        this.negateLine = negateLine;
    }

    public int getBlockStartLineId() {
        return blockStartLineId;
    }

    public void setBlockStartLineId(int blockStartLineId) {
        this.blockStartLineId = blockStartLineId;
    }

    public String getDeploymentStatusUuid() {
        return deploymentStatusUuid;
    }

    public void setDeploymentStatusUuid(String deploymentStatusUUId) {
        this.deploymentStatusUuid = deploymentStatusUUId;
    }

}
