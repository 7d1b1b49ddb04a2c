/*
 * Adjusts BGP process entities around the create, read and update calls passed in as callables,
 * tying each process to the single BGPGeneralSettings entity. On create, the settings are looked
 * up or built from the process's AS number, and a missing router id is inherited from them. On
 * reads, shared timer values are copied from the settings into the IPv4 and IPv6 address families.
 * For one hard-coded VRF id, writes copy address family timers back into the settings. Each
 * settings write goes through executeWithLockOnGeneralSettings, which shares SINGLETON_LOCK with
 * BGPGeneralSettingsServiceDelegate.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.VrfFilterUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BGPServiceDelegate implements EntityServiceDelegate<BGP> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BGPServiceDelegate.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public BGP create(@NotNull Class<BGP> entityClass, @NotNull BGP bgp, @NotNull ServiceParam serviceParam,
            NgfwCallable<BGP> entityService) throws NGFWApplicationException {
        // Uses the first settings entity returned, if any; any further ones are ignored.
        Optional<BGPGeneralSettings> optional = configurationEntityRepository
                .getAll(BGPGeneralSettings.class, (RepositoryParam) serviceParam)
                .getEntities()
                .stream()
                .findFirst();
        // Reset first, so the request cannot mark its own router id as inherited. It turns true
        // only when the id is filled from the settings below.
        bgp.setInheritedRouterIdFlag(false);
        if (optional.isPresent()) {
            bgp.setBgpGeneralSettings(optional.get());
            if (Objects.isNull(bgp.getRouterId()) && !Objects.isNull(optional.get().getRouterId())) {
                bgp.setRouterId(optional.get().getRouterId());
                bgp.setInheritedRouterIdFlag(true);
            }
        } else {
            // no general settings exist yet, so derive them from this BGP entity
            LOGGER.info("No BGPGeneralSettings entity found when creating the BGP process, so creating a BGPGeneralSettings entity using the information in the BGP entity");
            BGPGeneralSettings bgpGeneralSettings = new BGPGeneralSettings();
            String asNumber = bgp.getAsNumber();
            bgpGeneralSettings.setAsNumber(asNumber);
            // A dot in the AS number selects dotted notation: "1.10" sets asnotationDot true,
            // while "65000" sets it false.
            bgpGeneralSettings.setAsnotationDot(asNumber.contains("."));
            bgpGeneralSettings.setName("BGPGeneralSettings");
            // The repository create runs under the lock through the helper. If the lock is busy,
            // the whole BGP create fails with VAL.sameOperationInprogress before the BGP itself is
            // saved.
            Function<BGPGeneralSettings, BGPGeneralSettings> createBGSFunction = (bGS) -> (configurationEntityRepository.create(BGPGeneralSettings.class, bGS, (RepositoryParam) serviceParam));
            BGPGeneralSettings newBGPGeneralSettings = executeWithLockOnGeneralSettings(createBGSFunction, bgpGeneralSettings);
            bgp.setBgpGeneralSettings(newBGPGeneralSettings);
        }
        if (Objects.isNull(bgp.getVrfId())) {
            // default to the parent VRF of the request
            String vrfId = VrfFilterUtils.getParentVrfIdFromParam((RepositoryParam) serviceParam);
            bgp.setVrfId(vrfId);
        }

        // Runs before entityService.call, so the settings already hold the new timers when the BGP
        // process is saved. A BGP in any other VRF leaves the settings unchanged on create.
        if ((Objects.nonNull(bgp.getAddressFamilyIPv4()) || Objects.nonNull(bgp.getAddressFamilyIPv6())) && Objects.equals(bgp.getVrfId(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
            // copy the address family values of the global VRF BGP entity to the general settings
            updateCommonValuesToGeneralSettings(bgp, serviceParam);
        }
        return entityService.call();
    }

    /**
     * Adds the parent VRF to the filter criteria on serviceParam for the duration of the call,
     * then fills each listed process's address families from its settings. The criterion is
     * removed again only after a successful call.
     */
    public EntityList<BGP> getAll(@NotNull Class<BGP> entityClass, Collection<String> sortBy, Long skip, Long limit,
            @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<BGP>> entityService)
            throws NGFWApplicationException {
        // add parent vrf uuid to filter criteria list
        VrfFilterUtils.addVrfToFilterCriteria((RepositoryParam) serviceParam);
        EntityList<BGP> result = entityService.call();
        result.getEntities()
                .forEach(this::populateCommonValuesFromGeneralSettings);

        // remove parent vrf uuid from filter criteria list
        VrfFilterUtils.removeVRFFromFilterCriteria((RepositoryParam) serviceParam);
        return result;
    }

    /**
     * Returns the stored process with its address family timers overwritten by the settings
     * values, like getAll does for lists.
     */
    @Override
    public BGP getObjectByUuid(@NotNull Class<BGP> entityClass, @NotEmpty String uuid, @NotNull ServiceParam param,
            NgfwCallable<BGP> entityService) throws NGFWApplicationException {
        BGP bgp = entityService.call();
        populateCommonValuesFromGeneralSettings(bgp);
        return bgp;
    }

    /**
     * Same enrichment as getObjectByUuid, for a lookup by name.
     */
    @Override
    public BGP getObjectByName(Class<BGP> entityClass, String name, ServiceParam param, NgfwCallable<BGP> entityService)
            throws NGFWApplicationException {
        BGP bgp = entityService.call();
        populateCommonValuesFromGeneralSettings(bgp);
        return bgp;
    }

    @Override
    public BGP update(@NotNull Class<BGP> entityClass, @NotNull BGP bgp, @NotNull ServiceParam serviceParam,
            NgfwCallable<BGP> entityService) throws NGFWApplicationException {
        // Attaches the current settings entity to the incoming BGP. If none exists, the bgp keeps
        // whatever settings reference it arrived with, which must be non-null for the router id
        // check below.
        configurationEntityRepository
                .getAll(BGPGeneralSettings.class, (RepositoryParam) serviceParam)
                .getEntities()
                .stream()
                .findFirst()
                .ifPresent(bgp::setBgpGeneralSettings);
        // The VRF id and inherited flag come from the stored entity, so an update can neither move
        // a process to another VRF nor set the flag directly.
        final BGP entityFromDB = configurationEntityRepository.getObjectByUuid(BGP.class, bgp.getUuid(), (RepositoryParam) serviceParam);
        final String vrfId = entityFromDB.getVrfId();
        bgp.setVrfId(vrfId);
        bgp.setInheritedRouterIdFlag(entityFromDB.getInheritedRouterIdFlag());
        String bgpRouterId = bgp.getRouterId();
        String bgpSettingRouterId = bgp.getBgpGeneralSettings().getRouterId();
        if (!Objects.isNull(bgpSettingRouterId)) {
            if (Objects.isNull(bgpRouterId)) {
                bgp.setRouterId(bgpSettingRouterId);
                bgp.setInheritedRouterIdFlag(true);
            } else if (!bgpRouterId.equals(bgpSettingRouterId)) {
                bgp.setInheritedRouterIdFlag(false);
            }
        }
        // Unlike create, there is no address family check here, but
        // updateCommonValuesToGeneralSettings returns early when both families are null.
        if (Objects.equals(bgp.getVrfId(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
            updateCommonValuesToGeneralSettings(bgp, serviceParam);
        }
        return entityService.call();
    }

    /**
     * Utility function to copy the common values of the BGPGeneralSettings entity to the address families
     *
     * @param bgp BGP object
     */
    private void populateCommonValuesFromGeneralSettings(BGP bgp) {

        // Values go from the settings into the families and overwrite them. IPv6 takes only scan
        // time and aggregate timer, since the next-hop trigger fields are set only on IPv4.
        final BGPGeneralSettings bgpGeneralSettings = bgp.getBgpGeneralSettings();

        AFIPv4 addressFamilyIpv4 = bgp.getAddressFamilyIPv4();
        if (Objects.nonNull(addressFamilyIpv4)) {
            addressFamilyIpv4.setBgpNextHopTriggerDelay(bgpGeneralSettings.getBgpNextHopTriggerDelay());
            addressFamilyIpv4.setBgpNextHopTriggerEnable(bgpGeneralSettings.getBgpNextHopTriggerEnable());
            addressFamilyIpv4.setScanTime(bgpGeneralSettings.getScanTime());
            addressFamilyIpv4.setAggregateTimer(bgpGeneralSettings.getAggregateTimer());
        }

        AFIPv6 addressFamilyIpv6 = bgp.getAddressFamilyIPv6();
        if (Objects.nonNull(addressFamilyIpv6)) {
            addressFamilyIpv6.setScanTime(bgpGeneralSettings.getScanTime());
            addressFamilyIpv6.setAggregateTimer(bgpGeneralSettings.getAggregateTimer());
        }
    }

    /**
     * Utility function to set the properties from child objects to the parent BGPGeneralSettings entity.
     *
     * @param bgp BGP object
     */
    private void updateCommonValuesToGeneralSettings(@NotNull BGP bgp, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {

        // With neither family present there is nothing to copy, so the settings are left untouched
        // and no lock is taken.
        if (Stream.of(bgp.getAddressFamilyIPv4(), bgp.getAddressFamilyIPv6()).allMatch(Objects::isNull)) {
            return;
        }
        final BGPGeneralSettings bgpGeneralSettings = bgp.getBgpGeneralSettings();
        // Tracks whether any field was copied, so the settings are written, and the lock taken,
        // only when something changed.
        boolean modified = false;
        if (Objects.nonNull(bgp.getAddressFamilyIPv4())) {
            if (Objects.nonNull(bgp.getAddressFamilyIPv4().getScanTime())) {
                bgpGeneralSettings.setScanTime(bgp.getAddressFamilyIPv4().getScanTime());
                modified = true;
            }
            if (Objects.nonNull(bgp.getAddressFamilyIPv4().getAggregateTimer())) {
                bgpGeneralSettings.setAggregateTimer(bgp.getAddressFamilyIPv4().getAggregateTimer());
                modified = true;
            }
            if (Objects.nonNull(bgp.getAddressFamilyIPv4().getBgpNextHopTriggerEnable())) {
                bgpGeneralSettings.setBgpNextHopTriggerEnable(bgp.getAddressFamilyIPv4().getBgpNextHopTriggerEnable());
                // The delay is copied only while the trigger is enabled. With enable false, the
                // settings keep their previous delay.
                if (bgp.getAddressFamilyIPv4().getBgpNextHopTriggerEnable()) {
                    bgpGeneralSettings.setBgpNextHopTriggerDelay(bgp.getAddressFamilyIPv4().getBgpNextHopTriggerDelay());
                }
                modified = true;
            }
        } else if (Objects.nonNull(bgp.getAddressFamilyIPv6())) {
            // Reached only when IPv4 is absent. With both families present, IPv4 alone supplies
            // the values.
            if (Objects.nonNull(bgp.getAddressFamilyIPv6().getScanTime())) {
                bgpGeneralSettings.setScanTime(bgp.getAddressFamilyIPv6().getScanTime());
                modified = true;
            }
            if (Objects.nonNull(bgp.getAddressFamilyIPv6().getAggregateTimer())) {
                bgpGeneralSettings.setAggregateTimer(bgp.getAddressFamilyIPv6().getAggregateTimer());
                modified = true;
            }
        }
        if (modified) {
            // The entity returned by the repository update replaces the bgp's reference, so the
            // following BGP save points at the stored settings.
            Function<BGPGeneralSettings, BGPGeneralSettings> updateGSFunction = (bgpGS) -> (configurationEntityRepository.update(BGPGeneralSettings.class, bgpGS, (RepositoryParam) serviceParam));
            final BGPGeneralSettings updatedBGPGeneralSettings = executeWithLockOnGeneralSettings(updateGSFunction, bgpGeneralSettings);
            bgp.setBgpGeneralSettings(updatedBGPGeneralSettings);
        }
    }

    /**
     * Applies func to the settings while holding SINGLETON_LOCK. tryLock does not wait: a busy
     * lock yields VAL.sameOperationInprogress and func is not run. Otherwise the lock is released
     * in finally whether func returns or throws.
     */
    private BGPGeneralSettings executeWithLockOnGeneralSettings(Function<BGPGeneralSettings, BGPGeneralSettings> func,
            BGPGeneralSettings bgpGeneralSettings) throws NGFWApplicationException {
        boolean lockAquired = BGPGeneralSettingsServiceDelegate.SINGLETON_LOCK.tryLock();
        if (lockAquired) {
            try {
                return func.apply(bgpGeneralSettings);
            } finally {
                BGPGeneralSettingsServiceDelegate.SINGLETON_LOCK.unlock();
            }
        } else {
            throw new NGFWApplicationException(new ApplicationException("VAL.sameOperationInprogress"));
        }
    }
}
