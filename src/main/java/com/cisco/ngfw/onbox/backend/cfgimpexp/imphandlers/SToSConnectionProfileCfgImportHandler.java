/*
 * Decrypts the pre-shared keys of an SToSConnectionProfile before the profile is validated on
 * import. The three profile-level keys, and the same three keys on each remote backup peer, are
 * replaced in place by EncryptionUtil.decrypt output. The base validation hook then runs.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * handler for {@link SToSConnectionProfile}.<br>
 *
 * Decrypt secret strings
 *
 */
@Component
public class SToSConnectionProfileCfgImportHandler extends ConfigImportHandlerBase<SToSConnectionProfile> {

    @Override
    public void beforeValidation(SToSConnectionProfile profile) {
        // isEmpty is true for both null and empty strings, so absent keys stay as they are and are
        // never passed to decrypt.
        if(!StringUtils.isEmpty(profile.getIkev1PreSharedKey())) {
            profile.setIkev1PreSharedKey(EncryptionUtil.decrypt(profile.getIkev1PreSharedKey()));
        }
        if(!StringUtils.isEmpty(profile.getIkev2LocalPreSharedKey())) {
            profile.setIkev2LocalPreSharedKey(EncryptionUtil.decrypt(profile.getIkev2LocalPreSharedKey()));
        }
        if(!StringUtils.isEmpty(profile.getIkev2RemotePeerPreSharedKey())) {
            profile.setIkev2RemotePeerPreSharedKey(EncryptionUtil.decrypt(profile.getIkev2RemotePeerPreSharedKey()));
        }
        decryptBackupPeerKeys(profile);
        // Runs last so the base validation step sees the decrypted keys, not the stored encrypted
        // form.
        super.beforeValidation(profile);
    }

    private void decryptBackupPeerKeys(SToSConnectionProfile profile) {
        // A null or empty backup-peer list skips the loop. Each peer is changed in place, so no
        // list is rebuilt.
        if((profile.getRemoteBackupPeers() != null) && (!profile.getRemoteBackupPeers().isEmpty())) {
            for (BackupPeer backuppeer : profile.getRemoteBackupPeers()) {
                if(!StringUtils.isEmpty(backuppeer.getIkev1PreSharedKey())) {
                    backuppeer.setIkev1PreSharedKey(EncryptionUtil.decrypt(backuppeer.getIkev1PreSharedKey()));
                }
                if(!StringUtils.isEmpty(backuppeer.getIkev2LocalPreSharedKey())) {
                    backuppeer.setIkev2LocalPreSharedKey(EncryptionUtil.decrypt(backuppeer.getIkev2LocalPreSharedKey()));
                }
                if(!StringUtils.isEmpty(backuppeer.getIkev2RemotePeerPreSharedKey())) {
                    backuppeer.setIkev2RemotePeerPreSharedKey(EncryptionUtil.decrypt(backuppeer.getIkev2RemotePeerPreSharedKey()));
                }
            }
        }
    }
}
