/*
 * Validates Duo LDAP identity sources on create and update. Both run one shared check: the API
 * hostname must match a fixed prefix and suffix, and the name must not duplicate any identity
 * source. Create also rejects a masked secret key. Violations collect in one list, so a single
 * request can report several problems together.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DuoLDAPIdentitySourceValidator extends ConfigEntityValidator<DuoLDAPIdentitySource> {

    /**
     * The hostname must start and end with these, compared after lowercasing. So
     * "API-x.DuoSecurity.com" passes, while "x.duosecurity.com" fails the prefix test and
     * "api-x.example.com" fails the suffix test.
     */
    private static final String API_HOSTNAME_START = "api-";
    private static final String API_HOSTNAME_END = ".duosecurity.com";

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               DuoLDAPIdentitySource entity,
                                               ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);

        // Only create rejects a masked secret key. Update runs just the shared checks, so a masked
        // key on update adds no violation here.
        if(entity.getSecretKey().isMasked()) {
            constraintViolations.add(new MessageData("VAL.cannotCreateWithMask"));
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               DuoLDAPIdentitySource entity,
                                               ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DuoLDAPIdentitySource entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        // No checks run when a related entity changes, and null is returned rather than a list.
        return null;
    }

    private void commonValidation(DuoLDAPIdentitySource entity, ValidationContext context, List<MessageData> constraintViolations) {
        // Lowercasing first makes both the prefix and the suffix tests case-insensitive.
        String hostname = entity.getApiHostname().toLowerCase();
        // A hostname that fails both tests still adds only this one violation.
        if (!(hostname.startsWith(API_HOSTNAME_START)) || !(hostname.endsWith(API_HOSTNAME_END))) {
            constraintViolations.add(new MessageData("VAL.apihostnameFormatInvalid"));
        }
        // Duplicates are looked up across IdentitySourceBase, not only Duo sources, with the
        // entity's own uuid passed alongside its name.
        constraintViolations.addAll(this.commonRules.checkForDuplicateName(IdentitySourceBase.class, entity.getName(), entity.getUuid(), context));
    }

}
