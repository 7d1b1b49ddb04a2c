/*
 * Lists the config object kinds a ConfigResolution value can name. Each has a lower-case string
 * without separators that getEnumValue returns, such as "staticroute" for STATIC_ROUTE.
 */
package com.cisco.ngfw.onbox.models;

public enum ConfigResolution {

    ACCESS_RULE("accessrule"), SSL_RULE("sslrule"), INTERFACE("interface"), VIRTUAL_ROUTER("virtualrouter"), NAT(
            "nat"), SECURITY_INTELLIGENCE_NETWORK_POLICY("securityintelligencenetworkpolicy"), ECMP_ZONE(
                    "ecmpzone"), HTTP_PROXY("httpproxy"), STATIC_ROUTE("staticroute");

    private String enumType;

    ConfigResolution(String enumType) {
        this.enumType = enumType;
    }

    public String getEnumValue() {
        return enumType;
    }

}
