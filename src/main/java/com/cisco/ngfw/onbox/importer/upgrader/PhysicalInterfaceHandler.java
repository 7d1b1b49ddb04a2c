/*
 * Upgrades imported physical interfaces and treats their subinterfaces as contained SubInterface
 * objects in the subInterfaces field. updateJson removes speedCapability from the raw JSON before
 * the inherited update. transformObject returns null for any class not named PhysicalInterface. On
 * an SSP hardware profile importing from one of seven older releases, it sets duplex to AUTO when
 * speed is AUTO and passes the interface to the optional PoE updater. Switchport-mode interfaces
 * always have monitoring turned off, and the container transform then runs.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.PowerOverEthernetInterfaceUpdater;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("PhysicalInterfaceHandler")
public class PhysicalInterfaceHandler extends ContainerEntityHandler<SubInterface> {
    private final static Logger LOGGER = LoggerFactory.getLogger(PhysicalInterfaceHandler.class);

    /**
     * With required=false the field stays null when no updater bean exists, which is why its use
     * below is guarded.
     */
    @Autowired(required = false)
    private PowerOverEthernetInterfaceUpdater poeInterfaceUpdater;


    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass,
                                                T entity,
                                                String originalSwVersion,
                                                Map<String, UpgradeHandler> handlersMap,
                                                IdEntityImportContext context,
                                                ImporterParam param) throws NGFWApplicationException {
        // Simple names are compared rather than classes, so a class named PhysicalInterface in
        // another package would also pass.
        if (!PhysicalInterface.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // The platform comes from the application.hwprofile system property; a profile string
        // containing ssp-platform enables the block below. That block lists seven release
        // prefixes, unlike the OSPF handlers, and 6.5.0 is not among them.
        boolean isSSPPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform");
        // SSP platform importing a configuration from an older release
        if (isSSPPlatform && (originalSwVersion.startsWith("6.2.3") ||
                originalSwVersion.startsWith("6.2.2") ||
                originalSwVersion.startsWith("6.2.1") ||
                originalSwVersion.startsWith("6.2.0") ||
                originalSwVersion.startsWith("6.1.0") ||
                originalSwVersion.startsWith("6.3.0") ||
                originalSwVersion.startsWith("6.4.0"))) {
            PhysicalInterface intf = (PhysicalInterface) entity;
            // Example: an interface with speed AUTO gets duplex AUTO, while one with a fixed speed
            // keeps its imported duplex.
            if (intf != null &&
                intf.getSpeedType().equals(InterfaceSpeedType.AUTO)) {
                LOGGER.info("setting DuplexType to AUTO for interface " + intf.getHardwareName());
                intf.setDuplexType(InterfaceDuplexType.AUTO);
            }

            //The updater bean is optional, so it may be absent
            if (null != poeInterfaceUpdater) {
                // The updater accepts an array, so the single entity is wrapped in a one-element
                // array.
                poeInterfaceUpdater.updatePowerOverEthernetCompatibleInterfaces(new PhysicalInterface[]{(PhysicalInterface)entity});
            }
        }

        // Runs for every release and platform; interfaces in any other mode keep their monitor
        // flag.
        if(((PhysicalInterface)entity).getMode().equals(InterfaceModeType.SWITCHPORT))
        {
        	LOGGER.info("Setting monitor interface flag to false for switchport interfaces");
        	((PhysicalInterface)entity).setMonitorInterface(false);
        }

        // The container superclass handles the rest of the transform, including the contained
        // SubInterface objects.
        return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }

    @Override
    public JsonNode updateJson(JsonNode entityJsonNode,
                               String originalSwVersion,
                               Map<String, UpgradeHandler> handlersMap,
                               ImporterParam param) throws NGFWApplicationException {

        // Precondition: the node is a JSON object, since removal needs ObjectNode; any other node
        // type throws ClassCastException.
        ObjectNode objectNode = (ObjectNode) entityJsonNode;

        // speedCapability is always dropped from imported interfaces
        objectNode.remove("speedCapability");
        // The field is removed before the inherited update, so that update never sees
        // speedCapability.
        return super.updateJson(entityJsonNode, originalSwVersion, handlersMap, param);
    }

    @Override
    public Class<SubInterface> getContainedClass() {
        // Contained children are handled as SubInterface objects.
        return SubInterface.class;
    }

    @Override
    public String getContainedObjectsFieldName() {
        // The field of the interface that holds its subinterfaces.
        return "subInterfaces";
    }

}
