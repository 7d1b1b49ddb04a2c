/*
 * Upgrades exported remote-access VPN group policies to the current model during import. For
 * exports from 6.2.x or 6.3.0, transformTree reshapes the raw JSON: it renames idleTimeout to
 * vpnIdleTimeout and nests proxyServer and proxyPort under proxy. For the same exports, updateJson
 * rewrites the type field to ravpngrouppolicy and getModelClassOfTransformedTree makes the result
 * deserialize as RaVpnGroupPolicy. After deserialization, transformObject drops a proxy that has
 * no server host, for the versions isBelow680Version accepts. A separate public entry point,
 * updateGroupPolicyAttributesFromAnyConnectProfileJson, loads a stored policy, copies DNS servers,
 * domain name and split-tunnel networks from a profile JSON onto it, and persists it.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This class defines the transformations to be applied to the root RaVpnGroupPolicyHandler and sub types and to the refs
 * when the original version is below 6.4.0
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("RaVpnGroupPolicyHandler")
public class RaVpnGroupPolicyHandler extends ConfigEntityHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnGroupPolicyHandler.class);
    /**
     * updateJson compares this value ignoring case, so any capitalization of the old type string
     * is rewritten.
     */
    private static final String ANY_CONNECT_GROUP_POLICY = "anyconnectgrouppolicy";
    private static final String TYPE = "type";
    private static final String RAVPN_GROUP_POLICY = "ravpngrouppolicy";
    private static final String IDLE_TIMEOUT = "idleTimeout";
    private static final String VPN_IDLE_TIMEOUT = "vpnIdleTimeout";
    private static final String PROXY = "proxy";
    private static final String PROXY_SERVER = "proxyServer";
    private static final String PROXY_PORT = "proxyPort";
    private static final String SERVER_HOST = "serverHost";
    private static final String PORT = "port";
    /**
     * Seed for the nested proxy object. It is parsed anew on every call, so each policy gets its
     * own ObjectNode rather than sharing one mutable node.
     */
    private static final String SERVER_HOST_PORT_JSON = "{\"type\":\"serverhostandport\"}";
    private static final String DNS_SERVERS = "dnsServers";
    private static final String DOMAIN_NAME = "domainName";
    private static final String ID = "id";
    private static final String SPLIT_TUNNEL = "splitTunnel";

    /**
     * Used only by the profile path and its helpers, to load and persist policies, create DNS
     * server groups and look up network objects.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * This method converts the AnyConnectGroupPolicy Json to RaVpnGroupPolicyJson if the origin Version is below
     * 6.4.0
     *
     * @param <T>                       Persistence Entity Type.
     * @param entityClass               Class of Object being transformed
     * @param objectMapper              Mapper used to build Json nodes
     * @param anyConnectGroupPolicyJson Json Tree for transformed object
     * @param originalSwVersion         Version of On-box software from which export was taken
     * @param handlersMap               Handlers used in upgrade process
     * @param context                   Import context
     * @param param                     Upgrader Param
     * @return transformed Json Tree
     * @throws NGFWApplicationException if the transformation fails
     */
    @Override public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
            JsonNode anyConnectGroupPolicyJson, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
            ImporterParam param)
            throws NGFWApplicationException {
        // This is a prefix match on the version string, so "6.3.0-83" counts as old while "6.4.0"
        // does not. Newer exports go straight to the base transformation unchanged.
        if (isBelow640Version(originalSwVersion)) {
            return transformAnyConnectGroupPolicyJsonToRaVpnGroupPolicyJson(entityClass, objectMapper,
                    anyConnectGroupPolicyJson, originalSwVersion, handlersMap, context, param);
        }
        return super.transformTree(entityClass, objectMapper, anyConnectGroupPolicyJson, originalSwVersion,
                handlersMap, context, param);
    }

    @Override public Class<? extends IdEntity> getModelClassOfTransformedTree(
            Class<? extends IdEntity> originalModelClass, String originalJson, String originalSwVersion,
            JsonNode transJsonTree) throws NGFWApplicationException {
        // Old exports still carry the legacy type, so the model class is forced here.
        // transformTree has already reshaped the tree into RaVpnGroupPolicy's field layout.
        if (isBelow640Version(originalSwVersion)) {
            return RaVpnGroupPolicy.class;
        }
        return super.getModelClassOfTransformedTree(originalModelClass, originalJson, originalSwVersion, transJsonTree);
    }

    private <T extends Entity> JsonNode transformAnyConnectGroupPolicyJsonToRaVpnGroupPolicyJson(
            Class<T> entityClass,
            ObjectMapper objectMapper, JsonNode json, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {
        // The renames happen on the raw tree, in place, before the base transformation runs. The
        // base step and the later deserialization therefore see only the new field names.
        renameAttributeInJsonNode(json, IDLE_TIMEOUT, VPN_IDLE_TIMEOUT);
        moveProxyServerAndProxyPortToNestedEntity(json, objectMapper);
        return super.transformTree(entityClass, objectMapper, json, originalSwVersion, handlersMap,
                context, param);
    }

    /*
     * This method moves proxyServer and proxyPort into the nested proxy entity.
     *
     * @param node
     *
     * @param objectMapper
     */
    private void moveProxyServerAndProxyPortToNestedEntity(JsonNode node, ObjectMapper objectMapper) {
        // The cast requires the policy JSON to be an object node. Both legacy fields are removed
        // unconditionally, so a proxyPort without a proxyServer is dropped rather than carried
        // over.
        ObjectNode groupPolicy = (ObjectNode) node;
        JsonNode proxyServer = groupPolicy.remove(PROXY_SERVER);
        JsonNode proxyServerPort = groupPolicy.remove(PROXY_PORT);
        if (proxyServer != null) {
            // Example: {"proxyServer":S,"proxyPort":80} becomes
            // {"proxy":{"type":"serverhostandport","serverHost":S,"port":80}}. If proxyPort was
            // absent, Jackson stores a JSON null for port.
            ObjectNode serverHostAndPort = (ObjectNode) stringToJsonNode(objectMapper, SERVER_HOST_PORT_JSON);
            serverHostAndPort.set(SERVER_HOST, proxyServer);
            serverHostAndPort.set(PORT, proxyServerPort);
            groupPolicy.set(PROXY, serverHostAndPort);
        }
    }

    /**
     * Adds the type field, or overwrites it, in place on the given node.
     */
    private void setTypeToRAVpnGroupPolicy(JsonNode node) {
        ObjectNode obj = (ObjectNode) node;
        obj.set(TYPE, TextNode.valueOf(RAVPN_GROUP_POLICY));
    }

    /**
     * Matches by prefix against a fixed list: 6.2.0 through 6.2.3, plus 6.3.0. Any other string is
     * not treated as old. The version string must not be null.
     */
    private boolean isBelow640Version(String originalSwVersion) {
        return originalSwVersion.startsWith("6.2.3") ||
                originalSwVersion.startsWith("6.2.2") ||
                originalSwVersion.startsWith("6.2.1") ||
                originalSwVersion.startsWith("6.2.0") ||
                originalSwVersion.startsWith("6.3.0");
    }

    @Override public JsonNode updateJson(
            JsonNode node,
            String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException {
        JsonNode type = node.get(TYPE);
        // Only the type is rewritten here. The null check skips nodes that carry no type field,
        // and the base updateJson runs in every case.
        if (isBelow640Version(originalSwVersion) && type != null && ANY_CONNECT_GROUP_POLICY
                .equalsIgnoreCase(type.asText())) {
            setTypeToRAVpnGroupPolicy(node);
        }
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }

    /**
     * Loads the stored policy by the id in groupPolicyNode, moves the profile settings onto that
     * entity, then persists it. The type rewrite edits only the passed JSON node, not the loaded
     * entity. A missing profile field leaves the matching policy setting unchanged.
     */
    public void updateGroupPolicyAttributesFromAnyConnectProfileJson(
            IdEntityImportContext context,
            JsonNode groupPolicyNode,
            JsonNode anyConnectProfileJson,
            ImporterParam param, JsonNode insideNetworks) {
        RaVpnGroupPolicy groupPolicy = configurationEntityRepository
                .getObjectByUuid(RaVpnGroupPolicy.class, groupPolicyNode.get(ID).asText(), param);
        setTypeToRAVpnGroupPolicy(groupPolicyNode);
        moveDNSServerGroupFromAnyConnectProfileJson(groupPolicy, anyConnectProfileJson, param);
        moveDefaultDomainNameFromAnyConnectProfileJson(groupPolicy, anyConnectProfileJson);
        moveSplitTunnelAndInsideNetworksFromAnyConnectProfileJson(groupPolicy, anyConnectProfileJson, insideNetworks,
                param);
        LOGGER.info("Persisting Ravpn GroupPolicy in DB, after moving");
        // Persisting is the last step, after the DNS group has been created on its own, so the
        // saved policy references a group that is already stored.
        configurationEntityRepository.persist(RaVpnGroupPolicy.class, groupPolicy, param);
    }

    private void moveDNSServerGroupFromAnyConnectProfileJson(RaVpnGroupPolicy groupPolicy,
            JsonNode anyConnectProfileJson, ImporterParam param) {

        // When present, dnsServers must be a JSON array of address strings, or the cast fails. An
        // absent field leaves the policy's DNS group untouched.
        ArrayNode dnsServersNode = (ArrayNode) anyConnectProfileJson.get(DNS_SERVERS);
        if (dnsServersNode != null) {
            DNSServerGroup dnsServerGroup = new DNSServerGroup();
            dnsServerGroup.setUuid(UUID.randomUUID().toString());
            // The group gets a fresh random UUID and a name derived from the policy; for example,
            // policy "Sales" yields group "Sales_dnsServers".
            dnsServerGroup.setName(groupPolicy.getName() + "_" + DNS_SERVERS);
            List<DNSServer> dnsServers = new ArrayList<>();
            dnsServerGroup.setDnsServers(dnsServers);
            for (JsonNode dnsServerIp : dnsServersNode) {
                DNSServer dnsServer = new DNSServer();
                dnsServer.setIpAddress(dnsServerIp.asText());
                dnsServers.add(dnsServer);
            }
            // The instance returned by create, not the local one, is attached to the policy.
            dnsServerGroup = configurationEntityRepository.create(DNSServerGroup.class, dnsServerGroup, param);
            groupPolicy.setDnsServerGroup(dnsServerGroup);
        }

    }

    private void moveDefaultDomainNameFromAnyConnectProfileJson(RaVpnGroupPolicy groupPolicy,
            JsonNode anyConnectProfileJson) {
        JsonNode domainNameNode = anyConnectProfileJson.get(DOMAIN_NAME);
        // asText turns a non-text value into its text form, so a numeric domainName would be
        // stored as digits.
        if (domainNameNode != null) {
            groupPolicy.setDefaultDomainName(domainNameNode.asText());
        }
    }

    private void moveSplitTunnelAndInsideNetworksFromAnyConnectProfileJson(RaVpnGroupPolicy groupPolicy,
            JsonNode anyConnectProfileJson, JsonNode insideNetworksNode, ImporterParam param) {
        JsonNode splitTunnel = anyConnectProfileJson.get(SPLIT_TUNNEL);
        // asBoolean is true for a JSON true, the text "true" or a non-zero number. Anything else,
        // or a missing field, leaves split tunnelling unchanged.
        boolean isSplitTunnelEnabled = splitTunnel != null && splitTunnel.asBoolean();
        if (isSplitTunnelEnabled && insideNetworksNode != null && insideNetworksNode.isArray()) {
            // The TreeSets keep the networks in NetworkObject's natural order and drop entries
            // that compare equal.
            SortedSet<NetworkObject> ipv4Networks = new TreeSet<>();
            SortedSet<NetworkObject> ipv6Networks = new TreeSet<>();
            segregateToIpv4AndIpv6NetworkObject(ipv4Networks, ipv6Networks, (ArrayNode) insideNetworksNode, param);
            // A family with no qualifying networks keeps its existing tunnel setting. For example,
            // if only IPv4 networks are found, only the IPv4 side is set to TUNNEL_SPECIFIED.
            if (!ipv4Networks.isEmpty()) {
                groupPolicy.setIpv4SplitTunnelSetting(RaVpnGroupPolicy.TunnelSettingEnum.TUNNEL_SPECIFIED);
                groupPolicy.setIpv4SplitTunnelNetworks(ipv4Networks);
            }
            if (!ipv6Networks.isEmpty()) {
                groupPolicy.setIpv6SplitTunnelSetting(RaVpnGroupPolicy.TunnelSettingEnum.TUNNEL_SPECIFIED);
                groupPolicy.setIpv6SplitTunnelNetworks(ipv6Networks);
            }
        }
    }

    private void segregateToIpv4AndIpv6NetworkObject(SortedSet<NetworkObject> ipv4Networks,
            SortedSet<NetworkObject> ipv6Networks, ArrayNode insideNetworks, ImporterParam param) {
        for (JsonNode insideNetwork : insideNetworks) {
            NetworkObject network = configurationEntityRepository
                    .getObjectByUuid(NetworkObject.class, insideNetwork.get(ID).asText(), param);
            // Ids that resolve to nothing, and network objects whose subtype is not NETWORK, are
            // skipped without error. Each entry of insideNetworks must carry an id field.
            if (network != null && network.getSubType() == NetworkObjectType.NETWORK) {
                if (network.getIsIPV4()) {
                    ipv4Networks.add(network);
                } else {
                    ipv6Networks.add(network);
                }
            }
        }
    }

    @Override public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // The base transformation runs first, so the proxy check sees the fully transformed
        // entity.
        entity = super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
        // A proxy without a server host is removed; a proxy that has a host is kept as it is.
        if (isBelow680Version(originalSwVersion) && entity instanceof RaVpnGroupPolicy &&
                ((RaVpnGroupPolicy) entity).getProxy() != null &&
                ((RaVpnGroupPolicy) entity).getProxy().getServerHost() == null) {
            LOGGER.info("server host is null, setting proxy object to null");
            // The browser proxy type is changed to NO_MODIFY before the proxy is cleared, so the
            // policy is never left set to use a server that no longer exists.
            if (RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER.equals(
                    ((RaVpnGroupPolicy) entity).getBrowserProxyType())) {
                LOGGER.info("server host is null and browser proxy is use-server, setting it to no-modify");
                ((RaVpnGroupPolicy) entity).setBrowserProxyType(RaVpnGroupPolicy.BrowserProxyTypeEnum.NO_MODIFY);
            }
            ((RaVpnGroupPolicy) entity).setProxy(null);
        }
        return entity;
    }

    /**
     * Extends the pre-6.4.0 list with prefixes for 6.4.0, 6.5.0, and any 6.6.x or 6.7.x string.
     * For example, "6.7.0" is accepted and "6.8.0" is not.
     */
    public boolean isBelow680Version(String originalSwVersion) {
        return isBelow640Version(originalSwVersion) ||
                originalSwVersion.startsWith("6.4.0") ||
                originalSwVersion.startsWith("6.5.0") ||
                originalSwVersion.startsWith("6.6.0") ||
                originalSwVersion.startsWith("6.6.") ||
                originalSwVersion.startsWith("6.7.");
    }
}
