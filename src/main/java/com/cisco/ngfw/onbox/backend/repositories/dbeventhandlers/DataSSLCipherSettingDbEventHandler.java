/*
 * Before a cipher setting is written, the handler finds the lowest TLS version and the lowest DTLS
 * version across all of its ciphers and stores both on the entity. Versions are compared by enum
 * ordinal. A version counts as DTLS when its protocol name starts with "d". If no TLS version is
 * found, TLSV1 is used. The DTLS minimum falls back to
 * SSLProtocolVersionType.minimalDTLSVersion(), except when platformUtils.isKentonModel() is true,
 * where it is set to null.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSSLCipherSettingDbEventHandler implements ConfigEntityDbEventHandler<DataSSLCipherSetting> {

    @Autowired
    private PlatformUtils platformUtils;

    @Override
    public void beforeDbWriteEvent(DataSSLCipherSetting entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        
        // This runs for every write event type, deletes included, because the event type is never
        // checked.
        updateMinSSLServerVersionProtocol(entity, entity.getSslCiphers());
        
    }

    private void updateMinSSLServerVersionProtocol(DataSSLCipherSetting entity, Set<SSLCipher> sslCiphers) {
        
        SSLProtocolVersionType minSSLServerVersion = null;
        SSLProtocolVersionType minDTLSVServerVersion = null;
        boolean isKentonDevice = this.platformUtils.isKentonModel();
        
        // A null cipher set skips the scan, so both minimums take the defaults below.
        if (sslCiphers != null) {
            for (SSLCipher cipher : sslCiphers) {
                
                Set<SSLProtocolVersionType> protocolVersions = cipher.getProtocolVersions();
                
                for( SSLProtocolVersionType protocolVersion : protocolVersions) {
                    // The match is case-sensitive, so only a lowercase leading "d" puts a version
                    // on the DTLS side.
                    if( protocolVersion.getSSlProtocolVersionName().startsWith("d") ) {
                        // A lower ordinal wins. For example, if one cipher lists the versions with
                        // ordinals 3 and 1 and another lists ordinal 2, the result is the
                        // ordinal-1 version.
                        if((minDTLSVServerVersion == null) || minDTLSVServerVersion.ordinal() > protocolVersion.ordinal()) {
                            minDTLSVServerVersion = protocolVersion;
                        }
                    } else {
                        if( minSSLServerVersion == null ) {
                            minSSLServerVersion = protocolVersion;
                        } else if( minSSLServerVersion.ordinal() > protocolVersion.ordinal() ) {
                            minSSLServerVersion = protocolVersion;
                        }
                    }
                }
            }
        }
        
        if( minSSLServerVersion == null ) {
            minSSLServerVersion = SSLProtocolVersionType.TLSV1;
        }
        
        // On these devices any DTLS minimum found in the ciphers is dropped.
        if( isKentonDevice ) {
            minDTLSVServerVersion = null;
        } else {
            if( minDTLSVServerVersion == null ) {
                minDTLSVServerVersion = SSLProtocolVersionType.minimalDTLSVersion();
            }
        }
        
        entity.setMinSSLServerVersion(minSSLServerVersion);
        entity.setMinDTLSVSSLServerVersion(minDTLSVServerVersion);
    }
}
