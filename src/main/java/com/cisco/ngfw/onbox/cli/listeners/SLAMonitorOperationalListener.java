/*
 * Builds a list of SLA monitor statuses while a tree walker visits parsed SLA operational state
 * output. Entering a record starts a fresh status, the SLA id and last return code callbacks fill
 * it in, and leaving the record appends it to the shared list. The walk must enter each record
 * before its fields for values to land on the right status.
 */
package com.cisco.ngfw.onbox.cli.listeners;

import com.cisco.ngfw.onbox.cli.grammar.generated.SLAOperationalStateBaseListener;
import com.cisco.ngfw.onbox.cli.grammar.generated.SLAOperationalStateParser;
import com.cisco.ngfw.onbox.models.slamonitor.SLAMonitorStatus;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperationalCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SLAMonitorOperationalListener extends SLAOperationalStateBaseListener {
    private static final String OPERATION_CODE_UNKNOWN = "unknown";
    private static final String OPERATION_CODE_OK = "ok";

    private List<SLAMonitorStatus> statuses = new ArrayList<SLAMonitorStatus>();
    private SLAMonitorStatus currentStatus = new SLAMonitorStatus();

    @Override
    public void enterRecord(SLAOperationalStateParser.RecordContext ctx) {
        currentStatus = new SLAMonitorStatus();
    }
    
    @Override
    public void exitRecord(SLAOperationalStateParser.RecordContext ctx) {
        // A record appears in the list even if it had no id or return code.
        statuses.add(currentStatus);
    }

    @Override
    public void enterSlaId(SLAOperationalStateParser.SlaIdContext ctx) {
        currentStatus.setSlaId(ctx.getText());
    }

    @Override
    public void enterLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx) {
        // Lowercasing makes matching case-insensitive, so "OK" maps to UP.
        String operationCode = ctx.getText().toLowerCase();
        setOperationCode(operationCode);
    }

    public List<SLAMonitorStatus> getStatuses() {
        // Callers cannot modify the list, but it still shows records added by any later walk.
        return Collections.unmodifiableList(statuses);
    }

    private void setOperationCode(String operationCode) {
        switch(operationCode) {
            case OPERATION_CODE_OK:
                currentStatus.setOperationalCode(SLAOperationalCode.UP);
                break;
            case OPERATION_CODE_UNKNOWN:
                currentStatus.setOperationalCode(SLAOperationalCode.UNKNOWN);
                break;
            // Any other code, for example "timeout", counts as DOWN.
            default:
                currentStatus.setOperationalCode(SLAOperationalCode.DOWN);
        }
    }
}
