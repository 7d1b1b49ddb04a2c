/*
 * Validates a PullFile job request on create, after the base job checks. It checks that
 * downloadUrl is present, parses as a URL, uses http or https, and has a path extension that fits
 * the file type. Update and delete run the base create checks, then always add an invalid-action
 * message, so neither can pass.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.PullFile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validator for the {@link PullFile} object
 */
@Component
public class PullFileValidator extends JobExecutionImmediateValidator<PullFile> {

    private static Logger logger = LoggerFactory.getLogger(PullFile.class);

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final PullFile entity,
            final ManagementEntityValidationContext context) {

        // Validate base object
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        // Adds to the same list the base checks filled.
        validateDownloadUrl(entity, constraintViolations);

        return constraintViolations;
    }

    /**
     * An empty or unparsable URL returns early. A bad protocol does not, so it can be reported
     * together with a bad extension.
     */
    private void validateDownloadUrl(final PullFile entity, List<MessageData> constraintViolations) {

        String urlStr = entity.getDownloadUrl();
        // isEmpty is true for null and "". A whitespace-only value passes on to URL parsing.
        if (StringUtils.isEmpty(urlStr)) {
            logger.error("downloadUrl cannot be empty string");
            constraintViolations.add(new MessageData("VAL.invalidURL", "downloadUrl", entity));
            return;
        }

        URL url = null;
        try {
            // The URL constructor throws for a missing or unknown protocol. Example:
            // "example.com/a.xml", with no scheme, fails here.
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            logger.error("Invalid downloadUrl: {}", urlStr);
            constraintViolations.add(new MessageData("VAL.invalidURL", "downloadUrl", entity));
            return;
        }

        /*
         * Validate protocol as we only support HTTP and HTTPS protocol.
         */
        if (!("http".equals(url.getProtocol())) && (!("https".equals(url.getProtocol())))) {
            // Only http and https are accepted as protocols.
            logger.error("Unsupported protocol {} in downloadUrl: {}", url.getProtocol(), urlStr);
            constraintViolations
                    .add(new MessageData("VAL.PullFileUnsupportedProtocol", "downloadUrl", entity));
        }

        /*
         * Validate the file extension
         */
        String path = url.getPath().trim();
        // The extension is taken from the last dot in the path, dot included. The query string is
        // not part of the path. Example: "/files/profile.XML" gives ".XML", and a path with no dot
        // gives "".
        int dotIdx = path.lastIndexOf('.');
        String ext = dotIdx >= 0 ? path.substring(dotIdx) : "";

        // File types not named below accept any extension.
        boolean isValidExtn = true;
        // The client profile type needs .xml, the two package types need .pkg, and the config
        // import type needs .zip or .txt. All comparisons ignore case.
        if (entity.getFileType() == PullFile.FileType.ANYCONNECTCLIENTPROFILE) {
            isValidExtn = (".xml".equalsIgnoreCase(ext));
        } else if ((entity.getFileType() == PullFile.FileType.ANYCONNECTPACKAGEFILE)
                || (entity.getFileType() == PullFile.FileType.HOSTSCANPACKAGEFILE)) {
            isValidExtn = (".pkg".equalsIgnoreCase(ext));
        } else if (entity.getFileType() == PullFile.FileType.CONFIGIMPORTFILE)
            isValidExtn = (".zip".equalsIgnoreCase(ext) || ".txt".equalsIgnoreCase(ext));
        if (!isValidExtn) {
            logger.error("Un-supported file-extention {} in downloadUrl {}", ext, urlStr);
            constraintViolations.add(new MessageData("VAL.PullFileExtensionFailed", "downloadUrl", entity, ext,
                    entity.getFileType() + ""));
        }
    }

    /**
     * Updates are always rejected, after the base create checks run on the entity.
     */
    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final PullFile entity,
            final ManagementEntityValidationContext context) {

        // Validate base object
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        logger.error("Invalid action:" + action.toString());
        MessageData messageData = new MessageData("VAL.invalidAction", action.toString());
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    /**
     * Deletes are always rejected in the same way as updates.
     */
    @Override
    protected List<MessageData> validateDelete(final ActionType action, final PullFile entity,
            final ManagementEntityValidationContext context) {

        // Validate base object
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        logger.error("Invalid action:" + action.toString());
        MessageData messageData = new MessageData("VAL.invalidAction", action.toString());
        constraintViolations.add(messageData);
        return constraintViolations;
    }
}
