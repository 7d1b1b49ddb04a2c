/*
 * Hooks into the management entity pre-create and pre-update callbacks. For
 * AzureApplicationInsights objects, it replaces the instrumentation key with the output of
 * EncryptionUtil.encrypt. Every other entity type passes through both callbacks untouched.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.springframework.stereotype.Component;

@Component
public class AzureApplicationInsightsDbEventHandler implements ManagementEntityDbActionListener {

    public <T extends ManagementEntity> void preCreateManagement(Class<T> cls, T newObject, RepositoryParam param, DbEventParams eventParams) {
        if (newObject instanceof AzureApplicationInsights) {
            AzureApplicationInsights azureApplicationInsights = (AzureApplicationInsights) newObject;
            convertInstrumentationKey(azureApplicationInsights);
        }
    }

    public <T extends ManagementEntity> void preUpdateManagement(Class<T> cls, T updateObject, RepositoryParam param, DbEventParams eventParams) {
        if (updateObject instanceof AzureApplicationInsights) {
            AzureApplicationInsights azureApplicationInsights = (AzureApplicationInsights) updateObject;
            convertInstrumentationKey(azureApplicationInsights);
        }
    }

    private void convertInstrumentationKey(AzureApplicationInsights azureApplicationInsights) {
        // Reads the current key string, encrypts it, and sets a new EncryptedString holding the
        // result, so the key object is replaced rather than changed in place. This runs on both
        // create and update, so the incoming string is encrypted each time either event fires.
        azureApplicationInsights.setInstrumentationKey(new EncryptedString(EncryptionUtil.encrypt(azureApplicationInsights.getInstrumentationKey().getEncryptedString())));
    }
}
