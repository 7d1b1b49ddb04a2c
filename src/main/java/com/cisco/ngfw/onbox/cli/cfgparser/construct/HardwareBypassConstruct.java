/*
 * Builds one HardwareBypass from a parsed hardware bypass command and appends it to the holder's
 * list; blocks from any parser other than HardwareBypassParser are ignored. String values 0 and 1
 * name the port pair, value 2 sets immediate bypass, and values 3 and 4 together choose the
 * power-down mode.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.commands.HardwareBypassParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPair;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;

import org.apache.commons.lang.StringUtils;

/**
 * Model data construction class for Hardware Bypass.
 */
public class HardwareBypassConstruct implements ModelDataConstructIf<ConfigDataHolder> {

    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError {
        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>) parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder = runtime.getConfigDataHolder();
        if (parserTree instanceof HardwareBypassParser) {
            constructHardwareBypass(configDataHolder, parserBlock, (HardwareBypassParser) parserTree);
        }
    }

    public void constructHardwareBypass(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                        HardwareBypassParser parserTree) throws ModelConstructError {
        HardwareBypass hardwareBypass = new HardwareBypass();
        // Values 0 and 1 are joined with a single space before the enum lookup; an unknown pair
        // throws ModelConstructError and nothing is added.
        HardwareBypassPair bypassPair = HardwareBypassPair.getEnum(parserBlock.getStringValue(0) +
                " " + parserBlock.getStringValue(1));
        if (bypassPair != null) {
            hardwareBypass.setBypassPair(bypassPair);
        } else {
            throw new ModelConstructError("Bypass Pair is not valid");
        }
        // Case-insensitive match; any value other than Enable or Disable leaves bypassImmediately
        // at its HardwareBypass default.
        if (StringUtils.equalsIgnoreCase(parserBlock.getStringValue(2), "Enable")) {
            hardwareBypass.setBypassImmediately(true);
        } else if (StringUtils.equalsIgnoreCase(parserBlock.getStringValue(2), "Disable")) {
            hardwareBypass.setBypassImmediately(false);
        }

        // Power-down depends on value 3 alone here: Enable gives BYPASS_POWERDOWN, and anything
        // else, including an absent value, gives DISABLE_BYPASS_POWERDOWN.
        if (StringUtils.equalsIgnoreCase(parserBlock.getStringValue(3), "Enable")) {
            hardwareBypass.setBypassPowerDown(HardwareBypassPowerDown.BYPASS_POWERDOWN);
        } else {
            hardwareBypass.setBypassPowerDown(HardwareBypassPowerDown.DISABLE_BYPASS_POWERDOWN);
        }

        // Persist overrides the result only when both values are Enable: 3=Enable with 4=Enable
        // gives BYPASS_POWERDOWN_PERSIST, while 3=Disable with 4=Enable stays
        // DISABLE_BYPASS_POWERDOWN.
        if (StringUtils.equalsIgnoreCase(parserBlock.getStringValue(4), "Enable") &&
                StringUtils.equalsIgnoreCase(parserBlock.getStringValue(3), "Enable")) {
            hardwareBypass.setBypassPowerDown(HardwareBypassPowerDown.BYPASS_POWERDOWN_PERSIST);
        }
        // Reached only after the pair check passes, so the list never holds an entry without a
        // bypass pair.
        configDataHolder.addHardwareBypass(hardwareBypass);
    }
}
