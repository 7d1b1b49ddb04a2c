/*
 * Reports a validation message when the device is not crypto compliant and the stored data SSL
 * cipher setting enables any cipher above the LOW security level. The checker hands it only
 * DataSSLCipherSetting entities; the first one's uuid is used to reload the persisted setting,
 * whose cipher set is then scanned.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSSLCipherSettingComplianceCheck implements CryptoComplianceCheck {

    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public DataSSLCipherSettingComplianceCheck(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public Set<Class<? extends ConfigEntity>> typesForChecking() {
        return  Collections.singleton(DataSSLCipherSetting.class);
    }

    @Override
    public List<MessageData> doCryptoComplianceCheck(List<ConfigEntity> entities,
                                                     List<MessageData> messages,
                                                     boolean isCryptoCompliant) {
        if ( null != entities && !entities.isEmpty() && !isCryptoCompliant ) {

            // Only the first entity is checked; a compliant device or an empty or null list leaves
            // messages unchanged.
            checkDataSSLCipherSetting( (DataSSLCipherSetting) entities.get(0), messages);
            return messages;
        }

        return messages;
    }

    /**
     * The parameter is replaced by the repository copy, so the ciphers examined are the stored
     * ones rather than those on the passed-in object.
     */
    private void checkDataSSLCipherSetting(DataSSLCipherSetting dataSSLCipherSetting, List<MessageData> messages) {

        // get the stored DataSSL Cipher Setting by its uuid
        dataSSLCipherSetting = configurationEntityRepository.getObjectByUuid(DataSSLCipherSetting.class,
                dataSSLCipherSetting.getUuid(), new RepositoryParam());

        // looping across the Collection to Find "ssl Security Level" for every SslCipher
        Set<SSLCipher> sslCiphers = dataSSLCipherSetting.getSslCiphers();
        for(SSLCipher sslCipher : sslCiphers) {
            // Any level other than LOW triggers the message, and the break keeps it to one: for a
            // set holding a LOW and a HIGH cipher, the HIGH one adds a single message whatever the
            // iteration order.
            if(!(sslCipher.getSecurityLevel().equals(SSLSecurityLevelType.LOW))) {
                MessageData messageData = new MessageData("VAL.cryptoCompliantSSLCipher");
                messages.add(messageData);
                break;
            }
        }
    }

}
