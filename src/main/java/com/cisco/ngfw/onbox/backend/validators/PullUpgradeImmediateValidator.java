/*
 * Checks a request to pull an upgrade image at once, after the base job checks. The URL must
 * parse, its host must resolve to an IP, and its last path segment must match the image file-name
 * pattern. Update and delete return null instead of a list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.upgrade.PullUpgradeImmediate;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PullUpgradeImmediateValidator validates the URL of the upgrade image
 * to pull.
 */
@Component
public class PullUpgradeImmediateValidator extends JobExecutionImmediateValidator<PullUpgradeImmediate> {

    @Autowired
    CommonRules commonRules;

    private static Logger logger = LoggerFactory.getLogger(PullUpgradeImmediateValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, PullUpgradeImmediate entity,
            ManagementEntityValidationContext context) {
        logger.debug("Validating PullUpgradeImmediate JobExecutionImmediate entity");

        // Validating JobExecutionImmediate entity for job execution.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        // The return value is ignored because the list is changed in place.
        validateUrlValue(entity.getUrl(), constraintViolations);
        return constraintViolations;
    }

    /**
     * A malformed URL stops the method. A host that does not resolve does not, so one URL can give
     * both the resolve and the file-name message.
     */
    private List<MessageData> validateUrlValue(String url, List<MessageData> constraintViolations) {
        logger.debug("Validating url");

        URL sourceUrl = null;
        try {
            // The URL constructor rejects strings with no known protocol, so nothing after this
            // runs for them.
            sourceUrl = new URL(url);
        } catch (MalformedURLException e) {
            logger.error("Invalid URL");
            constraintViolations.add(new MessageData("VAL.invalidURL"));
            return constraintViolations;
        }

        String hostName = sourceUrl.getHost();
        String resolvedIP = "";
        try {
            // Resolution failure, or a security manager denying the lookup, adds a message, but
            // validation goes on.
            resolvedIP = IPAddressRangeAndPoolUtils.resolveHostnameToIP(hostName);
        } catch (UnknownHostException | SecurityException e) {
            logger.error("Cannot resolve hostaname to ip");
            constraintViolations.add(new MessageData("VAL.unresolvableUrl"));
        }

        String path = sourceUrl.getPath();
        // The file name is the last path segment. Example: "/images/a.sh" gives "a.sh", and a path
        // of "/" splits to an empty array, giving "".
        String[] segments = path.split("/");
        String imageFileName = segments.length > 0 ? segments[segments.length - 1] : "";

        /*
         * The image file name must start with Cisco_FTD, contain Upgrade, Patch
         * or Hotfix and end with .sh, DEV.tar or REL.tar.
         */
        String regex = "Cisco_FTD.*(Upgrade|Patch|Hotfix).*\\.(sh|DEV.tar|REL.tar)";

        // Pattern.matches needs the whole name to match: the required prefix, then one of the
        // three words, then an allowed ending. An empty name always fails. Example: a name ending
        // ".tar.gz" fails.
        boolean matches = Pattern.matches(regex, imageFileName);
        if(!matches){
            constraintViolations.add(new MessageData("VAL.PullInvalidFilename"));
        }

        return constraintViolations;
    }

    /**
     * Update and delete perform no checks and return null.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, PullUpgradeImmediate entity,
            ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, PullUpgradeImmediate entity,
            ManagementEntityValidationContext context) {
        return null;
    }
}
