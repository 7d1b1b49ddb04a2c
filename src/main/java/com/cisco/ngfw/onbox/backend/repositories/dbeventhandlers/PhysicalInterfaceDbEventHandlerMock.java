/*
 * Supplies a fixed, multi-interface status report in place of live device output, so the
 * physical-interface handler it extends can be run without a device. The single method returns
 * that report as an array of lines, and because it overrides the parent's getLinaOutput, whatever
 * the parent does with those lines runs against this text. No state is kept between calls.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

/**
 * Declares no fields or constructors of its own, so the only difference from the parent is where
 * the raw output comes from.
 */
public class PhysicalInterfaceDbEventHandlerMock extends PhysicalInterfaceDbEventHandler {

    /**
     * The override annotation makes compilation fail if the parent's getLinaOutput signature
     * changes, which keeps this canned source in step with the real one.
     */
    @Override
    public String[] getLinaOutput() {
        // The report holds 12 blocks, each opening with a line of the form Interface <name>
        // "<nameif>", is <up|down>, line protocol is <up|down>. There are nine GigabitEthernet1/0
        // to 1/8 blocks of 28 lines each, then Management0/0 (27 lines, with no 5 minute drop rate
        // line and IP address unassigned), then BVI1 (12 lines, MAC address N/A, no hardware or
        // counter section), then GigabitEthernet0/1 (28 lines), then subinterface
        // GigabitEthernet0/1.1 (9 lines, with a VLAN identifier line, down while its protocol is
        // up).
        String resultString = "Interface GigabitEthernet1/0 \"outside\", is up, line protocol is up\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "    Auto-Duplex(Full-duplex), Auto-Speed(1000 Mbps)\n" +
                "    Input flow control is unsupported, output flow control is off\n" +
                "    MAC address 881d.fc39.8e38, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "    5059 packets input, 562618 bytes, 0 no buffer\n" +
                "    Received 4995 broadcasts, 0 runts, 0 giants\n" +
                "    0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "    0 pause input, 0 resume input\n" +
                "    0 L2 decode drops\n" +
                "    130 packets output, 64018 bytes, 0 underruns\n" +
                "    0 pause output, 0 resume output\n" +
                "    0 output errors, 0 collisions, 16 interface resets\n" +
                "    0 late collisions, 0 deferred\n" +
                "    0 input reset drops, 0 output reset drops\n" +
                "    input queue (blocks free curr/low): hardware (491/491)\n" +
                "    output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"outside\":\n" +
                "    20 packets input, 1317 bytes\n" +
                "    0 packets output, 0 bytes\n" +
                "    2 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/1 \"inside0_1\", is up, line protocol is up\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex(Full-duplex), Auto-Speed(1000 Mbps)\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e38, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        69371 packets input, 6093585 bytes, 0 no buffer\n" +
                "        Received 17336 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        651 packets output, 86342 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 16 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (502/461)\n" +
                "        output queue (blocks free curr/low): hardware (511/509)\n" +
                "  Traffic Statistics for \"inside0_1\":\n" +
                "        554 packets input, 48712 bytes\n" +
                "        27 packets output, 3775 bytes\n" +
                "        1783 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  67 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  8 bytes/sec\n" +
                "      1 minute drop rate, 2 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  71 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  9 bytes/sec\n" +
                "      5 minute drop rate, 2 pkts/sec\n" +
                "Interface GigabitEthernet1/2 \"inside0_2\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3c, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_2\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/3 \"inside0_3\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e39, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_3\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/4 \"inside0_4\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3d, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_4\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/5 \"inside0_5\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3a, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_5\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/6 \"inside0_6\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3a, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_6\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/7 \"inside0_7\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3a, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_7\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface GigabitEthernet1/8 \"inside0_8\", is down, line protocol is down\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex, Auto-Speed\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e3a, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        0 packets input, 0 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 9 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (511/511)\n" +
                "        output queue (blocks free curr/low): hardware (511/511)\n" +
                "  Traffic Statistics for \"inside0_8\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        26 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      5 minute drop rate, 0 pkts/sec\n" +
                "Interface Management0/0 \"diagnostic\", is up, line protocol is up\n" +
                "  Hardware is en_vtun rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex(Full-duplex), Auto-Speed(1000 Mbps)\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e37, MTU 1500\n" +
                "IP address unassigned\n" +
                "        48043 packets input, 3057349 bytes, 0 no buffer\n" +
                "        Received 0 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        1 L2 decode drops\n" +
                "        0 packets output, 0 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 0 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (0/0)\n" +
                "        output queue (blocks free curr/low): hardware (0/0)\n" +
                "  Traffic Statistics for \"diagnostic\":\n" +
                "        548 packets input, 26567 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        18 packets dropped\n" +
                "      1 minute input rate 2 pkts/sec,  104 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  12 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "Interface BVI1 \"outsidebgi\", is up, line protocol is up\n" +
                "        MAC address N/A, MTU 1500\n" +
                "IP address 192.168.45.46, subnet mask 255.255.255.0\n" +
                "  Traffic Statistics for  \"outsidebgi\":\n" +
                "        548 packets input, 26567 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        18 packets dropped\n" +
                "      1 minute input rate 2 pkts/sec,  104 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "      1 minute drop rate, 0 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  12 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  0 bytes/sec\n" +
                "Interface GigabitEthernet0/1 \"inside1\", is up, line protocol is up\n" +
                "  Hardware is i82574L rev00, BW 1000 Mbps, DLY 10 usec\n" +
                "        Auto-Duplex(Full-duplex), Auto-Speed(1000 Mbps)\n" +
                "        Input flow control is unsupported, output flow control is off\n" +
                "        MAC address 881d.fc39.8e38, MTU 1500\n" +
                "IP address 192.168.1.1, subnet mask 255.255.255.0\n" +
                "        69371 packets input, 6093585 bytes, 0 no buffer\n" +
                "        Received 17336 broadcasts, 0 runts, 0 giants\n" +
                "        0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored, 0 abort\n" +
                "        0 pause input, 0 resume input\n" +
                "        0 L2 decode drops\n" +
                "        651 packets output, 86342 bytes, 0 underruns\n" +
                "        0 pause output, 0 resume output\n" +
                "        0 output errors, 0 collisions, 16 interface resets\n" +
                "        0 late collisions, 0 deferred\n" +
                "        0 input reset drops, 0 output reset drops\n" +
                "        input queue (blocks free curr/low): hardware (502/461)\n" +
                "        output queue (blocks free curr/low): hardware (511/509)\n" +
                "  Traffic Statistics for \"inside0_1\":\n" +
                "        554 packets input, 48712 bytes\n" +
                "        27 packets output, 3775 bytes\n" +
                "        1783 packets dropped\n" +
                "      1 minute input rate 0 pkts/sec,  67 bytes/sec\n" +
                "      1 minute output rate 0 pkts/sec,  8 bytes/sec\n" +
                "      1 minute drop rate, 2 pkts/sec\n" +
                "      5 minute input rate 0 pkts/sec,  71 bytes/sec\n" +
                "      5 minute output rate 0 pkts/sec,  9 bytes/sec\n" +
                "      5 minute drop rate, 2 pkts/sec\n" +
                "Interface GigabitEthernet0/1.1 \"subinterface\", is down, line protocol is up\n" +
                "Hardware is i82545EM rev01, BW 1000 Mbps, DLY 10 usec\n" +
                "        VLAN identifier 1\n" +
                "        MAC address 0050.568d.4128, MTU 1500\n" +
                "        IP address unassigned\n" +
                "Traffic Statistics for \"subinterface\":\n" +
                "        0 packets input, 0 bytes\n" +
                "        0 packets output, 0 bytes\n" +
                "        0 packets dropped";
        // The separator is a single newline and the text has no trailing newline, so no empty
        // element appears and the last element is the subinterface's "0 packets dropped" line.
        // Leading spaces stay on each element. The count works out to 9×28 + 27 + 12 + 28 + 9 =
        // 328 elements.
        String[] result = resultString.split("\n");
        // A new array is produced on every call, so a caller may change its elements without
        // affecting later calls. Element 0 is the GigabitEthernet1/0 header line.
        return result;
    }
}
