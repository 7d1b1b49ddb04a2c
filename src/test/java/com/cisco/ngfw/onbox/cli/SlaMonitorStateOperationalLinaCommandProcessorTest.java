/*
 * Checks that the SLA monitor processor sends the given command, unchanged and once, to the
 * engine. It then turns each entry block of the reply into a status whose id is the entry number
 * and whose code is UP or DOWN. A stub LinaCommunicatorUtils records commands and returns fixed
 * output. The stub is set into an AntlrOperationalLinaCommandProcessor, which is in turn set into
 * the processor under test, both by reflection.
 */
package com.cisco.ngfw.onbox.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.slamonitor.SLAMonitorStatus;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperationalCode;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;
import com.cisco.ngfw.onbox.utils.cli.AntlrOperationalLinaCommandProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SlaMonitorStateOperationalLinaCommandProcessorTest {

    /**
     * Two entry blocks separated by a blank line. Entry 123 reports return code OK and an RTT of
     * 1, and is expected UP. Entry 7 reports a timeout with return code Timeout and no RTT, and is
     * expected DOWN. The final empty string ends the output with a newline.
     */
    private static final String OUTPUT = String.join("\n",
            "Entry number: 123",
            "Modification time: 13:59:37.824 UTC Thu Oct 12 2023",
            "Number of Octets Used by this Entry: 1480",
            "Number of operations attempted: 4",
            "Number of operations skipped: 0",
            "Current seconds left in Life: Forever",
            "Operational state of entry: Active",
            "Last time this entry was reset: Never",
            "Connection loss occurred: FALSE",
            "Timeout occurred: FALSE",
            "Over thresholds occurred: FALSE",
            "Latest RTT (milliseconds): 1",
            "Latest operation start time: 14:01:07.825 UTC Thu Oct 12 2023",
            "Latest operation return code: OK",
            "RTT Values:",
            "RTTAvg: 1\tRTTMin: 1\tRTTMax: 1",
            "NumOfRTT: 1\tRTTSum: 1\tRTTSum2: 1",
            "",
            "Entry number: 7",
            "Modification time: 13:59:37.824 UTC Thu Oct 12 2023",
            "Number of Octets Used by this Entry: 1480",
            "Number of operations attempted: 4",
            "Number of operations skipped: 0",
            "Current seconds left in Life: Forever",
            "Operational state of entry: Active",
            "Last time this entry was reset: Never",
            "Connection loss occurred: FALSE",
            "Timeout occurred: TRUE",
            "Over thresholds occurred: FALSE",
            "Latest RTT (milliseconds): NoConnection/Busy/Timeout",
            "Latest operation start time: 14:01:07.825 UTC Thu Oct 12 2023",
            "Latest operation return code: Timeout",
            "");

    @Test
    void statusPerEntryFromOperationalState() throws Exception {
        List<String> commands = new ArrayList<>();
        // Overriding runLinaCommand means no engine is contacted; each command is recorded for the
        // single-call assertion below.
        LinaCommunicatorUtils engine = new LinaCommunicatorUtils() {
            @Override
            public String runLinaCommand(String cmd, long timeout) {
                commands.add(cmd);
                return OUTPUT;
            }
        };
        AntlrOperationalLinaCommandProcessor antlrProcessor = new AntlrOperationalLinaCommandProcessor();
        set(antlrProcessor, "linaCommunicatorUtils", engine);
        SlaMonitorStateOperationalLinaCommandProcessor processor = new SlaMonitorStateOperationalLinaCommandProcessor();
        set(processor, "processor", antlrProcessor);

        // Copying into an ArrayList allows access by index whatever collection type is returned;
        // the assertions expect statuses in output order.
        List<SLAMonitorStatus> statuses = new ArrayList<>(
                processor.processLinaCommandAndGetStatuses("show sla monitor operational-state "));

        // The trailing space of the command is expected to reach the engine as given.
        assertEquals(List.of("show sla monitor operational-state "), commands);
        assertEquals(2, statuses.size());
        assertEquals("123", statuses.get(0).getSlaId());
        assertEquals(SLAOperationalCode.UP, statuses.get(0).getOperationalCode());
        assertEquals("7", statuses.get(1).getSlaId());
        assertEquals(SLAOperationalCode.DOWN, statuses.get(1).getOperationalCode());
    }

    /**
     * Looks the field up only on the target's runtime class, so a field declared in a superclass
     * is not found here.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
