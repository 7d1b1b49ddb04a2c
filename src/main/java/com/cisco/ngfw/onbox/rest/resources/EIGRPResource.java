/*
 * Guards every EIGRP create, list, read, update and delete with the same check on the vrfId
 * request attribute before handing the call to the configuration entity base class. Only the
 * literal "default" and one fixed id string pass. Any other value, or a missing attribute, is
 * rejected with 400 Bad Request and the message key VAL.invalidEigrpVRF.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.Collection;

import org.restlet.data.Status;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class EIGRPResource  extends  ConfigEntityResource<EIGRP>{

    @Override
    protected EIGRP createEntity(final Class<EIGRP> entityClass, final EIGRP object, final ServiceParam serviceParam) throws NGFWApplicationException {
        // The comparison is exact text, so "Default" in another case is not accepted.
        final String vrfId = (String) serviceParam.getRequestAttributes().get("vrfId");
        // The null test comes first so a request without vrfId fails with 400 instead of a
        // NullPointerException from equals.
        if(null != vrfId && (vrfId.equals("default") || vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"))){
          return  super.createEntity(entityClass,object,serviceParam);
        }
        throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidEigrpVRF");    }

    @Override
    protected EntityList<EIGRP> getEntities(Class<EIGRP> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Listing is guarded too, so a list request for any other VRF gets 400 rather than an
        // empty list.
        final String vrfId = (String) serviceParam.getRequestAttributes().get("vrfId");
        if(null != vrfId && (vrfId.equals("default") || vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"))){
            return  super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
        }
        throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidEigrpVRF");
    }

    @Override
    protected EIGRP getEntity(Class<EIGRP> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        final String vrfId = (String) serviceParam.getRequestAttributes().get("vrfId");
        if(null != vrfId && (vrfId.equals("default") || vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"))){
            return  super.getEntity(entityClass, uuid, serviceParam);
        }
        throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidEigrpVRF");
    }

    @Override
    protected EIGRP updateEntity(Class<EIGRP> entityClass, EIGRP object, ServiceParam serviceParam) throws NGFWApplicationException {
        final String vrfId = (String) serviceParam.getRequestAttributes().get("vrfId");
        if(null != vrfId && (vrfId.equals("default") || vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"))){
            return  super.updateEntity(entityClass, object, serviceParam);
        }
        throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidEigrpVRF");
    }

    @Override
    protected void deleteEntity(Class<EIGRP> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        final String vrfId = (String) serviceParam.getRequestAttributes().get("vrfId");
        // The accepted values are repeated in all five methods, so changing the accepted set means
        // editing each copy alike.
        if(null != vrfId && (vrfId.equals("default") || vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6"))){
            super.deleteEntity(entityClass, uuid, serviceParam);
        }else {
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidEigrpVRF");
        }
    }
}
