/*
 * Removes health monitoring from interfaces that the SSP chassis config disables or does not list.
 * phaseExecute reads the SSP JSON file and turns its interfaces and port channels into a map keyed
 * by name. It then pairs each monitored nameif from the context's show run monitor output with its
 * hardware name from the show ip address output, and builds one no monitor-interface CLI for each
 * interface to drop. These CLIs are wrapped in a CONFIG_XML_REQUEST message, stored under
 * CONFIG_XML and sent to Lina. Any exception along the way records error FTD_LN_001 and fails the
 * phase.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.parsers.ShowIpAddrOutput;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfOutput;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.SspInterfaceObject;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DisableInterfaceMonitoring extends AbstractDeploymentPhase {

    private static final Logger logger = Logger.getLogger(DisableInterfaceMonitoring.class);

    @Override
    public boolean phaseExecute() {

        /*
         * Read the SSP config and find the monitored interfaces that are disabled there or
         * missing from it; those are removed from the health monitoring configuration.
         */

        String sspFileName = Paths.get(Constants.DEPLOY_PREFIX + "pkg", Constants.SSP_INI_CONFIG)
                .toString();
        logger.info("SSP file location for disabling interface monitoring :" + sspFileName);
        // Null when the file cannot be read; parsing it below then fails the phase with FTD_LN_001.
        String sspJsonStr = getSspJsonStr(sspFileName);
        // Stays true for the early returns, so having nothing to unmonitor counts as success.
        boolean isUnmonitoringSuccessful = true;

        try {
            Map sspConfigMap = getSspConfigMap(sspJsonStr);
            Map<String, SspInterfaceObject> sspInterfaceNameToObjectMap =
                    getInterfacesAndPortChannels(sspConfigMap);

            ShowRunMonitorIntfOutput showRunMonitorIntfOutput =
                    deploymentContext.getShowRunMonitorIntfOutput();

            ShowIpAddrOutput showIpAddrOutput = deploymentContext.getShowIpAddrOutput();
            Map<String, String> monitoredIntfHwNameToName =
                    getMonitoredIntfHwNameToNameMap(showIpAddrOutput, showRunMonitorIntfOutput);

            if (monitoredIntfHwNameToName.isEmpty()) {
                logger.info("There are no interfaces to be unmonitored");
                return true;
            }

            List<String> unMonitorCliList =
                    getUnmonitorCliList(monitoredIntfHwNameToName, sspInterfaceNameToObjectMap);

            if (unMonitorCliList.isEmpty()) {
                logger.info("There are no unmonitor CLIs generated");
                return true;
            }

            MessageType linaCliMsg = createLinaCliMsg(unMonitorCliList);

            // sendConfigXML is given only the context, so the message is put there under
            // CONFIG_XML and the config status is marked pending first.
            deploymentContext.put("CONFIG_XML", linaCliMsg);
            deploymentContext.setLinaConfigStatus("LINA_CONFIG_APPLY_PENDING");

            LinaHelper.sendConfigXML(deploymentContext);
        } catch (Exception e) {
            // Any failure in reading, parsing, mapping or sending lands here. The error code and
            // text go into the context, and the message is appended to the deployment status log.
            logger.error("Error while disabling monitoring of interfaces ", e);

            String errorContent = "Error while disabling monitoring of interfaces " + e.getMessage();

            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),
                    FTDErrorsEnum.FTD_LN_001.getErrorString(), errorContent, deploymentContext);

            isUnmonitoringSuccessful = false;
            populateDeploymentStatus("Lina configuration application failure. " + errorContent);

        }

        return isUnmonitoringSuccessful;

    }

    /**
     * Copies the Lina response stored under DC_CONFIG_XML_RESPONSE_CONTENT, or null when there is
     * none, onto the status message and appends the given text to its log.
     */
    protected void populateDeploymentStatus(String messageContent) {

        DeploymentStatus deploymentStatusMessage = deploymentContext.getDeploymentStatusMsg();

        Object linaOutput = deploymentContext.get("DC_CONFIG_XML_RESPONSE_CONTENT");
        deploymentStatusMessage.setLinaOutput(null == linaOutput ? null : linaOutput.toString());

        deploymentStatusMessage.appendLog(messageContent);

    }

    /**
     * Each CLI gets a zero-based string id in list order, so two CLIs become ids 0 and 1. The
     * config is applied as a merge, and Lina is told to continue past errors.
     */
    protected MessageType createLinaCliMsg(List<String> unMonitorCliList) {

        ConfigDataType configDataType = new ConfigDataType();
        ArrayList<CliType> clis = new ArrayList<>();
        int i = 0;
        for (String eachCli : unMonitorCliList) {
            CliType cli = new CliType();
            cli.setId(Integer.toString(i));
            cli.setString(eachCli);
            clis.add(cli);
            i++;
        }
        configDataType.setCliList(clis);
        configDataType.setConfigAction("merge");
        configDataType.setErrors("continue");

        MessageType configurationMsg = new MessageType();
        String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
        configurationMsg.setContent(configDataContent);
        configurationMsg.setName("CONFIG_XML_REQUEST");

        return configurationMsg;

    }

    /**
     * Returns CLIs in the iteration order of the monitored map. For example, say Ethernet1/2 maps
     * to inside and Ethernet1/2 is absent from the SSP map, or present with adminState disabled.
     * The result then holds no monitor-interface inside. Any other admin state, including null,
     * keeps the interface monitored. The unmonitored hardware names are stored in the context only
     * when at least one exists.
     */
    protected List<String> getUnmonitorCliList(Map<String, String> monitoredIntfHwNameToName,
            Map<String, SspInterfaceObject> sspInterfaceNameToObjectMap) {

        String noMonitor = "no monitor-interface ";
        List<String> noMonitorCliList = new ArrayList<>();
        List<String> unmonitoredInterfaces = new ArrayList<>();

        Set<String> sspIntfSet = sspInterfaceNameToObjectMap.keySet();

        for (Map.Entry<String, String> eachMonitoredIntf : monitoredIntfHwNameToName.entrySet()) {
            String hwName = eachMonitoredIntf.getKey();
            String nameIf = eachMonitoredIntf.getValue();

            /*
             * A monitored interface gets an unmonitor command if it is missing from the SSP map
             * or if its admin state there is disabled.
             */
            if (!sspIntfSet.contains(hwName)) {
                unmonitoredInterfaces.add(hwName);
                noMonitorCliList.add(noMonitor + nameIf);
            } else {
                SspInterfaceObject sspInterfaceObject = sspInterfaceNameToObjectMap.get(hwName);
                if ("disabled".equals(sspInterfaceObject.getAdminState())) {
                    unmonitoredInterfaces.add(hwName);
                    noMonitorCliList.add(noMonitor + nameIf);
                }
            }

        }

        if (!unmonitoredInterfaces.isEmpty()) {
            deploymentContext.setUnmonitoredInterfaceList(unmonitoredInterfaces);
        }

        return noMonitorCliList;

    }

    /**
     * Keys the result by hardware name so it can be matched against SSP interface names. Returns
     * an empty map when either output is null, and skips nameifs whose hardware name is missing or
     * empty. When two nameifs share a hardware name, only the later one is kept.
     */
    protected Map<String, String> getMonitoredIntfHwNameToNameMap(
            ShowIpAddrOutput showIpAddrOutput, ShowRunMonitorIntfOutput showRunMonitorIntfOutput) {

        Map<String, String> monitoredIntfHwNameToNameMap = new HashMap<>();

        Map<String, String> nameifToHwNameMap =
                null != showIpAddrOutput ? showIpAddrOutput.getNameToHwNameMap() : null;

        if (null != showRunMonitorIntfOutput && null != showIpAddrOutput) {
            for (String eachNameIf : showRunMonitorIntfOutput.getMonitoredIntfList()) {

                String hwName = nameifToHwNameMap.get(eachNameIf);
                if (null != hwName && !hwName.isEmpty()) {
                    monitoredIntfHwNameToNameMap.put(hwName, eachNameIf);
                }
            }
        }

        return monitoredIntfHwNameToNameMap;

    }

    /**
     * Reads only the first element of the fabricEthLan list, taking physical interfaces from
     * fabricEthLanEp and port channels from fabricEthLanPc. A missing key yields an empty map, and
     * then every monitored interface is unmonitored.
     */
    protected Map<String, SspInterfaceObject> getInterfacesAndPortChannels(Map sspConfigMap) {
        Map<String, SspInterfaceObject> sspInterfaceNameToObjectMap = new HashMap<>();

        if (null != sspConfigMap && sspConfigMap.containsKey("fabricEthLan")) {
            Map allIntfMap = (Map) ((ArrayList) sspConfigMap.get("fabricEthLan")).get(0);
            if (null != allIntfMap && allIntfMap.containsKey("fabricEthLanEp")) {

                ArrayList intfList = (ArrayList) allIntfMap.get("fabricEthLanEp");

                populateSspInterfaceMap(sspInterfaceNameToObjectMap, intfList);

                // Port channels are added after interfaces, so a port channel with the same name
                // replaces the interface entry. A missing fabricEthLanPc list adds nothing.
                ArrayList pcList = (ArrayList) allIntfMap.get("fabricEthLanPc");

                populateSspInterfaceMap(sspInterfaceNameToObjectMap, pcList);

            }
        }
        return sspInterfaceNameToObjectMap;

    }

    /**
     * Copies the admin and type fields of each entry into an SspInterfaceObject keyed by its name.
     * A null list is ignored, and a later duplicate name overwrites an earlier one.
     */
    protected void populateSspInterfaceMap(Map<String, SspInterfaceObject> sspInterfaceNameToObjectMap, ArrayList pcList) {
        if (null != pcList) {
            for (Object eachPcMapObj : pcList) {
                Map eachPcMap = (Map) eachPcMapObj;

                SspInterfaceObject sspInterfaceObject = new SspInterfaceObject();

                sspInterfaceObject.setAdminDuplex((String) eachPcMap.get("adminDuplex"));
                sspInterfaceObject.setAdminSpeed((String) eachPcMap.get("adminSpeed"));
                sspInterfaceObject.setAdminState((String) eachPcMap.get("adminState"));
                sspInterfaceObject.setIfType((String) eachPcMap.get("ifType"));
                sspInterfaceObject.setName((String) eachPcMap.get("name"));
                sspInterfaceObject.setSsaPortType((String) eachPcMap.get("ssaPortType"));

                sspInterfaceNameToObjectMap.put((String) eachPcMap.get("name"), sspInterfaceObject);
            }
        }
    }

    /**
     * Parses the whole JSON document into a raw HashMap of nested maps and lists, which the casts
     * in getInterfacesAndPortChannels depend on.
     */
    protected Map getSspConfigMap(String sspJsonStr) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        Map map = mapper.readValue(sspJsonStr, HashMap.class);
        return map;
    }

    /**
     * Reads the file line by line, adding a newline after each line, and closes the reader in
     * finally. Any read error is logged and null is returned.
     */
    protected String getSspJsonStr(String sspFileName) {
        BufferedReader br = null;
        StringBuilder json = null;

        try {

            br = new BufferedReader(new FileReader(sspFileName));

            json = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                json.append(line);
                json.append("\n");
                line = br.readLine();
            }

        } catch (Exception ex) {

            logger.error("Exception while reading SSP config : ", ex);
            return null;

        } finally {
            try {
                if (null != br) {
                    br.close();
                }

            } catch (Exception ex) {
                logger.error("Exception in final : ", ex);
            }

        }
        return json.toString();
    }

    /**
     * Left empty, since phaseExecute records its own errors in the context.
     */
    @Override
    public void onError(String error, DeploymentContext context) {

    }

}
