/*
 * Supplies the non-singleton fixed-name import base with two fixed UUID-to-name pairs, named HTTPS
 * and SSH. The map is built on the first call and cached in a field, so every later call returns
 * the same map instance.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.AAASetting;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AAASettingCfgImportHandler extends NonSingletonFixedNamesAndUuidsImportHandlerBase<AAASetting>{

    /**
     * Stays null until the first getFixedUuidToFixedNameMap call fills it.
     */
    private Map<String, String> fixedUuidToFixedNameMap = null;

    protected Map<String, String> getFixedUuidToFixedNameMap() {
        if (this.fixedUuidToFixedNameMap != null) {
            return this.fixedUuidToFixedNameMap;
        } 
        
        Map<String, String> map = new HashMap<String, String>();
        map = new HashMap<String, String>();
        map.put("00000003-0000-0000-0000-000000000007", "HTTPS");
        map.put("00000003-0000-0000-0000-000000000008", "SSH");

        this.fixedUuidToFixedNameMap = map;
        return this.fixedUuidToFixedNameMap;
    }
}
