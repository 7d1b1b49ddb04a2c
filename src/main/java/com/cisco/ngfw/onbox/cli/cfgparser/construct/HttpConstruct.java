/*
 * Records, per interface name, the network an http command allows, as "address/mask" text in the
 * ConfigDataHolder of the block's parser runtime.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConstruct implements ModelDataConstructIf<ConfigDataHolder> {
    private static final Logger logger = LoggerFactory.getLogger(HttpConstruct.class);

    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError {
        // A value of 1 at int index 1 skips the block entirely, before any lookup.
        if (parserBlock.getIntValue(1) == 1) return;

        @SuppressWarnings("unchecked")
        ParserRuntime<ConfigDataHolder> parserRuntime = (ParserRuntime<ConfigDataHolder>) parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder =  parserRuntime.getConfigDataHolder();
        String interfaceName = parserBlock.getStringValue(0);
        String ip = parserBlock.getIPAddress(0).toString();
        String ipmask = parserBlock.getIPAddress(1).toString();

        if ("0.0.0.0".equals(ip) && "0.0.0.0".equals(ipmask)) {
            configDataHolder.addHttpInterfaceNameWithIpAndNetmask(interfaceName, "0.0.0.0/0");
        } else if ("::".equals(ip) && "0".equals(ipmask)) {
            configDataHolder.addHttpInterfaceNameWithIpAndNetmask(interfaceName, "::/0");
        } else {
            String ipWithNetmask = String.format("%s/%s", ip, ipmask);
            configDataHolder.addHttpInterfaceNameWithIpAndNetmask(interfaceName, ipWithNetmask);
        }
    }
}
