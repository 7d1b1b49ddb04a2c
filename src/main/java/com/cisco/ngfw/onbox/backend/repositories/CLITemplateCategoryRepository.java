/*
 * Serves the list of CLI template category names from CLITemplateManager as a read-only
 * operational entity. Only the single lookup is supported. Listing all and creating both throw
 * ApplicationException with the VAL.invalidMethod key.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.cli.CLITemplateCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This class fetches operational entity : CLITemplateCategory.
 *
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CLITemplateCategoryRepository extends OperationalEntityRepository<CLITemplateCategory> {

    private CLITemplateManager cliTemplateManager;

    @Autowired
    public CLITemplateCategoryRepository(CLITemplateManager cliTemplateManager) {
        this.cliTemplateManager = cliTemplateManager;
    }

    public EntityList<CLITemplateCategory> getAll(Class<CLITemplateCategory> entityClass, Collection<String> sortBy,
            Long skip, Long limit, RepositoryParam param) {
        throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
    }

    @Override
    public CLITemplateCategory getEntity(String uuid, RepositoryParam<?> param) {
        CLITemplateCategory cliTemplateCategory = new CLITemplateCategory();
        // The names are added to a fresh list, so the entity does not hold the manager's own
        // collection object.
        List<String> resultCategories = new ArrayList<>();
        // StringUtils.equals is null-safe, so a null uuid or any id other than "default" yields an
        // entity with an empty category list rather than an error.
        if (StringUtils.equals("default", uuid))
            resultCategories.addAll(cliTemplateManager.getTemplateCategories());
        cliTemplateCategory.setTemplateCategories(resultCategories);
        // Never returns null; callers always get an entity, possibly with no categories.
        return cliTemplateCategory;
    }

    @Override
    public CLITemplateCategory createEntity(Class<CLITemplateCategory> entityClass, CLITemplateCategory newObject,
            RepositoryParam param) {
        throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
    }

}
