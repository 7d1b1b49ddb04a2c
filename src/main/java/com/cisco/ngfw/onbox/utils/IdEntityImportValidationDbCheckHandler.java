/*
 * Adapts the import validation handler so it can validate entities read back from the database.
 * Before delegating to the superclass validation, it decrypts every EncryptedString-compatible
 * bean property of a ConfigEntity in place, found through JavaBeans introspection. initData also
 * lets the caller set the config and management node id lists held in inherited fields. Reflection
 * and introspection failures are rethrown as ApplicationException with a general error key.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

//Override the IdEntityImportValidationHandler to handle decryption of encrypted strings
// and to set the node id lists used for validation
@Component
public class IdEntityImportValidationDbCheckHandler extends IdEntityImportValidationHandler {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(IdEntityImportValidationDbCheckHandler.class);


    /**
     * Runs the superclass initData with the skip set first, then sets the inherited id lists.
     * Passing nulls clears them.
     */
    public void initData(Set<Class> classesSkipValidation, List<Long> configEntityNodeIds, List<Long> managementEntityNodeIds) {
        initData(classesSkipValidation);
        this.configEntityNodeIds = configEntityNodeIds;
        this.managementEntityNodeIds = managementEntityNodeIds;
    }

    @Override
    protected List<MessageData> validateIdEntityForImport(IdEntity idEntity, RepositoryParam param) {
        if (idEntity instanceof ConfigEntity) {
            // Decrypt any EncryptedString before validating.
            try {
                for (PropertyDescriptor propDesc : getPropertiesForClass(idEntity.getClass())) {
                    // Matches properties declared as EncryptedString or any supertype of it.
                    if (propDesc.getPropertyType().isAssignableFrom(EncryptedString.class)) {
                        EncryptedString enString = ((EncryptedString) propDesc.getReadMethod().invoke(idEntity));
                        if (enString != null) {
                            // Wraps the text returned by EncryptionUtil.decrypt in a new
                            // EncryptedString and writes it back through the setter. The entity
                            // passed in is therefore modified, not copied.
                            enString = new EncryptedString(EncryptionUtil.decrypt(enString.getEncryptedString()));
                            propDesc.getWriteMethod().invoke(idEntity, enString);
                        }
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException iae) {
                LOGGER.error("Something unexpected happened while decrypting encrypted string");
                // The reflection failure is logged and replaced by an ApplicationException
                // carrying a general error key, so the cause is not passed on.
                throw new ApplicationException("GENERAL.unknownError");
            }
        }
        return super.validateIdEntityForImport(idEntity, param);
    }

    private PropertyDescriptor[] getPropertiesForClass(Class<?> clazz) {
        PropertyDescriptor[] propDescriptors = null;
        try {
            // Stopping at Object leaves out the getClass property, so only properties declared on
            // the entity's own class hierarchy are examined.
            propDescriptors = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        } catch (IntrospectionException ie) {
            throw new ApplicationException("GENERAL.unknownError");
        }
        return propDescriptors;
    }


}
