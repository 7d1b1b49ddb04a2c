/*
 * Checks AAA setting updates, while create returns null without running any check. On update the
 * stored name and protocol type must not change, and a referenced identity source whose stored
 * type is neither a RADIUS group nor a local source is rejected. The useLocal value must also fit
 * that source and the protocol. For SSH settings each RADIUS source reached through the referenced
 * group must carry a non-empty server secret key, and validateDependentChange reruns that key
 * check when a referenced source or group changes. The name and protocol checks each load the
 * stored setting by UUID, and all checks add MessageData entries to one list that the update hook
 * returns.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.models.auth.UseLocal;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingValidator extends ConfigEntityValidator<AAASetting> {

    /**
     * Field names passed to MessageData to mark which property a violation concerns.
     */
    private static final String AAA_SETTING_NAME_FIELD = "name";
    private static final String IDENTITY_SOURCE_GROUP_FIELD_NAME = "identitySourceGroup";
    private static final String PROTOCOL_TYPE_FIELD_NAME = "protocolType";
    private static final String USE_LOCAL_FIELD_NAME = "useLocal";
    private static final String SERVER_SECRET_KEY_FIELD_NAME = "serverSecretKey";
    private static final String RADIUS_IDENTITY_SOURCES_FIELD_NAME = "radiusIdentitySources";

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    private static Logger logger = LoggerFactory.getLogger(AAASetting.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, AAASetting entity, ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AAASetting entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateFields(action, entity, context);

        return constraintViolations;
    }

    /**
     * Called when an entity this setting depends on changes. For an SSH setting it rechecks the
     * secret key of a changed RadiusIdentitySource directly, or of each source in a changed
     * RadiusIdentitySourceGroup. Other protocols and other target types yield an empty list.
     */
    @Override
    protected List<MessageData> validateDependentChange(AAASetting entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Validate Server Secret Key in this case for SSH
        if (IdentitySourceProtocolType.SSH.equals(entity.getProtocolType())) {
            if (target instanceof RadiusIdentitySource) {
                // The violation is placed on serverSecretKey for a single source but on
                // radiusIdentitySources for a group target, so the message points at what changed.
                validateRadiusServerSecretKey(constraintViolations, entity,
                        (RadiusIdentitySource) target, SERVER_SECRET_KEY_FIELD_NAME);
            } else if (target instanceof RadiusIdentitySourceGroup) {
                for (RadiusIdentitySource radiusIdentitySource :
                        ((RadiusIdentitySourceGroup) target).getRadiusIdentitySources()) {
                    validateRadiusServerSecretKey(constraintViolations, entity,
                            radiusIdentitySource, RADIUS_IDENTITY_SOURCES_FIELD_NAME);
                }
            }
        }

        return constraintViolations;
    }

    /**
     * Order matters here. validateName may fill a null name from storage before later steps read
     * it. validateUseLocalField runs only when nothing earlier failed, which keeps it from reading
     * a missing group UUID (that case already adds a violation) or judging a setting whose name,
     * protocol or group was rejected.
     */
    protected List<MessageData> validateFields(ActionType action, @NotNull AAASetting entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        // Only the caller's user name is carried from the context into the repository lookups.
        ServiceParam serviceParam = new ServiceParam().userName(context.getParam().getUserName());
        validateName(entity, constraintViolations, serviceParam);
        validateProtocolType(entity, constraintViolations, serviceParam);
        // validate identity source before use local
        validateIdentitySourceGroup(entity, constraintViolations, serviceParam);

        // An SSH AAA setting cannot reference RADIUS sources with an empty server secret key,
        // as the protocol needs a shared key with the Radius server
        if (IdentitySourceProtocolType.SSH.equals(entity.getProtocolType()) && entity.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup) {
            List<RadiusIdentitySource> radiusIdentitySources =
                    ((RadiusIdentitySourceGroup) entity.getIdentitySourceGroup()).getRadiusIdentitySources();

            // Each source with a missing or empty key adds its own violation, so a group with two
            // keyless sources yields two messages.
            for (RadiusIdentitySource radiusIdentitySource : radiusIdentitySources) {
                validateRadiusServerSecretKey(constraintViolations, entity, radiusIdentitySource,
                        IDENTITY_SOURCE_GROUP_FIELD_NAME);
            }
        }

        if (constraintViolations.isEmpty())
            validateUseLocalField(entity, constraintViolations);

        return constraintViolations;
    }

    /**
     * Treats a null name as unchanged and copies the stored name onto the entity, which changes
     * the request object itself. Any other name must equal the stored one exactly, so a case-only
     * change such as "Admin" to "admin" is rejected.
     */
    private void validateName(AAASetting entity,
                              List<MessageData> constraintViolations,
                              ServiceParam serviceParam) {

        AAASetting existingSetting =
                configurationEntityRepository.getObjectByUuid(AAASetting.class, entity.getUuid(),
                        (RepositoryParam) serviceParam);

        // If name is null at this point, it means that the name in the UI was not modified
        if (entity.getName() == null) {
            entity.setName(existingSetting.getName());
        } else if (!existingSetting.getName().equals(entity.getName())) {
            logger.error("Cannot change the name on a AAASetting");
            MessageData msg = new MessageData("VAL.aaaUpdatingName", AAA_SETTING_NAME_FIELD, entity);
            constraintViolations.add(msg);
        }
    }

    /**
     * Reports a missing group UUID, then looks the UUID up and rejects a stored source of any type
     * other than RadiusIdentitySourceGroup or LocalIdentitySource. When the lookup returns null,
     * no type violation is added.
     */
    private void validateIdentitySourceGroup(AAASetting entity,
                                             List<MessageData> constraintViolations,
                                             ServiceParam serviceParam) {

        String identitySourceGroupUuid = entity.getIdentitySourceGroup().getUuid();

        if (identitySourceGroupUuid == null) {
            logger.error("Missing UUID in identitySourceGroup object when calling AAASetting");
            constraintViolations.add(
                    new MessageData("VAL.missingUuid", IDENTITY_SOURCE_GROUP_FIELD_NAME,
                            entity.getIdentitySourceGroup())
            );
        }

        IdentitySourceBase identitySourceBase =
                configurationEntityRepository.getObjectByUuid(IdentitySourceBase.class, identitySourceGroupUuid,
                        (RepositoryParam) serviceParam);

        if (identitySourceBase != null &&
                !(identitySourceBase instanceof RadiusIdentitySourceGroup) &&
                !(identitySourceBase instanceof LocalIdentitySource)) {
            logger.error("Invalid type of Identity Source");
            // The message argument is built from the lowercased simple class names, giving
            // "radiusidentitysourcegroup" or "localidentitysource" with the quotes included.
            constraintViolations.add(
                    new MessageData("VAL.invalidIdentitySourceGroup", IDENTITY_SOURCE_GROUP_FIELD_NAME, entity,
                            new String[]{String.format("\"%s\" or \"%s\"",
                                    RadiusIdentitySourceGroup.class.getSimpleName().toLowerCase(),
                                    LocalIdentitySource.class.getSimpleName().toLowerCase())
                            })
            );

        }
    }

    /**
     * Compares stored and submitted protocol types with !=. Unlike the name, a null submitted type
     * is not filled in from storage, so it is reported as a change whenever the stored type is
     * set.
     */
    private void validateProtocolType(AAASetting entity,
                                      List<MessageData> constraintViolations,
                                      ServiceParam serviceParam) {

        AAASetting existingSetting =
                configurationEntityRepository.getObjectByUuid(AAASetting.class, entity.getUuid(),
                        (RepositoryParam) serviceParam);


        if (existingSetting.getProtocolType() != entity.getProtocolType()) {
            logger.error("Cannot change the protocolType on a AAASetting");
            MessageData msg = new MessageData("VAL.aaaUpdatingProtocolType", PROTOCOL_TYPE_FIELD_NAME, entity);
            constraintViolations.add(msg);
        }
    }

    /**
     * Checks useLocal against the group and protocol through an if-else chain in which the first
     * matching branch sets the expected-values text. When no branch matches, the combination is
     * allowed and no violation is added.
     */
    private void validateUseLocalField(AAASetting entity,
                                       List<MessageData> constraintViolations) {
        IdentitySourceBase identitySourceGroup = entity.getIdentitySourceGroup();
        IdentitySourceProtocolType protocolType = entity.getProtocolType();
        UseLocal useLocal = entity.getUseLocal();

        // UUID of the local identity source
        boolean isLocalIdentitySource =
                identitySourceGroup.getUuid().equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9");
        // Holds the quoted list of allowed useLocal values for the message; only the branch that
        // matched sets it.
        String expectedUseLocalValues = "";

        // Validate UseLocal field based on the target Identity Source Group
        if ((isLocalIdentitySource && !UseLocal.NOT_APPLICABLE.equals(useLocal)))
            expectedUseLocalValues = String.format("\"%s\"", UseLocal.NOT_APPLICABLE.toString());

        // For HTTPS access:
        // - useLocal field must not be "Not Applicable" for a non-Local Identity Source
        else if (IdentitySourceProtocolType.HTTPS.equals(protocolType)
                && !isLocalIdentitySource
                && UseLocal.NOT_APPLICABLE.equals(useLocal))
            expectedUseLocalValues = String.format("\"%s\", \"%s\", or \"%s\"",
                    UseLocal.BEFORE.toString(), UseLocal.AFTER.toString(), UseLocal.NEVER.toString());

        // For SSH access:
        // - useLocal field must be set to "Before" for a RADIUS source
        else if (IdentitySourceProtocolType.SSH.equals(protocolType) && !isLocalIdentitySource
                && !UseLocal.BEFORE.equals(useLocal))
            expectedUseLocalValues = String.format("\"%s\"", UseLocal.BEFORE.toString());


        // Examples: a local group with useLocal BEFORE on any protocol expects NOT_APPLICABLE.
        // HTTPS with a non-local group and NOT_APPLICABLE expects BEFORE, AFTER or NEVER. SSH with
        // a non-local group and AFTER expects BEFORE. HTTPS with a non-local group and NEVER
        // matches no branch and passes.
        if (!expectedUseLocalValues.isEmpty()) {
            // getKind supplies the group's type name for both the log line and the message
            // arguments, which are protocol, kind, field name and expected values in that order.
            String identitySourceGroupType = identitySourceGroup.getKind();
            logger.error(
                    String.format("%s AAA setting using \"%s\" type for the \"%s\" field must set the \"%s\" to %s",
                            protocolType.toString(), identitySourceGroupType, IDENTITY_SOURCE_GROUP_FIELD_NAME,
                            USE_LOCAL_FIELD_NAME, expectedUseLocalValues)
            );
            constraintViolations.add(
                    new MessageData("VAL.aaaInvalidUseLocalConfig", USE_LOCAL_FIELD_NAME, entity,
                            new String[]{protocolType.toString(), identitySourceGroupType,
                                    IDENTITY_SOURCE_GROUP_FIELD_NAME, expectedUseLocalValues})
            );
        }
    }

    /**
     * Runs only for SSH settings, which both callers already check. A source with a null key or an
     * empty encrypted string adds one violation naming that source, placed at fieldLocation so
     * each caller can point it at its own field.
     */
    private void validateRadiusServerSecretKey(List<MessageData> constraintViolations,
                                               AAASetting entity, RadiusIdentitySource radiusIdentitySource,
                                               String fieldLocation) {

        if (IdentitySourceProtocolType.SSH.equals(entity.getProtocolType())) {
            EncryptedString serverSecretKey = radiusIdentitySource.getServerSecretKey();
            if (serverSecretKey == null || serverSecretKey.getEncryptedString().isEmpty()) {
                logger.error(String.format("AAASetting for SSH access cannot reference a %s that has a %s with an " +
                                "empty server secret key; \"%s: %s\" contains an empty server secret key",
                        RadiusIdentitySourceGroup.class.getSimpleName(),
                        RadiusIdentitySource.class.getSimpleName(), radiusIdentitySource.getName(),
                        radiusIdentitySource.getUuid()));
                MessageData msgData = new MessageData("VAL.emptySSHAAASettingServerSecretKey", fieldLocation,
                        entity, new String[]{
                        RadiusIdentitySourceGroup.class.getSimpleName(),
                        RadiusIdentitySource.class.getSimpleName(),
                        radiusIdentitySource.getName()
                });
                constraintViolations.add(msgData);
            }
        }
    }

}
