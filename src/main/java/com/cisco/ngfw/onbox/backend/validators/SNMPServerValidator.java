/*
 * Validates the single SNMP server configuration before it is created or updated, collecting each
 * problem as a MessageData entry instead of stopping at the first one. Create first rejects the
 * request if any SNMP server already exists. Update first rejects a changed name by comparing it
 * with the stored copy. Both then run the shared checks on the community string and the trap list,
 * appending to the one list that the entry method returns. Whether a trap is allowed depends on
 * the hardware profile read from a JVM system property.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPServer;
import com.cisco.ngfw.onbox.models.snmp.SNMPTrap;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SNMPServerValidator extends ConfigEntityValidator<SNMPServer> {

    private static Logger logger = LoggerFactory.getLogger(SNMPServerValidator.class);

    /**
     * Location keys attached to each message so the error points at the offending field of the
     * server.
     */
    private final static String NAME_LOCATION = "smnpserver.name";
    private final static String COMMUNITY_LOCATION = "smnpserver.community";
    private final static String TRAPS_LOCATION = "smnpserver.traps";

    /**
     * Traps rejected only when the hardware profile marks a virtual platform; every other trap
     * passes regardless of platform.
     */
    private static final Set<SNMPTrap> UNSUPPORTED_TRAPS_ON_VIRTUAL_PLATFORM =
            EnumSet.of(SNMPTrap.FRU_INSERT,
                        SNMPTrap.FRU_REMOVE,
                        SNMPTrap.CONFIG_CHANGE);

    /**
     * Maps each unsupported trap to its message key; it holds exactly the three members of the set
     * above, so a lookup for a trap that passed the set check always finds a key.
     */
    private static final ImmutableMap<SNMPTrap, String> SNMP_TRAP_MESSAGE_TEMPLATE =
            ImmutableMap.<SNMPTrap, String>builder()
                    .put(SNMPTrap.FRU_INSERT, "VAL.snmpFruInsertTrapNotSupportedOnVirtualPlatform")
                    .put(SNMPTrap.FRU_REMOVE, "VAL.snmpFruRemoveTrapNotSupportedOnVirtualPlatform")
                    .put(SNMPTrap.CONFIG_CHANGE, "VAL.snmpConfigChangeTrapNotSupportedOnVirtualPlatform")
                    .build();


    @Override
    protected List<MessageData> validateCreate(ActionType action, SNMPServer entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        logger.info("SNMPServerValidator validate create");
        // Uniqueness runs before the field checks, but both write to the same list, so an invalid
        // community is still reported alongside the duplicate-server message.
        validateUniqueness(constraintViolations, context);
        validate(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SNMPServer entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        logger.info("SNMPServerValidator validate update");
        // The name check is done only on update; on create the stored copy it compares against
        // does not exist yet.
        validateNameWasNotUpdated(entity, constraintViolations, context);
        validate(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Dependent changes never produce violations here; an empty list is returned rather than null.
     */
    @Override
    protected List<MessageData> validateDependentChange(SNMPServer entity, ConfigEntity target, String relName,
                                                   int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        return constraintViolations;
    }

    private void validateTrapSupported(SNMPServer entity, SNMPTrap trapName, List<MessageData> constraintViolations) {
        // Matched by substring, so any profile value containing "virtual-platform" counts as
        // virtual.
        String property = System.getProperty("application.hwprofile");
        if (property.contains("virtual-platform")) {
            if (UNSUPPORTED_TRAPS_ON_VIRTUAL_PLATFORM.contains(trapName)) {
                logger.info("Trap {} is not supported on vFTD", trapName);
                // The message points at the traps field as a whole, not at the single entry, so
                // two unsupported traps give two messages with the same location.
                constraintViolations.add(new MessageData(SNMP_TRAP_MESSAGE_TEMPLATE.get(trapName), TRAPS_LOCATION, entity));
            }
        }
    }

    private void validateTraps(SNMPServer entity, List<MessageData> constraintViolations) {
        logger.info("In validateTraps");
        if (entity.getTraps() == null) {
            return;
        }
        // Each trap is checked on its own, giving one message per unsupported entry; a null trap
        // list is treated as no traps.
        entity.getTraps().stream().forEach(trap -> validateTrapSupported(entity, trap, constraintViolations));
    }


    private void validate(SNMPServer entity, List<MessageData> constraintViolations, ValidationContext context) {
        logger.info("SNMPServerValidator validate");
        validateCommunity(entity, constraintViolations, context);
        validateTraps(entity, constraintViolations);
    }

    private void validateCommunity(SNMPServer entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Assumes the community and its encrypted string are always present. The limit is 32
        // characters, e.g. 33 fails, and any space fails. A community that arrives through upgrade
        // or config import/export is held encrypted and is decrypted first, as a user's password is.
        String encryptedString = entity.getCommunity().getEncryptedString();
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            encryptedString = EncryptionUtil.decrypt(encryptedString);
        }
        logger.info("SNMPServerValidator validateCommunity");
        // A community of exactly 32 characters with no space passes.
        if ((encryptedString.length() > 32) || (encryptedString.contains(" "))) {
            constraintViolations.add(new MessageData("VAL.snmpInvalidCommunityString",COMMUNITY_LOCATION, entity));
        }
    }

    private void validateUniqueness(List<MessageData> constraintViolations, ValidationContext context) {
        logger.info("SNMPServerValidator validateUniqueness");
        // Looks up all SNMP servers visible under the request's parameters; the message added
        // below carries the CREATE action name as its argument and no field location.
        Collection<SNMPServer> snmpServers = context.getAll(SNMPServer.class, context.getParam());
        if (!snmpServers.isEmpty()) {
            // only one SNMP server may exist
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
        }
    }

    private void validateNameWasNotUpdated(SNMPServer entity, List<MessageData> constraintViolations, ValidationContext context) {
        logger.info("SNMPServerValidator validate name cannot be updated");
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName());
        // Reloads the stored server by UUID through the inherited repository, passing only the
        // requesting user name, so the comparison is against persisted state rather than the
        // incoming entity.
        SNMPServer snmpServer = configurationEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), contextParam);
        // notEqual treats two nulls as equal and a null against a non-null name as a change.
        if (ObjectUtils.notEqual(snmpServer.getName(), entity.getName())) {
            constraintViolations.add(new MessageData("VAL.snmpServerNameCannotBeUpdated",NAME_LOCATION, entity));
        }
    }
}
