package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Import Handler for entity class ManualNatRuleContainer. Only the fixed
 * before/after NAT policy containers are handled.
 *
 * @see ManualNatRuleCfgImportHandler
 *
 */
@Component
public class ManualNatRuleContainerCfgImportHandler extends NonSingletonFixedNamesAndUuidsImportHandlerBase<ManualNatRuleContainer> {

    private Map<String, String> fixedUuidToFixedNameMap = null;

    /** makes it so that importers will only look for these objects via the fixed UUID/names and not via class type */
    protected boolean shouldImportEntityClass() {
        return false;
    }

    protected Map<String, String> getFixedUuidToFixedNameMap() {

        // The map is built lazily and then reused. Two threads racing here would each build an
        // equal map, so the result does not change.
        if (fixedUuidToFixedNameMap != null) {
            // Returns the cached map if it exists
            return fixedUuidToFixedNameMap;
        }
        Map<String, String> map = new HashMap<>();
        map = new HashMap<>();
        map.put("a47cb8f5-fe55-11e4-8e99-21ddc284130f", "NGFW-Before-Auto-NAT-Policy");
        map.put("a47cb8f6-fe55-11e4-8e99-4bad715b45e7", "NGFW-After-Auto-NAT-Policy");

        fixedUuidToFixedNameMap = map;
        return fixedUuidToFixedNameMap;
    }
}
