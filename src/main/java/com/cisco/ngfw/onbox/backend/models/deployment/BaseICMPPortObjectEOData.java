package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Base of the exported ICMP port objects: besides protocol and port (the ICMP type) they carry the
 * ICMP version, the code and the descriptions of type and code.
 */
public abstract class BaseICMPPortObjectEOData extends BasePortObjectEOData {

    private int icmpVersion;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String code;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String typeDesc;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String codeDesc;

    public int getIcmpVersion() {
        return icmpVersion;
    }

    public void setIcmpVersion(int icmpVersion) {
        this.icmpVersion = icmpVersion;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public void setCodeDesc(String codeDesc) {
        this.codeDesc = codeDesc;
    }
}
