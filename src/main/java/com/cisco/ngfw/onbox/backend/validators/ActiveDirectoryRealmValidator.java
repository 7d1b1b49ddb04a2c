/*
 * Validates Active Directory realms on create and update by running the base identity realm checks
 * first and then two realm-specific checks. Each stage runs only if no message has been added yet,
 * so the result holds messages from a single stage. The first specific check compares the realm's
 * primary domain with every other AD realm in the context. The second looks for repeated host and
 * port pairs among the realm's own directory configurations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("ActiveDirectoryRealmValidator")
public class ActiveDirectoryRealmValidator extends LDAPRealmValidator<ActiveDirectoryRealm> {

    private static Logger logger = LoggerFactory.getLogger(ActiveDirectoryRealmValidator.class);

    /**
     * The cast to IdentityRealmBase calls the base-type overload instead of recursing into this
     * method. Its list is reused, and each later stage is skipped once that list has any entry.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, ActiveDirectoryRealm entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateCreate(action, (IdentityRealmBase) entity, context);

        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }

        validateAdPrimaryDomain(entity, context, constraintViolations);
        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }
        validateDirectoryConfigurations(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Same staged order as validateCreate, starting from the base-type update overload.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, ActiveDirectoryRealm entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateUpdate(action, (IdentityRealmBase) entity, context);

        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }

        validateAdPrimaryDomain(entity, context, constraintViolations);
        if (!constraintViolations.isEmpty()) {
            return constraintViolations;
        }
        validateDirectoryConfigurations(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Compares the primary domain, ignoring case, against every AD realm in the context and skips
     * the realm with this entity's uuid, so an update does not clash with itself. The first clash
     * is reported with that realm's name and ends the scan.
     */
    private void validateAdPrimaryDomain(ActiveDirectoryRealm entity, ValidationContext context, List<MessageData> constraintViolations) {
        String adPrimaryDomain = entity.getAdPrimaryDomain();
        String uuid = entity.getUuid();
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<ActiveDirectoryRealm> realms = context.getAll(ActiveDirectoryRealm.class, contextParam);
        for (ActiveDirectoryRealm realm : realms) {
            if (realm.getAdPrimaryDomain().equalsIgnoreCase(adPrimaryDomain) && !realm.getUuid().equalsIgnoreCase(uuid)) {
                constraintViolations.add(new MessageData("VAL.identityRealmDuplicateADPrimaryDomain", entity, new String[]{realm.getName()}));
                return;
            }
        }
    }

    /**
     * The key is the lower-cased hostname followed directly by the port, so DC1 and dc1 on port
     * 389 collide. Only the first repeat is reported.
     */
    private void validateDirectoryConfigurations(ActiveDirectoryRealm entity, List<MessageData> constraintViolations) {

        List<DirectoryConfiguration> directoryConfigurations = entity.getDirectoryConfigurations();
        Set<String> duplicates = new HashSet<>();

        for (DirectoryConfiguration directoryConfiguration : directoryConfigurations) {
            if (!duplicates.add(directoryConfiguration.getHostname().toLowerCase()+directoryConfiguration.getPort()) ) {
                constraintViolations.add(new MessageData("VAL.identityRealmDuplicateAD", entity,
                        new String[]{directoryConfiguration.getHostname(), Integer.toString(directoryConfiguration.getPort())}));
                return;
            }
        }
    }
}
