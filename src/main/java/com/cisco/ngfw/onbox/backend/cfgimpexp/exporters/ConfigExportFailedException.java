package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * An exception wrapper to wrap any other exceptions during config-Export.
 */
public class ConfigExportFailedException extends Exception {

    // Construct a new exception with a given error message.
    public ConfigExportFailedException(String message) {
        this(message, null);
    }

    // Wrap the cause exception.
    public ConfigExportFailedException(Throwable cause) {
        super(null, cause);
    }

    // Construct a new exception with a given error message and a throwable cause.
    public ConfigExportFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Get Message
     */
    @Override
    public String getMessage() {
        // A message passed to the constructor always wins; the fallbacks below run only when it is
        // null or empty.
        String msg = super.getMessage();

        // Check if we have specific message
        if (StringUtils.isEmpty(msg)) {
            // See if we have a NGFW Application exception
            if (getCause() != null && (getCause() instanceof NGFWApplicationException)) {
                // Each message from the wrapped application exception becomes its own line, joined
                // with '\n'.
                List<String> msgs = extractNGFWApplicationMsgs((NGFWApplicationException) getCause());
                msg = Joiner.on('\n').join(msgs);
            } else {
                // The same fallback text is returned for any cause that is not an
                // NGFWApplicationException, including when there is no cause at all.
                msg = "Internal error during config import";
            }
        }

        return msg;
    }

    /**
     * Try to extract more error messages from a NGFWApplicationException.
     * @return a list of error message to include.
     */
    public static List<String> extractNGFWApplicationMsgs(NGFWApplicationException exp) {
        // Assumes the wrapped application exception is non-null, since it is dereferenced with no
        // check.
        ApplicationException appExp = exp.getApplicationException();
        List<String> msgs =  convertToStringList(appExp.getAllMessages());
        List<String> msgsAll = null;
        // The fallback order is: all structured messages, then the exception's own message, then
        // its cause, then its toString; the result always holds at least one entry.
        if (msgs != null && msgs.size() > 0) {
            msgsAll = new ArrayList<String>(msgs);
        } else {
            msgsAll = new ArrayList<String>(1);
            if (!StringUtils.isEmpty(appExp.getMessage())) {
                msgsAll.add(appExp.getMessage());
            } else {
                if (appExp.getCause() != null) {
                    msgsAll.add(appExp.getCause().toString());
                } else {
                    msgsAll.add(appExp.toString());
                }
            }
        }
        return msgsAll;
    }

    /**
     * A helper method to convert a Collection of MessageData to a list of string
     */
    public static List<String> convertToStringList(Collection<MessageData>messageDataList) {
        // Returns null rather than an empty list, so callers must null-check the result.
        if ((messageDataList == null) || messageDataList.isEmpty()) {
            return null;
        }
        List<String> msgs = new ArrayList<String>(messageDataList.size());
        for (MessageData messageData : messageDataList) {
            msgs.add(extractMessage(messageData));
        }

        return msgs;
    }

     /**
      * A helper method to prefix a message with its offending bean and source entity
      */
    public static String extractMessage(MessageData md) {
        // Messages are always rendered in the US locale, whatever the caller's locale is.
        String msg = md.getMessage(Locale.US);
        String offendingBeanStr = toBeanDisplay(md.getOffendingBean());
        String srcEntityStr = toBeanDisplay(md.getSourceEntity());

        // With both parts present the output reads, for example, "Rule(name=r1)[Policy(name=p1)]:
        // msg"; when the two parts are equal the source is not repeated.
        if ((srcEntityStr != null) && (offendingBeanStr != null)) {
            if (offendingBeanStr.equals(srcEntityStr)) {
                msg = String.format("%s: %s", offendingBeanStr, msg);
            } else {
                msg = String.format("%s[%s]: %s", offendingBeanStr, srcEntityStr, msg);
            }
        } else if (srcEntityStr != null) {
            msg = String.format("%s: %s", srcEntityStr, msg);
        } else if (offendingBeanStr != null) {
            msg = String.format("%s: %s", offendingBeanStr, msg);
        }

        return msg;
    }

    /**
     * A helper method to convert a source-entity to a display string, by extract its
     * bean class-name and its name or its UUID
     */
    public static String toBeanDisplay(Object offendingOrSrcEntity) {
        if (offendingOrSrcEntity == null) {
            return null;
        }

        // ManagementEntity is tested before ConfigEntity, so an object of both types is always
        // shown by its UUID and never by its name.
        if (offendingOrSrcEntity instanceof ManagementEntity) {
            return String.format("%s(id=%s)", offendingOrSrcEntity.getClass().getSimpleName(),
                    ((ManagementEntity) offendingOrSrcEntity).getUuid());
        } else if (offendingOrSrcEntity instanceof ConfigEntity) {
            ConfigEntity ce = (ConfigEntity) offendingOrSrcEntity;
            String details = null;
            // A name is preferred over the UUID, so "Host(name=h1)" is shown instead of
            // "Host(id=...)" whenever the name is non-empty.
            if (StringUtils.isEmpty(ce.getName())) {
                details = "id=" + ce.getUuid();
            } else {
                details = "name=" + ce.getName();
            }
            return String.format("%s(%s)", ce.getClass().getSimpleName(), details);
        }

        return offendingOrSrcEntity.toString();
    }
}
