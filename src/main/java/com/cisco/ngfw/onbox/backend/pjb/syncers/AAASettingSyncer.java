/*
 * Pushes the SSH external-authentication setting to a Perl backend through pjbCommunicator. Create
 * and edit share processsAAASetting: a null or non-SSH setting yields "" with no call, a local
 * identity source posts "[]" to the clear function, and a RADIUS group is turned into an
 * AAASSHWrapper, written as a one-element JSON array and posted to the write function. Delete
 * always posts the clear function. Each build method sets the shared postParams field, which the
 * post right after reads, so building must come first. The read-side overrides return null or do
 * nothing.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.AAASettingData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This syncer will only implement the processing of external authentication
 * settings associated with SSH protocol.
 *
 */
@Component
@Scope("prototype")
public class AAASettingSyncer extends BaseSyncer<AAASetting, AAASettingData> {
    /**
     * Used both as the LDAP flag values and, lowercased to "enabled", as a key in each profile
     * map.
     */
    public static final String ENABLED = "Enabled";
    public static final String ENABLED_TRUE = "1";
    public static final String RADIUS = "RADIUS";
    public static final String NO = "no";

    private static Logger logger = LoggerFactory.getLogger(AAASettingSyncer.class);

    /**
     * Returns the backend's reply, or "" when nothing is sent.
     */
    protected String processsAAASetting(AAASetting aaaSetting) {
        try {
            if (aaaSetting == null || !IdentitySourceProtocolType.SSH.equals(aaaSetting.getProtocolType())) {
                return "";
            }
            IdentitySourceBase identitySource = aaaSetting.getIdentitySourceGroup();
            // A local identity source means external SSH authentication is switched off, so the
            // backend setting is cleared instead of written.
            if (identitySource instanceof LocalIdentitySource) {
                buildDeletePostParameters();
                return pjbCommunicator.post(getDeleteFunction(), this.postParams);
            } else {
                buildCreatePostParameters(identitySource);
                return pjbCommunicator.post(getCreateFunction(), this.postParams);
            }
        } catch (Exception ex) {
            logger.error("Unable to sync the SSH AAASetting Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[0]);
        }
    }

    /**
     * Sets the fixed LDAP flags and empty order, active and profiles collections, which the RADIUS
     * step then fills.
     */
    protected AAASSHWrapper createAAAWrapper(IdentitySourceBase identitySource) {
        AAASSHWrapper aaaSSHWrapper = new AAASSHWrapper();
        List<String> adminUsers = new ArrayList<String>();
        aaaSSHWrapper.setAdminUsers(adminUsers);
        aaaSSHWrapper.setLdapAllowShellAuth(ENABLED);
        aaaSSHWrapper.setLdapEnabled(ENABLED);
        aaaSSHWrapper.setOrder(new ArrayList<String>());
        aaaSSHWrapper.setActive(new HashMap<String, String>());
        aaaSSHWrapper.setProfiles(new ArrayList<Map<String, String>>());

        // Only a RADIUS identity source group can be written; any other type, or null, throws.
        if (identitySource instanceof RadiusIdentitySourceGroup) {
            populateSSHWrapperForRadiusGroup(aaaSSHWrapper, (RadiusIdentitySourceGroup) identitySource);
        } else {
            logger.error(
                    "Unable to sync AAASetting with specified identity source for SSH external authentication due to "
                            + "unsupported identity source type. Only RADIUS identity source groups are supported for "
                            + "SSH external authentication");
            throw new PerlSyncException("GENERAL.unknownError", new String[] {});
        }

        return aaaSSHWrapper;
    }

    /**
     * The primary server is the source whose uuid is first in the group's uuid list, not the first
     * entry of the sources list. If none matches, the lookup returns null and the getUuid call
     * below throws.
     */
    protected AAASSHWrapper populateSSHWrapperForRadiusGroup(AAASSHWrapper aaaSSHWrapper,
            RadiusIdentitySourceGroup radiusIdentitySourceGroup) {
        List<RadiusIdentitySource> radiusIdentitySources = radiusIdentitySourceGroup.getRadiusIdentitySources();

        RadiusIdentitySource radiusIdentitySourcePrimary = getRadiusIdentitySourceFromGroupByIndex(
                radiusIdentitySourceGroup, 0);

        List<IdentitySourceWrapper> aaaIdentitySourceGroupData = new ArrayList<IdentitySourceWrapper>();
        // The order list, the active map and the profiles list each hold the primary uuid, marked
        // "1".
        aaaSSHWrapper.getOrder().add(radiusIdentitySourcePrimary.getUuid());
        aaaSSHWrapper.getActive().put(radiusIdentitySourcePrimary.getUuid(), ENABLED_TRUE);
        Map<String, String> profiles = new HashMap<String, String>();
        profiles.put("uuid", radiusIdentitySourcePrimary.getUuid());
        profiles.put(ENABLED.toLowerCase(), ENABLED_TRUE);
        aaaSSHWrapper.getProfiles().add(profiles);

        IdentitySourceWrapper aaaServerWrapper = new IdentitySourceWrapper();
        aaaServerWrapper.setSslEnabled(NO);
        aaaServerWrapper.setAdminUserList("");
        aaaServerWrapper.setEnabled(ENABLED_TRUE);
        aaaServerWrapper.setAuthenticationMethod(RADIUS);
        aaaServerWrapper.setName(radiusIdentitySourcePrimary.getName());
        // Retries come from the group's maximum failed attempts, not from the primary server.
        aaaServerWrapper.setServerRetries(radiusIdentitySourceGroup.getMaxFailedAttempts());
        aaaServerWrapper.setServerIpAddress(radiusIdentitySourcePrimary.getHost());
        aaaServerWrapper.setServerTimeout(radiusIdentitySourcePrimary.getTimeout());
        aaaServerWrapper.setDescription(radiusIdentitySourcePrimary.getDescription());
        aaaServerWrapper.setId(radiusIdentitySourcePrimary.getUuid());
        // The stored secret is decrypted here, so the wrapper carries the secret in decrypted
        // form.
        aaaServerWrapper.setSecretKey(EncryptionUtil
                .decrypt(radiusIdentitySourcePrimary.getServerSecretKey().toString()));
        aaaServerWrapper.setServerPort(radiusIdentitySourcePrimary.getServerAuthenticationPort());
        // The size test counts sources, while the backup is found through the second uuid in the
        // uuid list. With three sources, only the first two uuids are used and a warning is
        // logged.
        if (radiusIdentitySources.size() > 1) {
            RadiusIdentitySource radiusIdentitySourceSecondary = getRadiusIdentitySourceFromGroupByIndex(
                    radiusIdentitySourceGroup, 1);
            aaaServerWrapper.setServerIpAddressBackup(radiusIdentitySourceSecondary.getHost());
            aaaServerWrapper.setSecretKeyBackup(
                    EncryptionUtil.decrypt(radiusIdentitySourceSecondary.getServerSecretKey().toString()));
            aaaServerWrapper.setServerPortBackup(radiusIdentitySourceSecondary.getServerAuthenticationPort());
            if (radiusIdentitySources.size() > 2) {
                logger.warn(
                        "AAASetting for external authentication for SSH protocol only supports a primary and secondary "
                                + "(backup) identity source server; currently setting contains more than two identity sources. "
                                + "No action required; proceeding with syncing AAASettings while omitting usage of any "
                                + "additional servers");
            }
        }

        aaaIdentitySourceGroupData.add(aaaServerWrapper);
        aaaSSHWrapper.setData(aaaIdentitySourceGroupData);

        return aaaSSHWrapper;
    }

    @Override
    protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
        // Edit writes the full setting again, exactly as create does.
        buildCreatePostParameters(args);
    }

