/*
 * Builds, once at construction, a tree of CLI parsers and maps each parser to the construct that
 * turns its matched lines into model objects. The interface parser and its five sub-command
 * parsers all share one InterfaceConstruct. The DHCP server, HTTP and hardware bypass parsers each
 * get a construct of their own. Spring injects the fields only after the constructor has run, so
 * initParsers uses nothing but objects it creates itself, and the injected beans are read only in
 * newParserRuntime. Each run reinitialises the one injected ConfigDataHolder, wires it to the
 * graph template and repository, and asks it to flush once every line is parsed.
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
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeShutdownParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IPAddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.InterfaceParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Constructing a parser factory. this model construct object
 * will be passed to the parser to populate the object models.
 */
@Component
public class BackendModelParserFactory extends GenericParserFactory<ConfigDataHolder> {
  
  @Autowired
  private NgfwTemplate neo4jTemplate;
	
  @Autowired
  ConfigDataHolder dataHolder;
  
  @Autowired
  private ConfigurationEntityRepository configurationEntityRepository;
  
  public BackendModelParserFactory() {
	// The base class leaves this map null, and addParserConstruct puts entries into it, so it must
	// exist before initParsers runs.
	parserToConstructMap = new HashMap<>();
    initParsers();
  }
  
  @Override
  public ParserRuntime<ConfigDataHolder> newParserRuntime() {
    // The same injected holder serves every runtime, so initData replaces its collections and
    // zeroes its counters, and one parse run starts without the previous run's interfaces.
    dataHolder.initData();
    // The template and repository must be set before parsing starts: addOtherEntry saves through
    // the template, and getDhcpServerContainer and getObjectByNameFromDB query the repository.
    dataHolder.setNeo4jTemplate(neo4jTemplate);
    dataHolder.setConfigurationEntityRepository(configurationEntityRepository);
    ParserRuntime<ConfigDataHolder> pr = new ParserRuntime<ConfigDataHolder>(parserToConstructMap, dataHolder);
    return pr;
  }
 
  
  private void initParsers() {
    parserRoot = new ParserRoot();
    parserRoot.clear();
    
    // Interface Sub Mode parser
    InterfaceParser interfaceParser = new InterfaceParser(parserRoot);
    IFSubModeNameIFParser interfaceSubNameIfParser = new IFSubModeNameIFParser(interfaceParser);
    IFSubModeShutdownParser interfaceSubShutdownParser = new IFSubModeShutdownParser(interfaceParser);
    IPAddressParser interfaceIPParser = new IFSubModeIPAddressParser(interfaceParser);
    IFSubModeManagementOnlyParser interfaceSubManagementOnlyParser = new IFSubModeManagementOnlyParser(interfaceParser);
    IFSubModeBridgeGroupParser interfaceSubBridgeGroupParser = new IFSubModeBridgeGroupParser(interfaceParser);


    // Initial parser construct mapping
    InterfaceConstruct interfaceConstruct = new InterfaceConstruct();
    // The map is keyed by parser instance; registering the same parser twice keeps only the later
    // construct.
    addParserConstruct(interfaceParser, interfaceConstruct);
    addParserConstruct(interfaceSubManagementOnlyParser, interfaceConstruct);
    addParserConstruct(interfaceSubShutdownParser, interfaceConstruct);
    addParserConstruct(interfaceSubNameIfParser, interfaceConstruct);
    addParserConstruct(interfaceIPParser, interfaceConstruct);
    addParserConstruct(interfaceSubBridgeGroupParser, interfaceConstruct);
	 
	DHCPServerParser dhcpServerParser = new DHCPServerParser(parserRoot);
	DHCPServerConstruct dhcpServerConstruct = new DHCPServerConstruct();
	addParserConstruct( dhcpServerParser , dhcpServerConstruct);
	
	HttpParser httpParser = new HttpParser(parserRoot);
	HttpConstruct httpConstruct = new HttpConstruct();
	addParserConstruct(httpParser, httpConstruct);

  HardwareBypassParser hardwareBypass = new HardwareBypassParser(parserRoot);
  HardwareBypassConstruct hardwareBypassConstruct = new HardwareBypassConstruct();
  addParserConstruct(hardwareBypass, hardwareBypassConstruct);

  }
  

  /**
   * Called by parseCliLines after the last line has gone through the tree and before the holder is
   * returned.
   */
  @Override
  protected void postParsingProcess(ParserRuntime<ConfigDataHolder> parserRuntime) {
      // flush remaining objects after all lines are parsed
      parserRuntime.getConfigDataHolder().flushAllObjects();
  }
}
