/*
 * Builds DataInterfaceManagementAccess records from the device's "show run http" output.
 * bootstrapEntities fetches that CLI through the config dispatcher and passes the lines to
 * parseCliLines. parseCliLines parses them into a map of interface name to address strings,
 * resolves each interface (or the bridge group holding it) and each address to stored objects, and
 * creates one HTTPS record per resolved interface in a single call. Only the any-IPv4 and any-IPv6
 * network objects can be matched, and any other address aborts the whole import. Dispatcher and
 * parse failures are logged and swallowed, so the bootstrap continues with no records.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DataInterfaceManagementAccessBootstrap extends EntityBootstrap {
    @Autowired
    ConfigurationEntityService service;

    /**
     * Parsed address strings must equal one of these two keys exactly to resolve to a network
     * object.
     */
    public static final String ANY_IPV4_VALUE = "0.0.0.0/0";
    public static final String ANY_IPV6_VALUE = "::/0";

    @Autowired
    ConfigDispatcherCommunicator configDispatcherCommunicator;

    private final List<String> COMMANDS = Arrays.asList("show run http");

    /**
     * 10 * 1000 ms, a 10-second limit for the dispatcher call.
     */
    private final Long TIME_OUT = 10 * 1000L;

    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(DataInterfaceManagementAccessBootstrap.class);

    @Autowired
    BackendModelParserFactory parserFactory;


    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Delta bootstraps keep the stored access records and skip the dispatcher call.
        if (deltaBootstrap) {
            logger.info("Skipping import http settings from Lina as deltaBootstrap is true");
            return;
        }

        try {
            List<LinaCommandResponse> list = configDispatcherCommunicator.runLinaCommand(
                ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, COMMANDS, TIME_OUT);

            logger.info("Reading CLI from dispatcher response...");
            List<String> scannedList = new ArrayList<>();
            for (LinaCommandResponse response : list) {
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    // hasNext checks for a token, so trailing whitespace-only lines end the loop
                    // and are not collected.
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        logger.info(line);
                        scannedList.add(line);
                    }
                }
            }

            String[] cliLines = scannedList.toArray(new String[scannedList.size()]);

            this.parseCliLines(cliLines);

        } catch (TimeoutException e) {
            logger.error("Timeout encountered", e);
        } catch (ParseConfigException e) {
            logger.error("Parsing error encountered", e);
        } catch (ModelDataConstructIf.ModelConstructError e) {
            logger.error("Model construct error encountered", e);
        }
    }

    /**
     * Public, so the mock subclass can call it directly with fixed CLI lines and skip the
     * dispatcher.
     */
    @Transactional
    public void parseCliLines(String[] cliLines) throws ParseConfigException, ModelDataConstructIf.ModelConstructError,
            NGFWApplicationException {
        StringArrayReader cliReader = new StringArrayReader(cliLines);
        ConfigDataHolder configDataHolder;

        configDataHolder = parserFactory.parseCliLines(cliReader);

        logger.info("Http parsing is done and saving to DB next...");

        Map<String, List<String>> interfaceToIpNetmaskMap = configDataHolder.getHttpInterfaceNameToIpNetmaskMap();

        // Bridge groups are loaded first so that a member interface named in the CLI can be
        // redirected to its group.
        Collection<BridgeGroupInterface> bgis = service.getAll(BridgeGroupInterface.class,
            new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(1)).getEntities();

        Map<String, BridgeGroupInterface> memberInterfaceNamesToBGIMap = new HashMap<>();

        // A HashMap put, so if one interface appears under two groups, the group visited last
        // wins.
        for (BridgeGroupInterface bgi : bgis) {
            for (InterfaceBase intf : bgi.getSelectedInterfaces()) {
                memberInterfaceNamesToBGIMap.put(intf.getName(), bgi);
            }
        }

        ServiceParam param = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NetworkObject anyIpv4 = service.getObjectByName(NetworkObject.class, "any-ipv4", param);
        NetworkObject anyIpv6 = service.getObjectByName(NetworkObject.class, "any-ipv6", param);

        // Network Object Map
        Map<String, NetworkObject> valueToNetworkObjectMap = new HashMap<>();
        valueToNetworkObjectMap.put(ANY_IPV4_VALUE, anyIpv4);
        valueToNetworkObjectMap.put(ANY_IPV6_VALUE, anyIpv6);

        // Result Map
        Map<String, DataInterfaceManagementAccess> interfaceToDIMAMap = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : interfaceToIpNetmaskMap.entrySet()) {
            String intfName = entry.getKey();

            // A bridge group member produces a record attached to the group itself, keyed by the
            // group's name.
            if (memberInterfaceNamesToBGIMap.containsKey(intfName)) {
                // memberinterface and the bgi
                String bgiName = memberInterfaceNamesToBGIMap.get(intfName).getName();

                // Only the first member reached in HashMap iteration order supplies the group's
                // addresses. Example: if two members of one group both appear in the CLI map, the
                // second is skipped and its addresses are ignored.
                if (interfaceToDIMAMap.containsKey(bgiName)) {
                    continue;
                }

                DataInterfaceManagementAccess dima = new DataInterfaceManagementAccess();
                dima.setNetworkInterface(memberInterfaceNamesToBGIMap.get(intfName));

                List<String> ipsWithNetmask = entry.getValue();

                for (String ipWithNetmask : ipsWithNetmask) {
                    // Any address other than the two any-address keys throws VAL.nullObject. This
                    // leaves the method before the create call, so no record is stored for any
                    // interface.
                    if (!valueToNetworkObjectMap.containsKey(ipWithNetmask)) {
                        logger.error("NetworkObject not found with IP: " + ipWithNetmask);
                        throw new ApplicationException("VAL.nullObject", new String[0]);
                    }

                    dima.getNetworkObjects().add(valueToNetworkObjectMap.get(ipWithNetmask));
                }

                // default value
                dima.getProtocols().add(DataInterfaceAccessProtocol.HTTPS);
                interfaceToDIMAMap.put(bgiName, dima);

            } else {
                DataInterfaceManagementAccess dima = new DataInterfaceManagementAccess();
                // An interface outside every bridge group is looked up by its own name.
                InterfaceBase intf = service.getObjectByName(InterfaceBase.class, intfName, param);
                dima.setNetworkInterface(intf);

                // default value
                dima.getProtocols().add(DataInterfaceAccessProtocol.HTTPS);

                List<String> ipsWithNetmask = entry.getValue();

                for (String ipWithNetmask : ipsWithNetmask) {
                    if (!valueToNetworkObjectMap.containsKey(ipWithNetmask)) {
                        logger.error("NetworkObject not found with IP: " + ipWithNetmask);
                        throw new ApplicationException("VAL.nullObject", new String[0]);
                    }

                    dima.getNetworkObjects().add(valueToNetworkObjectMap.get(ipWithNetmask));
                }

                // Keyed by interface name, so each interface yields at most one record, holding
                // every address listed for it.
                interfaceToDIMAMap.put(intfName, dima);
            }
        }

        // All records are created in one call at the end. An empty CLI map passes an empty
        // collection.
        service.create(DataInterfaceManagementAccess.class, interfaceToDIMAMap.values(), param);
    }
}
