/*
 * Restlet status service that maps application exceptions to HTTP statuses and renders errors as
 * ErrorResponse bodies through the registered converters. toStatus inspects the thrown exception
 * and its wrapped causes. Validation failures become 422, updates without changes become 204 and
 * lock timeouts become 423, while a resource exception's own status is kept. Anything else falls
 * to the default mapping. toRepresentation then builds the body from the status's throwable: it
 * uses the resource exception's error bean when there is one and a generic bean otherwise, and
 * converts it to the client's preferred variant.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageCategory;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.rest.models.ErrorResponse;
import com.cisco.ngfw.onbox.rest.models.NGFWErrorMessage;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.resources.ResourceUtils;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.converter.ConverterUtils;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;
import org.restlet.service.StatusService;

public class NGFWStatusService extends StatusService
{
    @Override
    public Status toStatus(Throwable throwable, Resource resource) {

        if (throwable instanceof NGFWResourceException) {
            // Check if there are any errors embedded
            Throwable ngfwApplicationException = ((NGFWResourceException)throwable).getEmbeddedException();
            // Checked first, so an embedded exception whose cause is a validation failure yields
            // 422 even if it also names a lock timeout or an unchanged update.
            if( ngfwApplicationException != null && ngfwApplicationException.getCause() instanceof ValidationException ) {
                return new Status(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(), throwable);
            }
            else if(ngfwApplicationException instanceof NGFWApplicationException && isUpdateWithoutChangesException(ngfwApplicationException)){
                // This status carries the embedded exception rather than the resource exception,
                // so toRepresentation builds the generic error bean for it.
                return new Status(Status.SUCCESS_NO_CONTENT.getCode(),ngfwApplicationException);
            }
            else if(ngfwApplicationException instanceof NGFWApplicationException && isLockTimeoutException(ngfwApplicationException)){
                return new Status(Status.CLIENT_ERROR_LOCKED.getCode(), throwable);
            }
            else if(((NGFWResourceException) throwable).getStatus() != null){
                return new Status(((NGFWResourceException) throwable).getStatus(),throwable);
            }
        }
        // handle the transaction throwables
        else if (throwable instanceof UndeclaredThrowableException){
            UndeclaredThrowableException ex = (UndeclaredThrowableException) throwable;
            // Only lock timeouts are mapped on this unwrapped path; other wrapped causes fall to
            // the default mapping.
            if(ex.getCause() != null && ex.getCause() instanceof NGFWApplicationException){
                NGFWApplicationException ngfwEx = (NGFWApplicationException) ex.getUndeclaredThrowable();
                if(isLockTimeoutException(ngfwEx)){
                    return new Status(Status.CLIENT_ERROR_LOCKED.getCode(),ngfwEx);
                }
            }
            else if(ex.getCause()!= null && ex.getCause() instanceof ApplicationException){
                ApplicationException appEx = (ApplicationException) ex.getCause();
                if (appEx.contains("VAL.lockTimeout")){
                    return new Status(Status.CLIENT_ERROR_LOCKED.getCode(), appEx);
                }
            }
        }
        else if (throwable instanceof ApplicationException) {
            ApplicationException appEx = (ApplicationException) throwable;
            if(appEx.contains("VAL.lockTimeout")){
                // Wrapping the exception in a 423 resource exception lets toRepresentation build
                // the error bean from that wrapper.
                return new Status(Status.CLIENT_ERROR_LOCKED.getCode(), new NGFWResourceException(Status.CLIENT_ERROR_LOCKED, appEx));
            }
        }
        return super.toStatus(throwable, resource);
    }

    @Override
    public Representation toRepresentation(Status status, Request request, Response response) {
        Throwable ex = status.getThrowable();
        ErrorResponse object;
        if (ex instanceof NGFWResourceException) {
            // The request's locale is passed on when the resource exception builds its error bean.
            object = ((NGFWResourceException) ex).getErrorBean(ResourceUtils.getLocale(request));
        } else {
            object = createErrorBean(response);
        }
        if (object != null) {
            // A null bean leaves the response to the default rendering.
            return getCustomRepresentation(request, object);
        }
        return super.toRepresentation(status, request, response);
    }

    /**
     * The first message holds the response status description. When that status has a throwable, a
     * second message holds its text with lowercase dotted prefixes and the word "class" removed.
     * For example, "com.foo.BarException: bad" becomes "BarException: bad".
     */
    private ErrorResponse createErrorBean(Response response) {
        ErrorResponse object = new ErrorResponse();
        NGFWErrorMessage ngfwErrorMessage = new NGFWErrorMessage();
        ngfwErrorMessage.setDescription(response.getStatus().getDescription());
        List<NGFWErrorMessage> errorMessages = new ArrayList<>();
        errorMessages.add(ngfwErrorMessage);
        Optional.ofNullable(response.getStatus().getThrowable()).map(Throwable::toString).ifPresent(message -> {
            NGFWErrorMessage detailedMessage = new NGFWErrorMessage();
            detailedMessage.setDescription(message.replaceAll("([a-z0-9_]+\\.)+", "").replaceAll("[Cc]lass ", ""));
            errorMessages.add(detailedMessage);
        });
        object.setKey(MessageCategory.GENERAL);
        object.setSeverity(ErrorResponse.Severity.ERROR);
        object.setMessages(errorMessages);
        return object;
    }

    private Representation getCustomRepresentation(Request request, ErrorResponse object) {
        // The converters supply variants for ErrorResponse, and content negotiation picks the one
        // the request prefers.
        List<VariantInfo> variantInfoList = ConverterUtils.getVariants(object.getClass(), null);
        Variant variant = getConnegService().getPreferredVariant(variantInfoList, request, getMetadataService());
        try {
            Representation result = getConverterService().toRepresentation(object, variant);
            return result;
        } catch (IOException e) {
            // A conversion failure yields a fixed plain-text message instead of propagating.
            return new StringRepresentation("Exception while using converter to convert the object to representation");
        }
    }

    /**
     * Callers pass only NGFWApplicationException instances, checked before the cast; a null inner
     * application exception gives false.
     */
    private boolean isUpdateWithoutChangesException(Throwable throwable) {
        ApplicationException applicationException = ((NGFWApplicationException)throwable).getApplicationException();
        return Objects.nonNull(applicationException) && applicationException.contains("VAL.updateEntityWithoutChanges");
    }

    /**
     * The same check for the lock-timeout key, also used on the unwrapped proxy path.
     */
    private boolean isLockTimeoutException(Throwable throwable) {
        ApplicationException applicationException = ((NGFWApplicationException)throwable).getApplicationException();
        return Objects.nonNull(applicationException) && applicationException.contains("VAL.lockTimeout");
    }
}
