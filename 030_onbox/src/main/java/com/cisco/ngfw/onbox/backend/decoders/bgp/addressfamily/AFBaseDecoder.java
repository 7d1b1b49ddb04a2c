/*
 * Writes one BGP address-family block to a SmartCLIWriter from an AFBase entity, in a fixed order:
 * first the afBaseQualifier is enabled, then the general settings (scan time, aggregate timer,
 * subclass extras, distance), then the advanced settings only when one of them is present, and
 * last the inject maps and redistributed protocols. Subclasses supply the family-specific parts
 * through three hooks. The four collaborator decoders arrive through the constructor. Qualifier
 * strings are looked up in qualifierContext by fixed keys, so a missing key yields a null
 * qualifier.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.common.RedistributeProtocolDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Map;

public abstract class AFBaseDecoder<T extends AFBase> extends BGPBaseDecoder<T> {
    /**
     * Set once in the constructor. decode calls the distance decoder for every entity, the
     * maximum-paths decoder only inside the advanced group, and the inject-map and redistribute
     * decoders last.
     */
    private AFBGPDistanceDecoder afbgpDistanceDecoder;
    private AFMaximumPathsDecoder afMaximumPathsDecoder;
    private AFInjectMapDecoder afInjectMapDecoder;
    private RedistributeProtocolDecoder redistributeProtocolDecoder;

    public AFBaseDecoder(AFBGPDistanceDecoder afbgpDistanceDecoder, AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder, RedistributeProtocolDecoder redistributeProtocolDecoder) {
        this.afbgpDistanceDecoder = afbgpDistanceDecoder;
        this.afMaximumPathsDecoder = afMaximumPathsDecoder;
        this.afInjectMapDecoder = afInjectMapDecoder;
        this.redistributeProtocolDecoder = redistributeProtocolDecoder;
    }

    /**
     * Each write of the settings field on pseudoAfBaseOptions is preceded by its own duplicateLast
     * call on that same qualifier: one for general and one for advanced. Keep each pair together
     * when reordering steps.
     */
    @Override
    public void decode(Map<String, String> qualifierContext, T afBaseEntity, SmartCLIWriter smartCLIWriter) {
        smartCLIWriter.enable(qualifierContext.get("afBaseQualifier"));
        smartCLIWriter.duplicateLast(qualifierContext.get("pseudoAfBaseOptions"));
        smartCLIWriter.setValue(qualifierContext.get("pseudoAfBaseOptions"), "settings", "general");
        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseScanTimeQualifier"), "scanner-interval", afBaseEntity.getScanTime());
        smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateTimerQualifier"), "aggregate-timer-interval", afBaseEntity.getAggregateTimer());
        otherGeneralSettings(smartCLIWriter, afBaseEntity);
        afbgpDistanceDecoder.decode(qualifierContext, afBaseEntity.getDistance(), smartCLIWriter);

        // The advanced group is written only if Utils.anyPresent accepts this array. The
        // subclass's boolean from otherAdvancedSettingsEnabled is boxed into it next to the five
        // shared advanced values, so it takes part in the same check.
        boolean neighborAdvanced = Utils.anyPresent(new Object[]{afBaseEntity.getBgpRedistributeInternal(), afBaseEntity.getBgpSupressInactive(), afBaseEntity.getSynchronization(),
                afBaseEntity.getDefaultInformationOrginate(), afBaseEntity.getMaximumPaths(), otherAdvancedSettingsEnabled(afBaseEntity)});
        if (neighborAdvanced) {
            smartCLIWriter.duplicateLast(qualifierContext.get("pseudoAfBaseOptions"));
            smartCLIWriter.setValue(qualifierContext.get("pseudoAfBaseOptions"), "settings", "advanced");
            smartCLIWriter.enableIfTrue(afBaseEntity.getBgpRedistributeInternal(), qualifierContext.get("bgpAfBaseRedistributeIntervalQualifier"));
            smartCLIWriter.enableIfTrue(afBaseEntity.getBgpSupressInactive(), qualifierContext.get("bgpAfBaseSuppressInactiveQualifier"));
            smartCLIWriter.enableIfTrue(afBaseEntity.getSynchronization(), qualifierContext.get("bgpAfBaseSynchronizationQualifier"));
            smartCLIWriter.enableIfTrue(afBaseEntity.getDefaultInformationOrginate(), qualifierContext.get("bgpAfBaseDefaultInformationOrginateQualifier"));
            // Maximum paths are decoded only inside this block, so they are written only when the
            // advanced group is.
            afMaximumPathsDecoder.decode(qualifierContext, afBaseEntity.getMaximumPaths(), smartCLIWriter);
            otherAdvancedSettings(smartCLIWriter, afBaseEntity);
        }
        // Inject maps and redistributed protocols are written after both groups whatever
        // neighborAdvanced is. The redistribute decoder is not given qualifierContext.
        afInjectMapDecoder.decode(qualifierContext, afBaseEntity.getInjectMaps(), smartCLIWriter);
        redistributeProtocolDecoder.decode(afBaseEntity.getRedistributeProtocols(), smartCLIWriter);
    }

    /**
     * Hook for family-specific general settings, called after scan time and aggregate timer and
     * before the distance.
     */
    protected abstract void otherGeneralSettings(SmartCLIWriter smartCLIWriter, T afBaseEntity);

    /**
     * Hook for family-specific advanced settings, called last in the advanced group and only when
     * that group is written.
     */
    protected abstract void otherAdvancedSettings(SmartCLIWriter smartCLIWriter, T afBaseEntity);

    /**
     * Its result feeds the check that decides whether the advanced group, and so
     * otherAdvancedSettings, runs at all.
     */
    protected abstract boolean otherAdvancedSettingsEnabled(T afBaseEntity);
}
