package com.cisco.ngfw.onbox.exceptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class that processes localized messages and uses message template and parameters to form a localized message.
 * 
 */
public class MessageDataFormatter {

    /**
     * Static fields are shared by all instances, so each constructor call replaces the bundle and
     * locale used by every formatter.
     */
    private static ResourceBundle resourceBundle;
    private static MessageFormat formatter;

    /**
     * A key missing from the bundle is used as the pattern itself. Each call builds its own
     * MessageFormat with the shared formatter's locale.
     */
    public String getLocalizedMessage(MessageData data) {
        String msg = data.getMessageTemplate();

        try {
            msg = resourceBundle.getString(data.getMessageTemplate());
        } catch(MissingResourceException e) {
            // unable to find localized mssg format, so simply retain cached value of messageTemplate
        }

        // Pattern syntax applies, so a single quote in the text must be doubled to show.
        return new MessageFormat(msg, formatter.getLocale()).format(data.getExpressionVariables());
    }
    
    public MessageDataFormatter() {
        resourceBundle = ResourceBundle.getBundle("messages.ExceptionMessages", Locale.getDefault());
        formatter = new MessageFormat("", Locale.getDefault());
    }

    public MessageDataFormatter(Locale locale) {
        resourceBundle = ResourceBundle.getBundle("messages.ExceptionMessages", locale);
        formatter = new MessageFormat("", locale);
    }

    public MessageDataFormatter(String resourceBundleName, Locale locale) {
        resourceBundle = ResourceBundle.getBundle(resourceBundleName, locale);
        formatter = new MessageFormat("", locale);
    }

}
