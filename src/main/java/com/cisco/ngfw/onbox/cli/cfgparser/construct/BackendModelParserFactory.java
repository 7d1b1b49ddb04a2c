/*
 * Builds, once per factory, a tree of configuration command parsers under a fresh ParserRoot and
 * pairs each parser with the construct that turns its parsed blocks into backend models.
 * newParserRuntime resets the injected ConfigDataHolder, gives it the injected template and
 * repository, and wraps it with the parser-to-construct map in a new ParserRuntime. Constructs
 * reach the holder through that runtime, and postParsingProcess flushes the same holder
 * afterwards. The tree is built in the constructor, before Spring injects the fields, so
 * initParsers must not touch them.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.DHCPServerParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.HardwareBypassParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.HttpParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeBridgeGroupParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeIPAddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeManagementOnlyParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeNameIFParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModePTPClockInfoParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModePTPPortStateParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeShutdownParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeSwitchPortParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IPAddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IPv6AddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.InterfaceParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.PTPParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * BackendModelParserFactory class contains object creation and initialization code for
 * parsing running configuration into backend models.
 */
@Component
public class BackendModelParserFactory extends GenericParserFactory<ConfigDataHolder> {

    /**
     * Handed to the holder on every newParserRuntime call; the holder's addOtherEntry saves
     * entities through it.
     */
    @Autowired
    private NgfwTemplate neo4jTemplate;

    /**
     * Injected once, so every runtime this factory creates shares this one holder, and each
     * newParserRuntime call resets the data the previous runtime collected.
     */
    @Autowired
    ConfigDataHolder dataHolder;

    /**
     * Passed to the holder for its database lookups: the DHCP server container and entities
     * fetched by name.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The map is assigned before initParsers registers any parser and construct pairs, and this
     * same map object is later given to every ParserRuntime.
     */
    public BackendModelParserFactory() {
        super();
        parserToConstructMap = new HashMap<>();
        initParsers();
    }

    @Override
    public ParserRuntime<ConfigDataHolder> newParserRuntime() {
        // Reset first, then wire dependencies: initData replaces the interface collections and
        // counters, but it leaves ptp and the cached DHCP container in place.
        ParserRuntime<ConfigDataHolder> pr;
        dataHolder.initData();
        dataHolder.setNeo4jTemplate(neo4jTemplate);
        dataHolder.setConfigurationEntityRepository(configurationEntityRepository);
        // Every runtime receives the same map instance built in the constructor.
        pr = new ParserRuntime<ConfigDataHolder>(parserToConstructMap, dataHolder);
        return pr;
    }

    /**
     * Function creates all the parsers and assigns appropriate construct to cook
     * the data
     */
    private void initParsers() {
        // First clear the root
        parserRoot = new ParserRoot();
        // Each top-level parser below receives parserRoot, while each sub-mode parser receives its
        // top-level parser instead.
        parserRoot.clear();
        InterfaceParser interfaceParser = new InterfaceParser(parserRoot);
        IFSubModeNameIFParser interfaceSubNameIfParser = new IFSubModeNameIFParser(interfaceParser);
        IFSubModeShutdownParser interfaceSubShutdownParser = new IFSubModeShutdownParser(interfaceParser);
        IFSubModeSwitchPortParser interfaceSubSwitchPortParser = new IFSubModeSwitchPortParser(interfaceParser);
        // Declared as IPAddressParser but built as IFSubModeIPAddressParser under interfaceParser;
        // the IPv6 parser on the next line is used directly.
        IPAddressParser interfaceIPParser = new IFSubModeIPAddressParser(interfaceParser);
        IPv6AddressParser interfaceIPv6AddressParser = new IPv6AddressParser(interfaceParser);
        IFSubModeManagementOnlyParser interfaceSubManagementOnlyParser = new IFSubModeManagementOnlyParser(interfaceParser);
        IFSubModeBridgeGroupParser interfaceSubBridgeGroupParser = new IFSubModeBridgeGroupParser(interfaceParser);
        // One InterfaceConstruct serves all eight interface parsers registered below, so every
        // interface sub-mode line is built by the same object.
        InterfaceConstruct interfaceConstruct = new InterfaceConstruct();
        addParserConstruct(interfaceParser, interfaceConstruct);
        addParserConstruct(interfaceSubManagementOnlyParser, interfaceConstruct);
        addParserConstruct(interfaceSubShutdownParser, interfaceConstruct);
        addParserConstruct(interfaceSubNameIfParser, interfaceConstruct);
        addParserConstruct(interfaceIPParser, interfaceConstruct);
        addParserConstruct(interfaceSubBridgeGroupParser, interfaceConstruct);
        addParserConstruct(interfaceSubSwitchPortParser, interfaceConstruct);
        addParserConstruct(interfaceIPv6AddressParser, interfaceConstruct);

        // DHCP, HTTP and hardware bypass are single top-level parsers, each with its own construct
        // instance.
        DHCPServerParser dhcpServerParser = new DHCPServerParser(parserRoot);
        DHCPServerConstruct dhcpServerConstruct = new DHCPServerConstruct();
        addParserConstruct(dhcpServerParser, dhcpServerConstruct);

        HttpParser httpParser = new HttpParser(parserRoot);
        HttpConstruct httpConstruct = new HttpConstruct();
        addParserConstruct(httpParser, httpConstruct);

        HardwareBypassParser hardwareBypassParser = new HardwareBypassParser(parserRoot);
        HardwareBypassConstruct hardwareBypassConstruct = new HardwareBypassConstruct();
        addParserConstruct(hardwareBypassParser, hardwareBypassConstruct);

        // PTP follows the interface pattern: a top-level parser and two sub-mode parsers, all
        // three sharing one PTPConstruct.
        PTPParser precisionTimeProtocolParser = new PTPParser(parserRoot);
        IFSubModePTPPortStateParser ptpPortStateParser = new IFSubModePTPPortStateParser(precisionTimeProtocolParser);
        IFSubModePTPClockInfoParser clockInfoParser = new IFSubModePTPClockInfoParser(precisionTimeProtocolParser);
        PTPConstruct precisionTimeProtocolConstruct = new PTPConstruct();
        addParserConstruct(precisionTimeProtocolParser, precisionTimeProtocolConstruct);
        addParserConstruct(ptpPortStateParser, precisionTimeProtocolConstruct);
        addParserConstruct(clockInfoParser, precisionTimeProtocolConstruct);
    }

    /**
     * Flushes the holder taken from the runtime, which is the injected dataHolder that
     * newParserRuntime placed in it.
     */
    @Override
    protected void postParsingProcess(ParserRuntime<ConfigDataHolder> parserRuntime) {
        ConfigDataHolder configDataHolder = parserRuntime.getConfigDataHolder();
        configDataHolder.flushAllObjects();
    }
}
