/*
 * REST resource that only accepts bulk updates of intrusion rule settings. It passes them to the
 * Snort3-qualified service after the toggle check. A successful update answers 204 with no body,
 * and listing or reading answers 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.util.Collection;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class IntrusionPolicyRuleUpdateOnlyResource extends ConfigEntityUpdateOnlyResource<IntrusionPolicyRuleUpdate> {

    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService ipsServiceSnort3;

    @Autowired
    NGFWCache ngfwCache;

    @Override
    protected IntrusionPolicyRuleUpdate updateEntity(Class<IntrusionPolicyRuleUpdate> entityClass, IntrusionPolicyRuleUpdate object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // Nothing is returned to the caller; getRESTResponse ignores its object argument and
        // builds no body.
        ipsServiceSnort3.updateRules(object, serviceParam);

        return null;
    }

    @Override
    protected RESTResponse getRESTResponse(IntrusionPolicyRuleUpdate object, Reference resourceRef) {
        // Sets 204 No Content on the response and returns null whatever the object or reference.
        setStatus(Status.SUCCESS_NO_CONTENT);
        return null;
    }

    /**
     * Both read paths throw a 405 ResourceException, so this endpoint supports update only;
     * neither declares NGFWApplicationException, since nothing here raises it.
     */
    protected EntityList<IntrusionPolicyRuleUpdate> getEntities(Class<IntrusionPolicyRuleUpdate> entityClass,
                                                                Collection<String> sortBy, Long skip, Long limit,
                                                                ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected IntrusionPolicyRuleUpdate getEntity(Class<IntrusionPolicyRuleUpdate> entityClass, String uuid, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
