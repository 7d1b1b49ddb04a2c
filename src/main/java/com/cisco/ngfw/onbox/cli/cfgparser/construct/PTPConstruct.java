/*
 * Fills the holder's PTP model from PTP status output blocks. A PTPParser block stores a hardware
 * name in the hardwareName field. Later port-state blocks add a PhysicalInterface with that name
 * when the port is enabled, so the same instance must see the PTPParser block first. Clock-info
 * blocks set the clock mode or the domain number, depending on how the line starts.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModePTPClockInfoParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModePTPPortStateParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.PTPParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.ClockMode;
import com.cisco.ngfw.onbox.models.PTP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

/**
 * PTPConstruct builds a simplified runtime tree( vector of PTP) from the AST.
 */
public class PTPConstruct implements ModelDataConstructIf<ConfigDataHolder> {
    /**
     * Carries the hardware name between construct calls; it stays null until a PTPParser block has
     * been seen.
     */
    private String hardwareName;
    /**
     * Indexes into the block's values for the hardware name, clock type word and port-enable word.
     */
    private static int HARDWARE_LOCATION = 1;
    private static int CLOCK_LOCATION = 4;
    private static int PORT_ENABLE_LOCATION = 7;

    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelDataConstructIf.ModelConstructError {

        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>) parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder = runtime.getConfigDataHolder();
        PTP ptp = configDataHolder.getPtp();

        if (parserTree instanceof PTPParser) {
            hardwareName = parserBlock.getStringValue(HARDWARE_LOCATION);
        }

        if (parserTree instanceof IFSubModePTPPortStateParser) {
            constructInterface(ptp, parserBlock);
        }

        if (parserTree instanceof IFSubModePTPClockInfoParser) {
           constructClock(ptp, parserBlock);
        }

    }

    /**
     * Adds an interface only for a "Port state" line whose word at index 7 equals Enable, ignoring
     * case; each such line appends another entry, with no duplicate check.
     */
    private void constructInterface(PTP ptp, ParserBlock parserBlock){
        if(parserBlock.getCLI().trim().startsWith("Port state")) {
            if (parserBlock.getStringValue(PORT_ENABLE_LOCATION).equalsIgnoreCase("Enable")){
                PhysicalInterface physicalInterface = new PhysicalInterface();
                physicalInterface.setHardwareName(hardwareName);
                ptp.getInterfaces().add(physicalInterface);
            }
        }
    }

    /**
     * Any device type starting with "End" yields ENDTOENDTRANSPARENT and every other value yields
     * FORWARD; a "Clock Domain" line takes its domain number from int 1.
     */
    private void constructClock(PTP ptp, ParserBlock parserBlock) {
        if(parserBlock.getCLI().trim().startsWith("PTP Device Type")){
            ClockMode clockMode = (parserBlock.getStringValue(CLOCK_LOCATION).startsWith("End")) ? ClockMode.ENDTOENDTRANSPARENT :ClockMode.FORWARD;
            ptp.setClockMode(clockMode);
        } else if (parserBlock.getCLI().trim().startsWith("Clock Domain")){
            ptp.setDomainNumber(parserBlock.getIntValue(1));
        }
    }
}
