/*
 * Marks each imported FlexConfig object as blacklisted or not by running the validator's
 * blacklisted-CLI check. The constructor builds one ValidationContext over the configuration
 * repository with a fixed user name, and every transformObject call reuses it. Each call collects
 * validator messages into a fresh list and sets the flag to true exactly when that list ends up
 * non-empty.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.FlexConfigObjectValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FlexConfigObjectHandler")
public class FlexConfigObjectHandler extends ConfigEntityHandler {

    private FlexConfigObjectValidator validator;

    /**
     * This context is built once in the constructor and shared by every transformObject call on
     * this bean.
     */
    private ValidationContext context;

    @Autowired
    public FlexConfigObjectHandler(ConfigurationEntityRepository configurationEntityRepository, FlexConfigObjectValidator validator) {
        this.validator = validator;
        context = new ValidationContext(configurationEntityRepository);
        // Validation runs under the fixed user name set here.
        context.setParam(new ContextParam().userName("system-user"));
    }


    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext importContext, ImporterParam param) throws NGFWApplicationException {
        FlexConfigObject flexObject = (FlexConfigObject) entity;
        // A new list per call keeps messages about earlier objects out of this object's result.
        List<MessageData> messages = new ArrayList<>();

        validator.validateBlacklistedClis(flexObject, context, messages);

        // An empty list sets the flag to false, so an exported true value is replaced when no
        // blacklisted CLI is found.
        flexObject.setIsBlacklisted(CollectionUtils.isNotEmpty(messages));

        return entity;
    }


}
