/*
 * Shared address-family decoding for BGP: each subclass looks up a qualifier map for its IP
 * version and calls decode, which writes general options, optional advanced options, inject maps
 * and redistribution into the writer. The map's values name the writer paths, so one body serves
 * both versions. Subclasses add version-specific fields through three hooks, and
 * otherAdvancedSettingsEnabled joins the base fields in deciding whether the advanced block is
 * written.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.common.RedistributeProtocolDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Map;

public abstract class AFBaseDecoder<T extends AFBase> extends BGPBaseDecoder<T> {

    private AFBGPDistanceDecoder afbgpDistanceDecoder;
    private AFMaximumPathsDecoder afMaximumPathsDecoder;
    private AFInjectMapDecoder afInjectMapDecoder;
    private RedistributeProtocolDecoder redistributeProtocolDecoder;

    public AFBaseDecoder(AFBGPDistanceDecoder afbgpDistanceDecoder,
                         AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder,
                         RedistributeProtocolDecoder redistributeProtocolDecoder) {
        super();
        this.afbgpDistanceDecoder = afbgpDistanceDecoder;
        this.afMaximumPathsDecoder = afMaximumPathsDecoder;
        this.afInjectMapDecoder = afInjectMapDecoder;
        this.redistributeProtocolDecoder = redistributeProtocolDecoder;
    }

    /**
     * Expects qualifierContext to hold the keys read here, such as "afBaseQualifier" and
     * "pseudoAfBaseOptions"; the subclasses supply it from the version's column of the BGP
     * qualifiers table.
     */
    @Override
    public void decode(Map<String, String> qualifierContext, T entity, SmartCLIWriter writer) {
        //must duplicate af base options
        writer.enable(qualifierContext.get("afBaseQualifier"));
        // The options entry is duplicated before "settings" is set to "general", and again before
        // it is set to "advanced". That way the general and advanced values are written after
        // separate duplicateLast calls on the same path.
        writer.duplicateLast(qualifierContext.get("pseudoAfBaseOptions"));

        //general settings based on whether ip version is v4 or v6
        writer.setValue(qualifierContext.get("pseudoAfBaseOptions"),"settings","general");
        otherGeneralSettings(writer, entity);
        afbgpDistanceDecoder.decode(qualifierContext, entity.getDistance(), writer);

        //advanced settings
        boolean neighborAdvanced =
                Utils.anyPresent(new Object[]{entity.getBgpRedistributeInternal(), entity.getBgpSupressInactive(), entity.getSynchronization(),
                        entity.getDefaultInformationOrginate(), entity.getMaximumPaths(),
                        otherAdvancedSettingsEnabled(entity)});
        // This block runs only when Utils.anyPresent reports one of the five base fields or the
        // subclass hook result. Otherwise none of the advanced qualifiers, maximum paths or
        // subclass advanced settings are written.
        if (neighborAdvanced) {
            writer.duplicateLast(qualifierContext.get("pseudoAfBaseOptions"));
            writer.setValue(qualifierContext.get("pseudoAfBaseOptions"),"settings","advanced");
            writer.enableIfTrue(entity.getBgpRedistributeInternal(), qualifierContext.get("bgpAfBaseRedistributeIntervalQualifier"));
            writer.enableIfTrue(entity.getBgpSupressInactive(), qualifierContext.get("bgpAfBaseSuppressInactiveQualifier"));
            writer.enableIfTrue(entity.getSynchronization(), qualifierContext.get("bgpAfBaseSynchronizationQualifier"));
            writer.enableIfTrue(entity.getDefaultInformationOrginate(), qualifierContext.get("bgpAfBaseDefaultInformationOrginateQualifier"));

            afMaximumPathsDecoder.decode(qualifierContext, entity.getMaximumPaths(), writer);

            otherAdvancedSettings(writer, entity);
        }

        //inject networks
        afInjectMapDecoder.decode(qualifierContext, entity.getInjectMaps(), writer);

        //redistribution
        redistributeProtocolDecoder.decode(entity.getRedistributeProtocols(), writer);
    }
    
    protected abstract void otherGeneralSettings(SmartCLIWriter writer, T entity);
    
    protected abstract void otherAdvancedSettings(SmartCLIWriter writer, T entity);
    
    protected abstract boolean otherAdvancedSettingsEnabled(T entity);
}
