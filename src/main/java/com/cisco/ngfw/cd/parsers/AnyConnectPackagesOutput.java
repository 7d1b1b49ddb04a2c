/*
 * Holds package name to MD5 sum pairs gathered by AnyConnectPackagesParser, which fills the map
 * through the package-private setter.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.HashMap;
import java.util.Map;

public class AnyConnectPackagesOutput extends ParseOutput {
    private Map<String, String> pkgMap = new HashMap<>();

    public Map<String, String> getPkgMap() {
        return pkgMap;
    }

    /**
     * A repeated package name replaces the earlier sum.
     */
    void setPkgMap(String pkgName, String md5sum) {
       this.pkgMap.put(pkgName, md5sum);
    }
}
