/*
 * Checks a request to test an identity source and resolves the referenced source from the
 * repository. Only validateEntity does any work; the create, update and delete hooks add no
 * messages. validateEntity runs the identity-source check and the password-length check into one
 * shared list, so both can report in a single response. The identity-source check stops at its
 * first failure. When every step passes, it replaces the request's identity source with the stored
 * RADIUS entity, so later code works with the stored object rather than the one sent in.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.TestIdentitySource;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for TestIdentitySource.
 */
@Component
public class TestIdentitySourceValidator extends EntityValidator<TestIdentitySource, BaseValidationContext> {

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The standard 8-4-4-4-12 hex form, with letters in either case. It is used with matches(), so
     * the whole id must fit and no trailing text is allowed.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");

    private static final String IDENTITY_SOURCE_FIELD_LOCATION = "identitySource";
    private static final String PASSWORD_FIELD_LOCATION = "password.encryptedString";

    private static final Logger LOGGER = LoggerFactory.getLogger(TestIdentitySourceValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, TestIdentitySource entity,
            BaseValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, TestIdentitySource entity,
            BaseValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, TestIdentitySource entity,
            BaseValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateEntity(ActionType action, TestIdentitySource entity,
            BaseValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);

        // Check if the identity_source provided is valid
        sanitizeAndGetIdentitySourceByUUID(entity, context, constraintViolations);

        // Check if the password provided is valid
        validatePasswordLength(entity, constraintViolations);

        return constraintViolations;
    }

    /**
     * Rejects 128 or more characters, so the longest accepted value is 127. A null password
     * passes, but a non-null password is expected to have a non-null encrypted string.
     */
    protected void validatePasswordLength(TestIdentitySource entity, ArrayList<MessageData> constraintViolations) {

        if (entity.getPassword() != null && entity.getPassword().getEncryptedString().length() >= 128) {
            constraintViolations.add(new MessageData("VAL.passwordTooLong", PASSWORD_FIELD_LOCATION, entity));
        }
    }

    /**
     * The steps run in order, and each failure adds one message and returns: missing uuid,
     * malformed uuid, no stored entity, stored entity not RADIUS. The request's identity source
     * must be non-null, since its uuid is read directly.
     */
    protected void sanitizeAndGetIdentitySourceByUUID(TestIdentitySource testIdentitySource, BaseValidationContext context, ArrayList<MessageData> constraintViolations) {
        ServiceParam param = new ServiceParam().numRefLevels(1);
        String identitySourceId = testIdentitySource.getIdentitySource().getUuid();

        if (null == identitySourceId) {
            LOGGER.error("Missing UUID in identitySource object when calling TestIdentitySource");
            constraintViolations.add(new MessageData("VAL.missingUuid"
                    ,IDENTITY_SOURCE_FIELD_LOCATION, testIdentitySource.getIdentitySource()));
            return;
        }

        if (null != identitySourceId) {
            Matcher m = UUID_PATTERN.matcher(identitySourceId);
            if (!m.matches()) {
                // The id is HTML-escaped before it goes into the log line and the message
                // arguments, so markup in a malformed id is not passed on unchanged.
                String escapedUuid = StringEscapeUtils.escapeHtml4(identitySourceId);
                LOGGER.error("Invalid UUID found when processing " + testIdentitySource.getIdentitySource().getClass().getSimpleName() + " with the UUID " + escapedUuid);
                constraintViolations.add(new MessageData("VAL.invalidUuid",
                        IDENTITY_SOURCE_FIELD_LOCATION, testIdentitySource.getIdentitySource(), new String[]{escapedUuid}));
                return;
            }
        }

        // Looks up by the base type with one reference level resolved, so any kind of identity
        // source is found before the type check below.
        IdentitySourceBase identitySourceBase = configurationEntityRepository.getObjectByUuid(IdentitySourceBase.class, identitySourceId, (RepositoryParam) param);
        if (null == identitySourceBase) {
            LOGGER.error("Failed to find DB entity of type IdentitySource with UUID {}", identitySourceId);
            constraintViolations.add(new MessageData("VAL.entityNotFoundWithUuid", IDENTITY_SOURCE_FIELD_LOCATION,
                    testIdentitySource.getIdentitySource(), new String[]{IdentitySourceBase.class.getSimpleName().toLowerCase(), identitySourceId}));
            return;
        }

        // A stored source of another identity type is rejected even though it exists.
        if (!(identitySourceBase instanceof RadiusIdentitySource)) {
            LOGGER.error("Invalid type of IdentitySource provided");
            constraintViolations.add(new MessageData("VAL.invalidIdentitySourceGroup",
                    IDENTITY_SOURCE_FIELD_LOCATION, "RadiusIdentitySource"));
            return;
        }
        // Reached only after every check has passed, so the request keeps its original identity
        // source whenever a message was added.
        testIdentitySource.setIdentitySource(identitySourceBase);
    }
}
