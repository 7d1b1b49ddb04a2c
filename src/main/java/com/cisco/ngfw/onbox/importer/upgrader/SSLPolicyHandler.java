/*
 * Upgrades imported SSL policies, which hold their rules as SSLRule objects in the sslRules field.
 * transformObject first lets the container base class transform the policy. Then, for exports that
 * the shared utility reports as older than 6.7, it adds the default certificate group through that
 * utility.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SSLPolicyHandler")
public class SSLPolicyHandler extends ContainerEntityHandler<SSLRule>
{
    @Autowired
    private SSLPolicyUpgradeHandlerUtil sslUtil;

    @Override
    public Class<SSLRule> getContainedClass()
    {
        return SSLRule.class;
    }

    @Override
    public String getContainedObjectsFieldName()
    {
        return "sslRules";
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException
    {
        entity = super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
        // This step runs after the base transformation, so the certificate group is added to the
        // fully transformed policy. Whether the utility changed anything is not checked here.
        if (sslUtil.isBelow670Version(originalSwVersion)) {
            SSLPolicy sslPolicy = (SSLPolicy) entity;
            sslUtil.addDefaultCertGroup(sslPolicy, param);
        }
        return entity;
    }

}
