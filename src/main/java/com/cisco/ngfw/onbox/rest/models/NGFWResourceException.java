/*
 * Restlet resource exception that carries an HTTP status plus either a cause or a message
 * template, and turns whichever it holds into an ErrorResponse body. getErrorBean checks the cause
 * first, then the template, and returns null when neither applies; the no-argument form uses
 * Locale.US.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageCategory;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@ApiViewerIgnore
public class NGFWResourceException extends ResourceException {

    /**
     * Set only by the cause constructor; the template constructor leaves it null.
     */
    private Throwable embeddedException;

    private String messageTemplate;

    public NGFWResourceException(Status status, Throwable cause) {
        super(status);
        embeddedException = cause;
    }

    public NGFWResourceException(Status status, String messageTemplate) {
        super(status);
        this.messageTemplate = messageTemplate;
    }

    public ErrorResponse getErrorBean() {
        return getErrorBean(Locale.US);
    }

    public ErrorResponse getErrorBean(Locale locale) {
        ErrorResponse bean;
        // Only an NGFWApplicationException cause is unpacked; any other cause, or null, falls
        // through to the template check.
        if (embeddedException instanceof NGFWApplicationException) {
            ApplicationException extractedException = ((NGFWApplicationException)embeddedException).getApplicationException();
            List<NGFWErrorMessage> errorMessages = new ArrayList<>();
            // Stays GENERAL when there are no messages; each loop pass overwrites it, so with
            // messages in categories A then B the key is B.
            MessageCategory key = MessageCategory.GENERAL;
            for (MessageData message : extractedException.getAllMessages()) {
                NGFWErrorMessage ngfwErrorMessage = new NGFWErrorMessage();
                ngfwErrorMessage.setDescription(message.getMessage(locale));
                ngfwErrorMessage.setCode(message.getMessageCode());
                ngfwErrorMessage.setLocation(message.getLocation());
                errorMessages.add(ngfwErrorMessage);
                key = message.getMessageCategory();
            }
            bean = new ErrorResponse();
            bean.setSeverity(ErrorResponse.Severity.ERROR);
            bean.setKey(key);
            bean.setMessages(errorMessages);
        } else if (StringUtils.isNotBlank(messageTemplate)) {
            // The template is formatted with an empty argument array, and this branch always
            // yields exactly one message with key GENERAL.
            MessageData messageData = new MessageData(messageTemplate, new String[] {});
            NGFWErrorMessage ngfwErrorMessage = new NGFWErrorMessage();
            ngfwErrorMessage.setDescription(messageData.getMessage(locale));
            ngfwErrorMessage.setCode(messageData.getMessageCode());
            ngfwErrorMessage.setLocation(messageData.getLocation());
            List<NGFWErrorMessage> errorMessages = new ArrayList<>();
            errorMessages.add(ngfwErrorMessage);
            bean = new ErrorResponse();
            bean.setKey(MessageCategory.GENERAL);
            bean.setSeverity(ErrorResponse.Severity.ERROR);
            bean.setMessages(errorMessages);
        } else
            bean = null;
        return bean;
    }

    public Throwable getEmbeddedException() {
        return embeddedException;
    }

}
