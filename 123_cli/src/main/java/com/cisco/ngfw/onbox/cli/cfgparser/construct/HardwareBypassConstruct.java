/*
 * Turns a parsed hardware-bypass command into a HardwareBypass model and appends it to the
 * ConfigDataHolder owned by the block's parser runtime. construct acts only on
 * HardwareBypassParser trees. constructHardwareBypass reads four string values from the block: the
 * first two name the port pair, and the third and fourth switch bypass-immediately and
 * bypass-power-down.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.commands.HardwareBypassParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPair;

public class HardwareBypassConstruct implements ModelDataConstructIf<ConfigDataHolder> {

    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError {
        @SuppressWarnings("unchecked")
        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>)parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder =  runtime.getConfigDataHolder();

        // Any other parser tree type is ignored without error.
        if (parserTree instanceof HardwareBypassParser) {
            constructHardwareBypass(configDataHolder, parserBlock, (HardwareBypassParser)parserTree);
        }
    }

    public void constructHardwareBypass(ConfigDataHolder configDataHolder,
                                ParserBlock parserBlock,
                                HardwareBypassParser parserTree) throws ModelConstructError {
        HardwareBypass hardwareBypass = new HardwareBypass();

        // The two values are joined with one space, so "A" and "B" give the lookup key "A B";
        // getEnum returning null means no known pair matched.
        HardwareBypassPair bypassPair = HardwareBypassPair.getEnum(
                parserBlock.getStringValue(0) + " " +parserBlock.getStringValue(1));

        if (bypassPair != null) {
            hardwareBypass.setBypassPair(bypassPair);
        } else {
            // Thrown before addHardwareBypass, so an invalid pair leaves nothing in the holder.
            throw new ModelConstructError("Bypass Pair is not valid");
        }

        // Only "Enable" or "Disable" in any letter case set the flag; any other word leaves the
        // model's default value unchanged.
        if (parserBlock.getStringValue(2).equalsIgnoreCase("Enable")) {
            hardwareBypass.setBypassImmediately(true);
        }
        else if (parserBlock.getStringValue(2).equalsIgnoreCase("Disable")) {
            hardwareBypass.setBypassImmediately(false);
        }

        if (parserBlock.getStringValue(3).equalsIgnoreCase("Enable")) {
            hardwareBypass.setBypassPowerDown(true);
        }
        else if (parserBlock.getStringValue(3).equalsIgnoreCase("Disable")) {
            hardwareBypass.setBypassPowerDown(false);
        }
        configDataHolder.addHardwareBypass(hardwareBypass);
    }

}
