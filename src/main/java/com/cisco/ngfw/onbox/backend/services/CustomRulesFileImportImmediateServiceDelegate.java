/*
 * Checks an uploaded custom rules file for an import job before the real create runs. It finds the
 * job's rules, stdout and stderr files and hands the rules file to the rule parser, which writes
 * its results into the two output files. An empty stdout after parsing is rejected as an empty
 * import. A validate-only request stops there and returns the request object itself; otherwise the
 * wrapped entity service performs the create. On any failure the job directory is deleted.
 * Validation errors pass through unchanged, while any other exception is logged and replaced by a
 * generic unknown-error exception.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.utils.IntrusionRuleUtils;
import com.cisco.ngfw.onbox.utils.RuleImportFileUtils;

import java.io.File;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CustomRulesFileImportImmediateServiceDelegate implements EntityServiceDelegate<CustomRulesFileImportImmediate> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesFileImportImmediateServiceDelegate.class);
    private final IntrusionRuleUtils intrusionRuleUtils;

    @Autowired
    public CustomRulesFileImportImmediateServiceDelegate(IntrusionRuleUtils intrusionRuleUtils) {
        this.intrusionRuleUtils = intrusionRuleUtils;
    }

    @Override
    public CustomRulesFileImportImmediate create(@NotNull Class<CustomRulesFileImportImmediate> entityClass,
                                                                @NotNull CustomRulesFileImportImmediate object,
                                                                @NotNull ServiceParam serviceParam,
                                                                NgfwCallable<CustomRulesFileImportImmediate> entityService)
            throws NGFWApplicationException {
        File rulesFileForJob = RuleImportFileUtils.getRulesFileForJob(object);
        File stdoutFileForJob = RuleImportFileUtils.getStdoutFileForJob(object);
        File stderrFileForJob = RuleImportFileUtils.getStderrFileForJob(object);
        try {
            intrusionRuleUtils.parseAndValidateRulesFile(rulesFileForJob.getAbsolutePath(),
                    stdoutFileForJob,
                    stderrFileForJob,
                    true);
            // An empty stdout file is rejected whatever the rules file held, and this is checked
            // before the validate-only flag, so validate-only requests get the same check.
            if (stdoutFileForJob.length() == 0) {
                throw new ValidationException("VAL.CannotImportEmptyFile");
            }

            if (object.getValidateOnly()) {
                // Validate-only leaves no job files behind: the directory is removed before
                // returning.
                RuleImportFileUtils.deleteDirectoryForJob(object);
                return object;
            }
            // Only on this path is the job directory left in place for the entity service to use.
            return entityService.call();

        } catch (ValidationException e) {
            // The job directory is removed before the validation error reaches the caller.
            RuleImportFileUtils.deleteDirectoryForJob(object);
            throw e;
        } catch (Exception e) {
            RuleImportFileUtils.deleteDirectoryForJob(object);
            LOGGER.error("unexpected exception", e);
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
        }
    }
}
