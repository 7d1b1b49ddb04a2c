/*
 * Exposes SmartCLI templates held by CLITemplateManager as read-only CLITemplate entities. Listing
 * reads optional name and category filters from the repository parameter, asks the manager for
 * matching templates in the caller's locale, and wraps each one with a uuid the manager derives
 * from the template itself. Creation is rejected with ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.cli.CLITemplate;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This class fetches operational entity : CLITemplate.
 *
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CLITemplateRepository extends OperationalEntityRepository<CLITemplate> {

    private CLITemplateManager cliTemplateManager;

    @Autowired
    public CLITemplateRepository(CLITemplateManager cliTemplateManager) {
        this.cliTemplateManager = cliTemplateManager;
    }

    public EntityList<CLITemplate> getAll(Class<CLITemplate> entityClass, Collection<String> sortBy, Long skip,
            Long limit, RepositoryParam param) {
        // Null means no filter on that field; both stay null when param or its filter list is
        // null.
        String templateName = null;
        String templateCategory = null;
        if (param != null && param.getFilterCriterias() != null) {
            List<FilterCriteria> filterCriterias = param.getFilterCriterias();
            for (FilterCriteria filterCriteria : filterCriterias) {
                // Keys other than these two are ignored, and a repeated key keeps its last value.
                // For example, filters templateCategory=A then templateCategory=B pass B with a
                // null name.
                if ("templateName".equals(filterCriteria.getKey()))
                    templateName = filterCriteria.getValue();
                else if ("templateCategory".equals(filterCriteria.getKey()))
                    templateCategory = filterCriteria.getValue();
            }
        }
        // The locale falls back to Locale.US when param is null or its locale is null, since
        // Optional.map turns a null result into an empty Optional.
        List<SmartCLI> templates = cliTemplateManager.getSmartCLITemplates(templateName, templateCategory,
                Optional.ofNullable(param).map(rp -> rp.getLocale()).orElse(Locale.US));

        EntityList<CLITemplate> templateEntityList = new EntityList<>();
        List<CLITemplate> cliTemplateList = new ArrayList<>();
        for (SmartCLI template : templates) {
            CLITemplate cliTemplate = new CLITemplate();
            cliTemplate.setCliTemplate(template);
            cliTemplate.setUuid(cliTemplateManager.getTemplateIdentifier(template));
            cliTemplateList.add(cliTemplate);
        }
        templateEntityList.setEntities(cliTemplateList);
        // The count is the number of templates the manager returned for these filters.
        templateEntityList.setCount(cliTemplateList.size());
        return templateEntityList;
    }

    @Override
    public CLITemplate getEntity(String uuid, RepositoryParam<?> param) {
        SmartCLI smartCLI = cliTemplateManager.getSmartCLITemplate(uuid,
                Optional.ofNullable(param).map(rp -> rp.getLocale()).orElse(Locale.US));
        CLITemplate template = new CLITemplate();
        // The uuid is recomputed from the fetched template rather than copied from the argument.
        template.setUuid(cliTemplateManager.getTemplateIdentifier(smartCLI));
        template.setCliTemplate(smartCLI);
        return template;
    }

    @Override
    public CLITemplate createEntity(Class<CLITemplate> entityClass, CLITemplate newObject, RepositoryParam param) {
        throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
    }

}
