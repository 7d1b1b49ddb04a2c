/*
 * Raises a crypto-compliance validation message when a deployment contains an AnyConnect profile
 * and the device lacks export-controlled crypto. CryptoComplianceChecker passes in only the
 * AnyConnectProfile entities chosen through typesForChecking, along with the shared message list
 * and the compliance flag.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AnyConnectProfileComplianceCheck implements CryptoComplianceCheck {



    @Override
    public Set<Class<? extends ConfigEntity>> typesForChecking() {
        return  Sets.newHashSet(AnyConnectProfile.class);
    }

    @Override
    public List<MessageData> doCryptoComplianceCheck(List<ConfigEntity> entities,
                                                     List<MessageData> messages,
                                                     boolean isCryptoCompliant) {
        if ( null != entities && !entities.isEmpty() && !isCryptoCompliant ) {

            // Only the first entity is inspected, so at most one message is added however many
            // profiles are present; a compliant device or an empty or null list returns messages
            // unchanged.
            checkAnyConnectProfile( (AnyConnectProfile) entities.get(0), messages);
            return messages;
        }

        return messages;
    }

    private void checkAnyConnectProfile( AnyConnectProfile anyConnectProfile,
                                         List<MessageData> messages) {

        if( anyConnectProfile != null ) {
            MessageData messageData = new MessageData("VAL.AnyConnCryptoCompliance");
            messages.add(messageData);
        }
    }

}
