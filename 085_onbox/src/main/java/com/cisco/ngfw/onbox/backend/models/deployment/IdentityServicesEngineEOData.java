/*
 * Flattens an IdentityServicesEngine model into public fields for deployment. These cover the
 * primary and secondary hostnames, the engine's uuid, name and network filters, and an enabled
 * flag as 1 or 0. For each of the FTD, pxGrid and MnT certificates it also stores the uuid, type,
 * name and decrypted certificate text. Only the FTD certificate adds a private key, decrypted
 * through EncryptionUtil like the certificate data.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.models.utils.IdentityServicesEngineUtils;
import com.cisco.ngfw.onbox.models.IdentityServicesEngine;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IdentityServicesEngineEOData extends BaseObjectEOData {
    public String primary_hostname;
    public String secondary_hostname;
    public String mntCert_UUID;
    public String mntCertData;
    public String mntCertType;
    public String mntCertName;
    public String ftdCertData;
    public String ftdKeyData;
    public String ftdCertType;
    public String ftdCertName;
    public String ftdCert_UUID;
    public String pxGridCertData;
    public String pxGridCertType;
    public String pxGridCert_UUID;
    public String pxGridCertName;
    public Integer enabled;
    public String network_filters = "";

    /**
     * type is set here and again in the constructor to the same string.
     */
    @JsonProperty("type")
    public String type = "Identity Services Engine";

    @JsonCreator
    public IdentityServicesEngineEOData(@JsonProperty("identityservicesengine") IdentityServicesEngine ise) {

        this.primary_hostname = ise.getPrimaryIseServer();
        this.secondary_hostname = ise.getSecondaryIseServer();
        // The model must carry all three certificates, each with its cert content, and the FTD one
        // also with a private key. A missing one throws NullPointerException in this constructor.
        this.ftdCert_UUID = ise.getFtdCertificate().getUuid();
        this.pxGridCert_UUID = ise.getPxGridCertificate().getUuid();
        this.pxGridCertData = EncryptionUtil.decrypt(ise.getPxGridCertificate().getCert().getEncryptedString());
        this.pxGridCertType = ise.getPxGridCertificate().getEoType();
        this.pxGridCertName = ise.getPxGridCertificate().getName();
        this.mntCert_UUID = ise.getMntCertificate().getUuid();
        this.mntCertData = EncryptionUtil.decrypt(ise.getMntCertificate().getCert().getEncryptedString());
        this.mntCertType = ise.getMntCertificate().getEoType();
        this.mntCertName = ise.getMntCertificate().getName();
        this.ftdCertData = EncryptionUtil.decrypt(ise.getFtdCertificate().getCert().getEncryptedString());
        this.ftdKeyData = EncryptionUtil.decrypt(ise.getFtdCertificate().getPrivateKey().getEncryptedString());
        this.ftdCertType = ise.getFtdCertificate().getEoType();
        this.ftdCertName = ise.getFtdCertificate().getName();
        this.type = "Identity Services Engine";
        this.setUuid(ise.getUuid());
        this.setName(ise.getName());
        // IdentityServicesEngineUtils turns the filters into one string, which replaces the
        // initializer's empty string.
        this.network_filters = IdentityServicesEngineUtils.getNetworkFilters(ise.getIseNetworkFilters());
        // true becomes 1 and false becomes 0.
        this.enabled = ise.getEnabled() ? 1 : 0;
    }
}
