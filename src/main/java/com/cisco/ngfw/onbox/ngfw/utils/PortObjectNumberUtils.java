/*
 * Turns TCP and UDP port strings into a sorted list of merged numeric ranges, where each string is
 * a single number such as "80" or a dash range such as "1000-2000". The two typed entry points
 * gather the distinct port strings and hand them to toPortRangesFromValues. That method expands
 * every string into individual port numbers in one shared set, then merges consecutive numbers
 * back into PortNumberRange objects.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PortObjectNumberUtils {
    // utility methods to normalize the port values and to numeric ranges.

 

    public static List<PortNumberRange> getTcpPortRanges(Collection<TCPPortObject> tcpPortObjects) {
        // Collecting into a set means each repeated string is parsed only once, and a null
        // collection yields an empty list.
        Collection<String> values = new HashSet<String>(tcpPortObjects == null ? 0 : tcpPortObjects.size());
        if (tcpPortObjects != null) {
            for (TCPPortObject obj : tcpPortObjects) {
                values.add(obj.getPort());
            }
        }
        return toPortRangesFromValues(values);
    }

 

    public static List<PortNumberRange> getUdpPortRanges(Collection<UDPPortObject> udpPortObjects) {
        Collection<String> values = new HashSet<String>(udpPortObjects == null ? 0 : udpPortObjects.size());
        if (udpPortObjects != null) {
            for (UDPPortObject obj : udpPortObjects) {
                values.add(obj.getPort());
            }
        }
        return toPortRangesFromValues(values);
    }

 

    /**
     * Overlapping and adjacent inputs merge: "80-82" and "83" together become the single range
     * 80-83.
     */
    public static List<PortNumberRange> toPortRangesFromValues(Collection<String> portValues) {
        Set<Integer> portNumbers = new HashSet<Integer>();
        if (portValues != null) {
            for (String val : portValues) {
                addPortNumbers(val, portNumbers);
            }
        }
        return sortAndGetRanges(portNumbers);
    }

 

    private static void addPortNumbers(String portValue, Set<Integer> portNumbers) {
        // Splitting on "-" gives one token for a single port and two for a range, and any other
        // count, such as "1-2-3", is rejected. A token that is not a number makes parseInt throw
        // NumberFormatException.
        String[] toks = portValue.split("-");
        int startNum = -1;
        int endNum = -1;
        if (toks.length == 2) {
            startNum = Integer.parseInt(toks[0].trim());
            endNum = Integer.parseInt(toks[1].trim());
        } else if (toks.length == 1) {
            startNum = Integer.parseInt(portValue.trim());
            endNum = startNum;
        } else {
            // invalid.
            throw new IllegalArgumentException("Invalid port value: " + portValue);
        }

 

        // Ports are added one at a time, so "1-65535" puts 65535 Integers in the set, and a start
        // above the end adds nothing.
        for (int num = startNum; num <= endNum; num++) {
            portNumbers.add(new Integer(num));
        }
    }

 

    /**
     * Sorts the distinct numbers and walks them once, extending the current range while each
     * number is one more than the previous and closing the range otherwise. For {80, 81, 82, 443},
     * 81 and 82 extend 80, 443 breaks the run and closes 80-82, and reaching the end closes
     * 443-443, giving two ranges.
     */
    private static List<PortNumberRange> sortAndGetRanges(Set<Integer> portNumbers) {
        if (portNumbers == null || portNumbers.isEmpty())
            return new ArrayList<PortNumberRange>(0);

 

        List<Integer> numList = new ArrayList<Integer>(portNumbers);
        Collections.sort(numList);

 

        List<PortNumberRange> ranges = new ArrayList<PortNumberRange>();
        int currentStart = numList.get(0);
        int currentPrevious = currentStart;
        int idx = 1;
        while (idx <= numList.size()) {
            // The loop runs one step past the last index, so the final open range is emitted here.
            if (idx == numList.size()) {
                ranges.add(new PortNumberRange(currentStart, currentPrevious));
                break;
            }
            int nextNum = numList.get(idx);
            if (nextNum == currentPrevious + 1) {
                idx++;
                currentPrevious = nextNum;
            } else {
                // can't merge this one, make a port-range out of previous port
                // numbers we looked at.
                ranges.add(new PortNumberRange(currentStart, currentPrevious));
                currentStart = nextNum;
                currentPrevious = nextNum;
                idx++;
            }
        }

 

        return ranges;
    }

 

    public static class PortNumberRange {
        private int startPort = -1;
        private int endPort = -1;

 

        /**
         * An end below the start is clamped to the start, so every range covers at least one port.
         */
        public PortNumberRange(int startPort, int endPort) {
            this.startPort = startPort;
            this.endPort = endPort;
            if (this.endPort < this.startPort)
                this.endPort = this.startPort;
        }

 

        public int getStartPort() {
            return startPort;
        }

 

        public int getEndPort() {
            return endPort;
        }
    }
}
