/*
 * Validates a policy that lists flex config objects before it is created or updated. Create and
 * update both run validateConstraints. It first checks the object list for null or unsaved
 * entries. It then queries the configuration repository for Smart CLI entities and the DHCP relay
 * service, and rejects blacklisted objects when either feature is in use. Create also calls
 * checkSingleton, so a second policy is refused once one exists. Violations are collected as
 * message keys in one returned list rather than thrown.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPRelayService;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlexConfigPolicyValidator extends ConfigEntityValidator<FlexConfigPolicy> {

    /**
     * Repository used for every lookup in this class: Smart CLI entities, the DHCP relay service
     * and existing policies.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public FlexConfigPolicyValidator(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    private static final Logger LOGGER = Logger.getLogger(FlexConfigPolicyValidator.class);

    /**
     * Collects every violation found rather than stopping at the first, except when the object
     * list itself is null.
     */
    private List<MessageData> validateConstraints(FlexConfigPolicy flexConfigPolicy, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // A null list yields one violation and returns at once, skipping the repository lookups;
        // an empty list passes this check.
        if (flexConfigPolicy.getFlexConfigObjects() == null) {
            LOGGER.error("Flex Config blocks can be empty but not null");
            constraintViolations.add(new MessageData("VAL.invalidFlexCliNoBlocks"));
            return constraintViolations;
        }
        // Each null entry or entry without a uuid adds its own violation, naming the object by its
        // name or by the text "null"; checking continues afterwards.
        flexConfigPolicy.getFlexConfigObjects().stream().filter(fcb -> fcb == null || fcb.getUuid() == null)
            .forEach(fcb -> {
                LOGGER.error("Expected a persisted FlexConfigObject instance");
                constraintViolations.add(new MessageData("VAL.invalidFlexCliBlockNotFound", new String[] {
                    fcb == null ? "null" : fcb.getName()
                }));
            });

        // Fetched with the caller's repository parameters; OSPF and OSPF interface settings are
        // ignored below, so only other Smart CLI entities count toward a conflict, and a null
        // entity collection counts as empty.
        EntityList<SmartCLIEntity> entityList =
            configurationEntityRepository.getAll(SmartCLIEntity.class, (RepositoryParam)context.getParam());

        // if smart cli entity exist on the fdm side, we need to run through the fcb(list of fcb.)
        if (((Collection<SmartCLIEntity>)Optional.ofNullable(entityList.getEntities()).orElse(Collections.emptyList()))
            .stream().anyMatch(e -> (!OSPF.class.isInstance(e)) && (!OSPFInterfaceSettings.class.isInstance(e)))
            && flexConfigPolicy.getFlexConfigObjects().stream().anyMatch(fcb -> fcb != null && fcb.getIsBlacklisted())) {
            LOGGER.error(
                "Attempt made to add a blacklisted Flexconfig object to the policy after configuring a potential conflicting feature in SmartCli");
            constraintViolations.add(new MessageData("VAL.conflictingFlexConfigPolicy"));
        }

        // If DHCPRelay agent status is enabled, we need to prevent adding any flex config blacklisted sections.
        EntityList<DHCPRelayService> entities =
            configurationEntityRepository.getAll(DHCPRelayService.class, (RepositoryParam)context.getParam());

        if (entities != null && entities.getEntities().size() > 0) {
            // Only the first relay service returned is examined; a violation needs at least one
            // agent with IPv4 or IPv6 relay enabled and at least one blacklisted object in the
            // policy.
            DHCPRelayService dhcpRelayService = entities.getEntities().iterator().next();

            if (dhcpRelayService.getAgents() != null && dhcpRelayService.getAgents().size() > 0) {
                if ((dhcpRelayService.getAgents().stream().anyMatch(d -> d.isEnableIpv4Relay())
                    || dhcpRelayService.getAgents().stream().anyMatch(d -> d.isEnableIpv6Relay()))
                    && flexConfigPolicy.getFlexConfigObjects().stream()
                        .anyMatch(fcb -> (fcb != null && fcb.getIsBlacklisted()))) {
                    LOGGER.error(
                        "An attempt was made to add a blacklisted Flexconfig object to the policy after configuring the DHCPRelay Service.");
                    constraintViolations.add(new MessageData("VAL.conflictingFlexConfigPolicyDHCPRelay"));
                }
            }
        }
        return constraintViolations;
    }

    /**
     * Looks up existing policies for the same user with numRefLevels(0), so referenced entities
     * are not loaded; finding any policy adds an invalid-action violation for CREATE to the given
     * list.
     */
    private void checkSingleton(ValidationContext context, List<MessageData> constraintViolations) {
        RepositoryParam repositoryParam =
            new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(0);
        Collection<FlexConfigPolicy> containerList =
            configurationEntityRepository.getAll(FlexConfigPolicy.class, repositoryParam).getEntities();
        if (containerList.size() > 0) {
            MessageData messageData =
                new MessageData("VAL.invalidAction", new String[] {ActionType.CREATE.toString()});
            LOGGER.error("Attempting to create another flex config group");
            constraintViolations.add(messageData);
        }
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, FlexConfigPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateConstraints(entity, context);
        // Runs after the constraint checks and appends to their list, so both kinds of violation
        // come back together.
        checkSingleton(context, constraintViolations);
        return constraintViolations;
    }

    /**
     * Update does not call checkSingleton; that check fails whenever any policy exists, which
     * would include the one being updated.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, FlexConfigPolicy entity, ValidationContext context) {
        // validate constraints
        return validateConstraints(entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(FlexConfigPolicy entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Returns null here, not an empty list.
        return null;
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, FlexConfigPolicy entity, ValidationContext context) {
        // Import performs no checks and returns an empty list.
        return new ArrayList<>();
    }
}
