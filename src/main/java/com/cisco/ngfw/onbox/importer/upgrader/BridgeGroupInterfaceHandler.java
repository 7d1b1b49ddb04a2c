/*
 * Upgrades imported bridge group interfaces from sources whose version starts with 6.1.0 through
 * 6.4.0. For each selected member, transformObject reloads the stored interface by uuid and sets
 * its mode to BRIDGEGROUPMEMBER, persisting it when the mode changes. It then asks the CLI
 * generator for create commands for that interface in the context of the bridge group. The bridge
 * group entity is returned as given, and other versions are returned without any work.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandGeneratorHandler;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Makes sure that the member interfaces of bridge groups imported from older versions are
 * set to BRIDGEGROUPMEMBER mode and get their CLI generated.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component(value = "BridgeGroupInterfaceHandler")
public class BridgeGroupInterfaceHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory
        .getLogger(BridgeGroupInterfaceHandler.class);

    private final ConfigurationEntityRepository configurationEntityRepository;

    private final CliCommandGeneratorHandler cliCommandGeneratorHandler;

    @Lazy
    @Autowired
    public BridgeGroupInterfaceHandler(final ConfigurationEntityRepository configurationEntityRepository,
        final CliCommandGeneratorHandler cliCommandGeneratorHandler) {

                this.configurationEntityRepository = configurationEntityRepository;
                this.cliCommandGeneratorHandler = cliCommandGeneratorHandler;
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // Exact class comparison, so a subclass of BridgeGroupInterface is rejected too; rejection
        // returns null rather than throwing.
        if (BridgeGroupInterface.class != entityClass) {
            LOGGER.error("Handler is being user for an invalid class: " + entityClass.getSimpleName());
            return null;
        }

        //For versions up to 6.4.0, we must change the InterfaceModeType for the Interface objects used in the bridgegroups
        if (originalSwVersion.startsWith("6.2.3") || originalSwVersion.startsWith("6.2.2")
            || originalSwVersion.startsWith("6.2.1")
            || originalSwVersion.startsWith("6.2.0")
            || originalSwVersion.startsWith("6.1.0") || originalSwVersion.startsWith("6.3.0")
            || originalSwVersion.startsWith("6.4.0")) {
            BridgeGroupInterface bridgeGroupInterface = (BridgeGroupInterface) entity;

            //For each member (originally selectedInterfaces) we need to set the BRIDGEGROUPMEMBER mode.
            RepositoryParam repositoryParam = new RepositoryParam()
                .requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);

            // Only each member's uuid is used, and a stored interface must exist for it; that
            // stored copy is used for both the mode update and CLI generation.
            for (InterfaceBase memberInterface : bridgeGroupInterface.getSelectedInterfaces()) {
                //Fetch the stored interface by its uuid
                InterfaceBase selectedInterface = configurationEntityRepository
                    .getObjectByUuid(InterfaceBase.class, memberInterface.getUuid(),
                        repositoryParam);

                //If the interface is not already a bridgegroup member, update it
                if (selectedInterface.getMode() != InterfaceModeType.BRIDGEGROUPMEMBER) {
                    // The mode is written and persisted only when it differs, so an interface
                    // already in BRIDGEGROUPMEMBER mode is not persisted again.
                    selectedInterface.setMode(InterfaceModeType.BRIDGEGROUPMEMBER);
                    configurationEntityRepository
                        .persist(InterfaceBase.class, selectedInterface, repositoryParam);
                }

                // A new delta context tied to the bridge group is built for each member, and
                // onCreate runs for every member whether or not its mode changed.
                CrudDeltaGenContext deltaGenContext = new CrudDeltaGenContext(bridgeGroupInterface,
                    configurationEntityRepository, param);
                cliCommandGeneratorHandler
                    .onCreate(InterfaceBase.class, selectedInterface, deltaGenContext);
            }
        }

        // Returns the incoming entity itself; no parent transformObject is called.
        return entity;
    }

}
