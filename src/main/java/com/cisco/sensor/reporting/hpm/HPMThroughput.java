/*
 * Measures per-interface output throughput by running the "show traffic" device command and
 * parsing its text. runShowTrafficCommand sends the command through the config dispatcher and
 * splits every response into lines. parseShowTrafficLinaCommand tracks the most recent interface
 * header and adds up the bytes per second of each matching five-minute output line under that
 * interface. It stops at the "Aggregated Traffic" section. HPMEventTask reads the resulting map on
 * each tick.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HPMThroughput {
    private static final List<String> COMMANDS = Arrays.asList("show traffic");
    private static Logger logger = LoggerFactory.getLogger(HPMThroughput.class);
    /**
     * The default command timeout is 10000, passed to runLinaCommand unless the
     * LINA_COMMAND_TIMEOUT system property is set.
     */
    private final Long DEFAULT_LINA_TIME_OUT = 10000l;
    protected static final String INT_NAME = "Interface_Name";
    protected static final String THROUGHPUT = "Device_Throughput";
    /**
     * Used with matches(), so the whole line must fit. For example, "  5 minute output rate 12
     * pkts/sec,  3400 bytes/sec" matches, and group 2 is 3400.
     */
    protected static final Pattern THROUGHPUT_PATTERN = Pattern.compile("[ \t]*5 minute \\b(output)\\b rate [0-9]+ pkts/sec,[ \t]*([0-9]+) bytes/sec");
    /**
     * Used with find(). Group 1 is everything up to a word character followed by a colon, so
     * "inside:" yields "inside".
     */
    protected static final Pattern INTERFACE_NAME_PATTERN = Pattern.compile("(.*\\w)\\:");


    @Autowired
    private ConfigDispatcherCommunicator cdc;

    protected Map<String, Long> getThroughPutEventFieldMap() {
        List<String> scannedList = runShowTrafficCommand();

        Map<String, Long> throughputMap = parseShowTrafficLinaCommand(scannedList);


        return throughputMap;

    }

    protected List<String> runShowTrafficCommand(){

        Long linaCommandTimeOut = DEFAULT_LINA_TIME_OUT;
        List<LinaCommandResponse> lcr = null;
        try {
            // The property is parsed before the command is sent. A value that does not parse skips
            // the command entirely, leaving lcr null and the result empty.
            if(System.getProperty("LINA_COMMAND_TIMEOUT") != null) {
                linaCommandTimeOut = Long.parseLong(System.getProperty("LINA_COMMAND_TIMEOUT"));
            }
            lcr = cdc.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP, COMMANDS, linaCommandTimeOut);
        } catch (TimeoutException te) {
            logger.error(getClass().getName(), "show traffic command timed out");
            // A timeout yields no lines, so the parsed map is empty and no throughput messages are
            // sent that tick.
            return Collections.emptyList();
        }catch(NumberFormatException ne) {
            logger.warn(getClass().getName(),
                    "LINA_COMMAND_TIMEOUT property is not a valid long type");
        }

        List<String> scannedList = new ArrayList<>();
        if(lcr!=null) {
            for(LinaCommandResponse response: lcr){
                // Each response is split into lines, and the lines of all responses are appended
                // in order into one list.
                try (Scanner scanner = new Scanner(response.getResponse())){
                    while (scanner.hasNext()){
                        final String line = scanner.nextLine();
                        scannedList.add(line);
                    }
                }
            }
        }
        return scannedList;
    }



    protected EvField createEventField(String fieldName, Object value) {
        final EvFieldDef fieldDef = EvFieldCatalog.getEvFieldDefinitionByName(fieldName);
        return fieldDef.getInstance(value);
    }

    protected Map<String, Long> parseShowTrafficLinaCommand(List<String> scannedList){
        Map<String, Long> throughputMap = new HashMap<>();
        // Starts as "", so rate lines seen before any interface header are counted under the empty
        // key.
        String interfaceName = "";
        Matcher matcher = THROUGHPUT_PATTERN.matcher("");
        for(int i = 0; i<scannedList.size();i++) {
            String line = scannedList.get(i);
            Matcher intfMatcher = INTERFACE_NAME_PATTERN.matcher(line);
            // The header test runs first, so a line that looks like a header is never read as a
            // rate line or checked for the stop marker.
            if(intfMatcher.find()) {
                interfaceName = intfMatcher.group(1);
            }
            else {
                matcher.reset(line);
                if(matcher.matches()){
                    // Repeated rate lines for one interface are added together. For example, 3400
                    // and 600 under "inside" give 4000.
                    if(throughputMap.containsKey(interfaceName)){
                        throughputMap.put(interfaceName, throughputMap.get(interfaceName) + Long.parseLong(matcher.group(2)));
                    }
                    else
                        throughputMap.put(interfaceName, Long.parseLong(matcher.group(2)));
                }
                // Parsing stops at the aggregated section, so its totals are not added to any
                // interface.
                if(line.contains("Aggregated Traffic"))
                    break;
            }
        }
        return throughputMap;
    }
}
