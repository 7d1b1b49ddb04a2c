/*
 * Upgrades imported BGP configuration from older software versions. For sources whose version
 * starts with 6.1.0 through 6.4.0, transformTree splits the raw BGP JSON tree: timer,
 * graceful-restart, best-path, flag and maxas values are moved out of the tree into a new
 * BGPGeneralSettings entity named after the BGP object, and address-family timers are copied into
 * it. That settings entity is created before the BGP entity that references it. For other versions
 * the tree goes to the parent RoutingProtocolHandler. transformObject handles sources through
 * 6.5.0 by setting the VRF id and router-id flag and updating the first stored BGPGeneralSettings
 * with address-family timers, then delegates to the parent.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportSanitizer;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPBestPath;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGracefulRestart;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPTimers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component(value = "BGPUpgradeHandler")
public class BGPUpgradeHandler extends RoutingProtocolHandler {

    /**
     * Same repository instance that is handed to the parent constructor; used here to create, read
     * and persist entities directly.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Applied to each entity with the shared import context just before that entity is created.
     */
    private IdEntityImportSanitizer importSanitizer;

    /**
     * Keys of the pre-6.5.0 BGP JSON tree and of its address-family nodes; description and
     * asNumber stay in the tree, while the timer, restart, best-path, flag and maxas keys are
     * removed from it.
     */
    private static final String BGP_DESCP = "description";

    private static final String BGP_SETTING_TIMER = "bgpTimers";

    private static final String BGP_SETTING_GRACEFUL_RESTART = "bgpGracefulRestart";

    private static final String BGP_SETTING_BEST_PATH = "bgpBestPath";

    private static final String BGP_SETTING_AS_NUMBER = "asNumber";

    private static final String BGP_SETTING_MAXAS_LIMIT = "maxasLimit";

    private static final String BGP_SETTING_LOGNEIGHBOR = "logNeighborChanges";

    private static final String BGP_SETTING_TRANSPATHMTUDISCOVERY = "transportPathMtuDiscovery";

    private static final String BGP_SETTING_FASTEXTFALLOVER = "fastExternalFallOver";

    private static final String BGP_SETTING_ENFORCEFIRSTAS = "enforceFirstAs";

    private static final String BGP_SETTING_ASNOTATIONDOT = "asnotationDot";

    /**
     * Appended to the BGP name to form the settings entity name, e.g. a BGP named "core" gives
     * "coregeneralSetting".
     */
    private static final String BGP_SETTING_NAME_SUFFIX = "generalSetting";

    private static final String BGP_ADDRESSFAMILY_IPV4 = "addressFamilyIPv4";

    private static final String BGP_ADDRESSFAMILY_IPV6 = "addressFamilyIPv6";

    private static final String BGP_SETTING_SCAN_TIME = "scanTime";

    private static final String BGP_SETTING_AGGREGATE_TIMER = "aggregateTimer";

    private static final String BGP_SETTING_NXT_HOP_DELAY = "bgpNextHopTriggerDelay";

    private static final String BGP_SETTING_NXT_HOP_ENABLE = "bgpNextHopTriggerEnable";

    private static final Logger LOGGER = Logger.getLogger(BGPUpgradeHandler.class);

    /**
     * Spring passes the repository to both the parent and this class's own field, so both work
     * with one instance.
     */
    @Autowired
    public BGPUpgradeHandler(final ConfigurationEntityRepository repository,
        IdEntityImportSanitizer importSanitizer) {
        super(repository);
        this.configurationEntityRepository = repository;
        this.importSanitizer = importSanitizer;
    }

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
        JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
        IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // Guard: entityClass must be BGP or a subtype; any other class is rejected with
        // VAL.upgradeIncorrectTypeInvocation before the tree is touched.
        if (!BGP.class.isAssignableFrom(entityClass)) {
            LOGGER.error("BGPHandler does not support types other than BGP");
            throw new NGFWApplicationException(
                new ApplicationException("VAL.upgradeIncorrectTypeInvocation"));
        }
        // Only pre-6.5.0 trees are split; e.g. "6.4.0-102" matches, while "6.5.0-10" goes to the
        // else branch.
        if (isBelow650Version(originalSwVersion)) {
            // The cast assumes the root is a JSON object; the extraction removes fields from this
            // node in place.
            ObjectNode bgpNode = (ObjectNode) jsonRepresentation;
            extractBGPGeneralSettingInputs(bgpNode, param, context, objectMapper);
        } else {
            LOGGER.warn("BGP model changes are done in 6.5.0 hence the BGP model Split changes are applicable to below 6.5.0 versions");
            return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion,
                handlersMap, context, param);
        }

        // Returns null on the split path; by this point both the settings entity and the BGP
        // entity have already been created in the repository.
        return null;
    }

    /**
     * extract the inputs related to BGPGeneralSettings from BGP model
     * Add them to BGPGeneralSettings model
     * Remove the properties, since these need to be moved to BGPGeneralSettings model
     * Create BGPGeneralSettings entity and associate it to BGP model
     *
     * @param bgpNode
     * @param param
     * @param context
     * @param objectMapper
     * @throws NGFWApplicationException
     */
    private void extractBGPGeneralSettingInputs(final ObjectNode bgpNode, final ImporterParam param,
        final IdEntityImportContext context,
        ObjectMapper objectMapper) throws NGFWApplicationException {
        try {
            BGPGeneralSettings
                bgpGeneralSettingEntity = new BGPGeneralSettings();

            // The name is required here because it seeds the settings entity name.
            String bgpName = bgpNode.get("name").asText();

            //make sure name+suffix fits in 128 characters
            String tempBgpName = bgpName + BGP_SETTING_NAME_SUFFIX;
            // Keeps the final name within 128 characters: a 120-character name gives 134, so it is
            // cut to 114 characters plus the 14-character suffix, 128 in total; a 113-character
            // name gives 127 and is kept whole.
            if (tempBgpName.length() >= 128) {
                bgpName = bgpName.substring(0, 128 - BGP_SETTING_NAME_SUFFIX.length());
            }
            bgpGeneralSettingEntity.setName(bgpName + BGP_SETTING_NAME_SUFFIX);
            /**
             * set the remove values to BGPGeneralSettings
             * And, we need to remove the properties from BGP node.
             */
            JsonNode bgpTimerNode = bgpNode.remove(BGP_SETTING_TIMER);
            // remove returns null for an absent key and a NullNode for explicit JSON null; both
            // leave the settings field unset, and the key is gone from the tree either way, so the
            // later BGP deserialization does not see it.
            if (bgpTimerNode != null && !(bgpTimerNode instanceof NullNode)) {
                BGPTimers bgpTimers = objectMapper.treeToValue(bgpTimerNode, BGPTimers.class);
                bgpGeneralSettingEntity.setBgpTimers(bgpTimers);
            }

            JsonNode bgpGracefulRestartNode = bgpNode.remove(BGP_SETTING_GRACEFUL_RESTART);
            if (bgpGracefulRestartNode != null && !(bgpGracefulRestartNode instanceof NullNode)) {
                BGPGracefulRestart bgpGracefulRestart = objectMapper.treeToValue(bgpGracefulRestartNode, BGPGracefulRestart.class);
                bgpGeneralSettingEntity.setBgpGracefulRestart(bgpGracefulRestart);
            }

            JsonNode bgpBestPathNode = bgpNode.remove(BGP_SETTING_BEST_PATH);
            if (bgpBestPathNode != null && !(bgpBestPathNode instanceof NullNode)) {
                BGPBestPath bgpBestPath = objectMapper.treeToValue(bgpBestPathNode, BGPBestPath.class);
                bgpGeneralSettingEntity.setBgpBestPath(bgpBestPath);
            }
            // Each flag is removed and read with asBoolean, which gives true for boolean true or
            // the text "true" and false for other text or boolean false.
            Boolean logNeighborChanges = bgpNode.remove(BGP_SETTING_LOGNEIGHBOR).asBoolean();
            Boolean transportPathMtuDiscovery = bgpNode.remove(BGP_SETTING_TRANSPATHMTUDISCOVERY).asBoolean();
            Boolean fastExternalFallOver = bgpNode.remove(BGP_SETTING_FASTEXTFALLOVER).asBoolean();
            Boolean enforceFirstAs = bgpNode.remove(BGP_SETTING_ENFORCEFIRSTAS).asBoolean();
            Boolean asnotationDot = bgpNode.remove(BGP_SETTING_ASNOTATIONDOT).asBoolean();

            JsonNode maxasLimitNode = bgpNode.remove(BGP_SETTING_MAXAS_LIMIT);
            if (maxasLimitNode != null && !(maxasLimitNode instanceof NullNode)) {
                // intValue gives 0 for a node that is not numeric, so a textual limit is stored as
                // 0.
                bgpGeneralSettingEntity.setMaxasLimit(maxasLimitNode.intValue());
            }
            // description and asNumber are read with get, not remove, so they stay in the tree and
            // end up on both entities.
            JsonNode descpNode = bgpNode.get(BGP_DESCP);
            if (descpNode != null && !(descpNode instanceof NullNode)) {
                bgpGeneralSettingEntity.setDescription(descpNode.asText());
            }
            String asNumber = bgpNode.get(BGP_SETTING_AS_NUMBER).asText();
            bgpGeneralSettingEntity.setAsNumber(asNumber);
            bgpGeneralSettingEntity.setLogNeighborChanges(logNeighborChanges);
            bgpGeneralSettingEntity.setTransportPathMtuDiscovery(transportPathMtuDiscovery);
            bgpGeneralSettingEntity.setFastExternalFallOver(fastExternalFallOver);
            bgpGeneralSettingEntity.setEnforceFirstAs(enforceFirstAs);
            bgpGeneralSettingEntity.setAsnotationDot(asnotationDot);

            // IPV4 and IPV6 address family, IPV4 takes precedence
            JsonNode addressFamilyV4 = bgpNode.get(BGP_ADDRESSFAMILY_IPV4);
            JsonNode addressFamilyV6 = bgpNode.get(BGP_ADDRESSFAMILY_IPV6);
            // IPv4 wins only if it has a scanTime; otherwise IPv6 is tried under the same test,
            // and if neither qualifies the timers stay unset.
            if (Objects.nonNull(addressFamilyV4) && Objects.nonNull(addressFamilyV4.get(BGP_SETTING_SCAN_TIME))) {
                // Values are read as text and parsed, so "60" and 60 both give 60; non-numeric
                // text throws NumberFormatException, which the catch below turns into
                // VAL.bgpUpgradeFailed.
                String scanTime = addressFamilyV4.get(BGP_SETTING_SCAN_TIME).asText();
                Boolean nxtTriggerEnable = addressFamilyV4.get(BGP_SETTING_NXT_HOP_ENABLE).asBoolean();
                String nxtHopTriggerDelay = addressFamilyV4.get(BGP_SETTING_NXT_HOP_DELAY).asText();
                String aggregateTime = addressFamilyV4.get(BGP_SETTING_AGGREGATE_TIMER).asText();

                bgpGeneralSettingEntity.setScanTime(Integer.parseInt(scanTime));
                bgpGeneralSettingEntity.setBgpNextHopTriggerEnable(nxtTriggerEnable);
                bgpGeneralSettingEntity.setAggregateTimer(Integer.parseInt(aggregateTime));
                bgpGeneralSettingEntity.setBgpNextHopTriggerDelay(Integer.parseInt(nxtHopTriggerDelay));

            } else if (Objects.nonNull(addressFamilyV6) && Objects.nonNull(addressFamilyV6.get(BGP_SETTING_SCAN_TIME))) {
                // IPv6 supplies only scan time and aggregate timer; the next-hop trigger fields
                // stay unset in this branch.
                String scanTime = addressFamilyV6.get(BGP_SETTING_SCAN_TIME).asText();
                String aggregateTime = addressFamilyV6.get(BGP_SETTING_AGGREGATE_TIMER).asText();

                bgpGeneralSettingEntity.setScanTime(Integer.parseInt(scanTime));
                bgpGeneralSettingEntity.setAggregateTimer(Integer.parseInt(aggregateTime));
            }

            // create BgpSettings entity
            importSanitizer.sanitizeForImport(bgpGeneralSettingEntity, context, true);
            // The settings entity is created first, and the returned instance replaces the local
            // one, so the BGP entity below links to the stored object.
            bgpGeneralSettingEntity = configurationEntityRepository.create(BGPGeneralSettings.class,
                bgpGeneralSettingEntity, param);

            // create BGP entity
            BGP bgpModelEntity = objectMapper.treeToValue(bgpNode,
                BGP.class);
            // bgpNode no longer holds the moved fields, so the deserialized BGP carries only what
            // was left, and it is linked to the created settings entity.
            bgpModelEntity.setBgpGeneralSettings(bgpGeneralSettingEntity);
            // Identity and state values read from the imported tree are cleared, so none of them
            // is carried into the entity created below.
            bgpModelEntity.setRootNodeId(null);
            bgpModelEntity.setNodeId(null);
            bgpModelEntity.setObjectState(null);
            bgpModelEntity.setUuid(null);
            bgpModelEntity.setVersion(null);

            //Set default VRF Id
            bgpModelEntity.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");

            // The inherited flag follows whether deserialization produced a router id.
            setRouterIdInheritedFlag(bgpModelEntity);

            importSanitizer.sanitizeForImport(bgpModelEntity, context, true);
            configurationEntityRepository.create(BGP.class, bgpModelEntity, param);

        } catch (Exception e) {
            // Any failure, including repository or parse errors, is logged and rethrown as
            // VAL.bgpUpgradeFailed with the cause attached; if it happens after the settings
            // entity was created, that entity already exists.
            LOGGER.error("Something went wrong while transforming a BGP Object", e);
            throw new NGFWApplicationException(
                new ApplicationException("VAL.bgpUpgradeFailed", e));
        }
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
        String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
        IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // Same type guard as transformTree.
        if (!BGP.class.isAssignableFrom(entityClass)) {
            LOGGER.error("BGPUpgradeHandler does not support types other than BGP");
            throw new NGFWApplicationException(
                new ApplicationException("VAL.upgradeIncorrectTypeInvocation"));
        }
        BGP bgpEntity = (BGP) entity;
        // Runs for the pre-6.5.0 prefixes and for 6.5.0; for later versions only the parent
        // transformation applies.
        if (isBelow660Version(originalSwVersion)) {
            // Same fixed VRF id as the one assigned on the tree path.
            bgpEntity.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");
            setRouterIdInheritedFlag(bgpEntity);
            RepositoryParam repositoryParam = new RepositoryParam().requestSource(
                RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);
            // All stored BGPGeneralSettings are loaded, and only the first one returned by the
            // iterator is updated; if none are stored, nothing is persisted.
            EntityList<BGPGeneralSettings> bgpGSObjEntityList = this.configurationEntityRepository
                .getAll(BGPGeneralSettings.class, repositoryParam);
            if (Objects.nonNull(bgpGSObjEntityList)
                && null != bgpGSObjEntityList.getEntities()
                && bgpGSObjEntityList.getEntities().size() > 0) {
                BGPGeneralSettings bgpSettingEntity = bgpGSObjEntityList.getEntities().iterator()
                    .next();
                if (Objects.nonNull(bgpSettingEntity)) {
                    // IPv4 takes precedence and also supplies the next-hop trigger fields; the
                    // IPv6 branch copies only aggregate timer and scan time. Values are copied as
                    // they are, nulls included.
                    if (Objects.nonNull(bgpEntity.getAddressFamilyIPv4())) {
                        bgpSettingEntity.setBgpNextHopTriggerDelay(
                            bgpEntity.getAddressFamilyIPv4().getBgpNextHopTriggerDelay());
                        bgpSettingEntity.setBgpNextHopTriggerEnable(
                            bgpEntity.getAddressFamilyIPv4().getBgpNextHopTriggerEnable());
                        bgpSettingEntity.setAggregateTimer(
                            bgpEntity.getAddressFamilyIPv4().getAggregateTimer());
                        bgpSettingEntity.setScanTime(
                            bgpEntity.getAddressFamilyIPv4().getScanTime());
                    } else if (Objects.nonNull(bgpEntity.getAddressFamilyIPv6())) {
                        bgpSettingEntity.setAggregateTimer(
                            bgpEntity.getAddressFamilyIPv6().getAggregateTimer());
                        bgpSettingEntity.setScanTime(
                            bgpEntity.getAddressFamilyIPv6().getScanTime());
                    }

                    // Persisted even when neither address family is set, in which case the entity
                    // is saved unchanged.
                    configurationEntityRepository
                        .persist(BGPGeneralSettings.class, bgpSettingEntity, repositoryParam);

                }
            }
        }
        // Every version, including the upgraded pre-6.6.0 case, ends in the parent
        // transformObject, whose result is returned.
        return super
            .transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }

    /**
     * True for the pre-6.5.0 prefixes plus any version starting with 6.5.0, e.g. "6.5.0-115";
     * "6.6.0" gives false.
     */
    private boolean isBelow660Version(String originalSwVersion) {
        return isBelow650Version(originalSwVersion) || originalSwVersion.startsWith("6.5.0");
    }

    /**
     * Prefix match against a fixed list: 6.1.0, 6.2.0 to 6.2.3, 6.3.0 and 6.4.0. Versions such as
     * "6.2.4" or "7.0.0" give false; originalSwVersion must not be null.
     */
    private boolean isBelow650Version(String originalSwVersion) {
        return originalSwVersion.startsWith("6.1.0") || originalSwVersion.startsWith("6.2.3")
            || originalSwVersion.startsWith("6.2.2") ||
            originalSwVersion.startsWith("6.2.1") || originalSwVersion.startsWith("6.2.0")
            || originalSwVersion.startsWith("6.3.0") ||
            originalSwVersion.startsWith("6.4.0");
    }

    /**
     * The flag is true exactly when a router id is set and false when it is null.
     */
    private void setRouterIdInheritedFlag(BGP bgpEntity) {
        if (Objects.isNull(bgpEntity.getRouterId())) {
            bgpEntity.setInheritedRouterIdFlag(false);
        }
        else {
            bgpEntity.setInheritedRouterIdFlag(true);
        }
    }
}
