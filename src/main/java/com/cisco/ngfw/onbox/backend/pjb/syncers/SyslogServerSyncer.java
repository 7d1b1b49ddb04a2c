/*
 * Syncs a SyslogServer setting as an alert-config record, using the base alert-config flow with a
 * Syslog type parameter. buildACData turns the model into AlertConfigSyslogServerData, and
 * createACWrapper lays it out as the list that is sent. The two convert methods read single and
 * list replies back from JSON into the same data type.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.dataHolders.AlertConfigSyslogServerData;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SyslogServerSyncer extends AlertConfigSyncer<SyslogServer, AlertConfigSyslogServerData> {

    public SyslogServerSyncer() {
        // Every payload from this syncer is wrapped under the AlertConfig object type.
        objWrapper = new ObjectWrapper("AlertConfig");
    }

    @Override
    protected void buildACData(SyslogServer object) {
        objData = objMapper.convertValue(object, AlertConfigSyslogServerData.class);
    }

    @Override
    protected AlertConfigSyslogServerData convertJsonStrToObject(String json) {
        // Pulls the nested syslog object, then copies exactly six named fields into a new map.
        // Under the default JsonPath settings, a missing field throws instead of yielding null.
        Object syslogObj = JsonPath.parse(json).read("$.data.alertConfig.data.syslog");
        HashMap<String, Object> syslogMap = new HashMap();
        syslogMap.put("host", JsonPath.read(syslogObj, "$.host"));
        syslogMap.put("port", JsonPath.read(syslogObj, "$.port"));
        syslogMap.put("protocol", JsonPath.read(syslogObj, "$.protocol"));
        syslogMap.put("facility", JsonPath.read(syslogObj, "$.facility"));
        syslogMap.put("severity", JsonPath.read(syslogObj, "$.severity"));
        syslogMap.put("tag", JsonPath.read(syslogObj, "$.tag"));

        // The reply is parsed again for each of these reads. name and type sit inside the data
        // object, while uuid sits one level up, on the alertConfig itself.
        String name = JsonPath.parse(json).read("$.data.alertConfig.data.name");
        String type = JsonPath.parse(json).read("$.data.alertConfig.data.type");
        String uuid = JsonPath.parse(json).read("$.data.alertConfig.uuid");
        AlertConfigSyslogServerData alertConfigSyslogServerData = new AlertConfigSyslogServerData(uuid, name, type, syslogMap);
        return alertConfigSyslogServerData;
    }

    @Override
    protected List<AlertConfigSyslogServerData> convertJsonStrToList(String json) {
        List<Map<String, Object>> alertConfigDataListOfMaps = JsonPath.parse(json).read("$.data.alertConfigs");
        List<AlertConfigSyslogServerData> alertConfigDataList = new ArrayList<>();
        for (Map<String, Object> alertConfigDataMap : alertConfigDataListOfMaps) {
            // The casts depend on the parsed maps being HashMap instances. JsonPath's default
            // json-smart provider returns JSONObject, which extends HashMap.
            HashMap<String, Object> dataMap = (HashMap<String, Object>) alertConfigDataMap.get("data");
            // This is the parsed map itself rather than a copy, so it keeps every key the reply
            // held.
            HashMap<String, Object> syslogMap = (HashMap<String, Object>) dataMap.get("syslog");
            syslogMap.put("host", syslogMap.get("host"));
            syslogMap.put("port", syslogMap.get("port"));
            syslogMap.put("facility", syslogMap.get("facility"));
            syslogMap.put("severity", syslogMap.get("severity"));
            syslogMap.put("tag", syslogMap.get("tag"));

            String name = (String) dataMap.get("name");
            String type = (String) dataMap.get("type");
            // Like the single read, uuid comes from the outer entry and name and type come from
            // its data map.
            String uuid = (String) alertConfigDataMap.get("uuid");
            alertConfigDataList.add(new AlertConfigSyslogServerData(uuid, name, type, syslogMap));
        }
        return alertConfigDataList;
    }

    @Override
    protected List<Object> createACWrapper(AlertConfigSyslogServerData alertConfigData) {
        // Builds a two-element list, e.g. [{"name":...,"type":...,"syslog":{...}}, "uuid"], with
        // the data map first and the uuid second.
        List<Object> acList = new ArrayList<>();
        Map<String, Object> acMap = new HashMap<>();
        acMap.put("name", alertConfigData.getName());
        acMap.put("type", alertConfigData.getType());
        acMap.put("syslog", alertConfigData.getSyslog());
        acList.add(acMap);
        acList.add(alertConfigData.getUuid());
        return acList;
    }

    @Override
    protected String getPerlTypeParameter() {
        return "Syslog";
    }
}
