/*
 * Checks that initData drops hardware bypass pairs collected before it.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.HardwareBypass;

import org.junit.jupiter.api.Test;

/**
 * The holder collects what one parse of the running configuration found; initData starts a new parse.
 */
class ConfigDataHolderTest {

    @Test
    void newParseStartsWithoutEarlierHardwareBypassPairs() {
        ConfigDataHolder holder = new ConfigDataHolder();
        // initData comes first, as at the start of a parse, before the pair is added.
        holder.initData();
        holder.addHardwareBypass(new HardwareBypass());

        holder.initData();

        // The array must be empty after the second initData.
        assertEquals(0, holder.getAllHardwareBypass().length);
    }
}
