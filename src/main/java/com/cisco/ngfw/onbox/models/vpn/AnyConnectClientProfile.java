/*
 * Describes an uploaded AnyConnect profile file together with the module it configures, and maps
 * that module to the file extensions an upload for it may use. getFileExtension reads the public
 * module field and builds its answer from the SupportedFileExt constants.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

public class AnyConnectClientProfile extends DiskFileObject {

    /**
     * If not specifically set ANY_CONNECT_CLIENT_PROFILE should be used.
     */
    public RaVpnGroupPolicy.EnabledAnyConnectModules anyConnectModuleType = RaVpnGroupPolicy.EnabledAnyConnectModules.ANY_CONNECT_CLIENT_PROFILE;

    public RaVpnGroupPolicy.EnabledAnyConnectModules getAnyConnectModuleType() {
        return anyConnectModuleType;
    }

    public void setAnyConnectModuleType(RaVpnGroupPolicy.EnabledAnyConnectModules anyConnectModuleType) {
        this.anyConnectModuleType = anyConnectModuleType;
    }



    /**
     * Each constant holds its extension with the leading dot, returned by xmlValue, for example
     * ".nvmsp" for NVMSP_EXT.
     */
    public enum SupportedFileExt {
        XML_EXT(".xml"),
        JSON_EXT(".json"),
        FSP_EXT(".fsp"),
        ASP_EXT(".asp"),
        ISP_EXT(".isp"),
        NVMSP_EXT(".nvmsp"),
        NSP_EXT(".nsp"),
        WSP_EXT(".wsp"),
        WSO_EXT(".wso");

        private String value;

        SupportedFileExt(String value) {
            this.value = value;
        }

        public String xmlValue() {
            return this.value;
        }

    }

    /**
     * Reads the module type straight from the field, so reqObj must not be null. A null module
     * type is treated like ANY_CONNECT_CLIENT_PROFILE and yields {".xml"}; AMP_ENABLER yields
     * {".xml", ".asp"}, and WEB_SECURITY is the only case with three entries. A module without a
     * case returns the single entry "INVALID", which is not one of the SupportedFileExt values.
     * Every call builds a new array, so callers may change it.
     */
    public static String[] getFileExtension(AnyConnectClientProfile reqObj) {
        if (reqObj.anyConnectModuleType == null) {
            String [] expectedFileExt = {SupportedFileExt.XML_EXT.xmlValue()};
            return expectedFileExt;
        }
        switch(reqObj.anyConnectModuleType) {
        case ANY_CONNECT_CLIENT_PROFILE:
        String [] expectedFileExt = {SupportedFileExt.XML_EXT.xmlValue()};
            return expectedFileExt;
        case AMP_ENABLER:
            String [] expectedFileExt1 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.ASP_EXT.xmlValue()};
            return expectedFileExt1;
        case FEEDBACK:
            String [] expectedFileExt2 = {SupportedFileExt.FSP_EXT.xmlValue()};
            return expectedFileExt2;
        case ISE_POSTURE:
            String [] expectedFileExt3 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.ISP_EXT.xmlValue()};
            return expectedFileExt3;
        case NETWORK_VISIBILITY:
            String [] expectedFileExt4 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.NVMSP_EXT.xmlValue()};
            return expectedFileExt4;
        case NETWORK_ACCESS_MANAGER:
            String [] expectedFileExt5 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.NSP_EXT.xmlValue()};
            return expectedFileExt5;
        case UMBRELLA:
            String [] expectedFileExt6 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.JSON_EXT.xmlValue()};
            return expectedFileExt6;
        case WEB_SECURITY:
            String [] expectedFileExt7 = {SupportedFileExt.XML_EXT.xmlValue(), SupportedFileExt.WSO_EXT.xmlValue(), SupportedFileExt.WSP_EXT.xmlValue()};
            return expectedFileExt7;
        default:
            String [] expectedFileExt78 = {"INVALID"};
            return expectedFileExt78;
        }
    }

}