    @Override
    protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
        // Wraps the pretty-printed wrapper in brackets, so the backend receives a JSON array such
        // as "[{...}]" with one element.
        this.postParams = String.format("[%s]", objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(
                createAAAWrapper((IdentitySourceBase) args[0])));
    }

    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        // Clearing sends an empty argument list; any args are ignored.
        this.postParams = "[]";
    }

    @Override
    public String syncCreate(AAASetting newObject, Object... args) throws PerlSyncException {
        return processsAAASetting(newObject);
    }

    @Override
    public String syncEdit(AAASetting object, Object... args) throws PerlSyncException {
        return processsAAASetting(object);
    }

    @Override
    public String syncDelete(AAASetting objectToDelete, Object... args) throws PerlSyncException {
        try {
            buildDeletePostParameters();
            return pjbCommunicator.post(getDeleteFunction(), this.postParams);
        } catch (Exception ex) {
            logger.error("Unable to sync DELETE the SSH AAASetting Object with the Perl backend", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex, new String[0]);
        }
    }

    @Override
    protected AAASettingData getObject(Serializable... args) throws PerlSyncException {
        return null;
    }

    @Override
    protected List<AAASettingData> getAllObjects(Serializable... args) throws PerlSyncException {
        return null;
    }

    @Override
    public String getCreateFunction() {
        return "SF::SystemPolicy::writeAuthConfigSetting";
    }

    @Override
    public String getEditFunction() {
        // Edits call the same Perl function as creates.
        return getCreateFunction();
    }

    @Override
    public String getDeleteFunction() {
        return "SF::SystemPolicy::clearAuthConfigSetting";
    }

    @Override
    public String getObjectFunction() {
        return null;
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    @Override
    protected void buildGetObjectParams(Serializable... args) {
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
    }

    @Override
    protected AAASettingData convertJsonStrToObject(String json) {
        return null;
    }

    @Override
    protected List<AAASettingData> convertJsonStrToList(String json) {
        return null;
    }

    /**
     * Linear search for the source whose uuid equals the group's uuid at the given index. It
     * returns null on no match, and get throws IndexOutOfBoundsException when the uuid list is
     * shorter than index + 1.
     */
    protected RadiusIdentitySource getRadiusIdentitySourceFromGroupByIndex(
            RadiusIdentitySourceGroup radiusIdentitySourceGroup, int index) {
        for (RadiusIdentitySource radiusIdentitySource : radiusIdentitySourceGroup.getRadiusIdentitySources()) {
            if (radiusIdentitySource.getUuid()
                    .equals(radiusIdentitySourceGroup.getRadiusIdentitySourceUuids().get(index))) {
                return radiusIdentitySource;
            }
        }
        return null;
    }
}
