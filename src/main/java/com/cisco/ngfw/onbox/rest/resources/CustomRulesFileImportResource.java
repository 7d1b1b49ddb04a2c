/*
 * Accepts a multipart upload of a custom intrusion rules file and turns it into an immediate rule
 * import job; listing requests return the stored jobs from the same job execution service. post
 * works in a fixed order: engine state checks, file and form extraction, option parsing, preparing
 * the import directory and clearing the shared stderr file, writing the upload under a fresh file
 * id, then creating the job. If job creation fails, the job's directory is removed. Errors are
 * mapped to REST statuses: application errors become 422 and unexpected failures 500.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.enums.RuleImportMode;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.RuleImportFileUtils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.bouncycastle.util.Strings;
import org.javers.common.collections.Sets;
import org.parboiled.common.StringUtils;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("customRulesFileImportResource")
@Scope("prototype")
@ApiFileTransfer(upload = true)
public class CustomRulesFileImportResource extends FileUploadResource<CustomRulesFileImportImmediate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesFileImportResource.class);

    /**
     * Names of the multipart form fields that post reads into the job; any other field name is
     * ignored.
     */
    private static final String RULE_GROUPS_KEY = "ruleGroups";
    private static final String RULE_IMPORT_OPTION_KEY = "ruleImportMode";
    private static final String VALIDATE_ONLY_KEY = "validateOnly";

    private final JobExecutionService jobExecutionService;
    private final NGFWCache ngfwCache;
    private final SnortRepository snortRepository;

    @Autowired
    public CustomRulesFileImportResource(
        JobExecutionService jobExecutionService,
        NGFWCache ngfwCache,
        SnortRepository snortRepository) {

        this.jobExecutionService = jobExecutionService;
        this.ngfwCache = ngfwCache;
        this.snortRepository = snortRepository;
    }

    /**
     * Ignores sortBy, skip and limit and returns every job of entityClass that the service yields
     * for serviceParam; a service failure is logged and reported as a bare 500.
     */
    @Override
    protected EntityList<CustomRulesFileImportImmediate> getEntities(Class<CustomRulesFileImportImmediate> entityClass, Collection<String> sortBy, Long skip, Long limit,
                                                                     ServiceParam serviceParam) throws ResourceException {
        try {
            return this.jobExecutionService.getAll(entityClass, serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("error getting custom rules file job executions: ", e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
    }

    @Override
    public Representation post(Representation representation) throws ResourceException {
        // Both engine checks run before the body is read, so a request refused here writes nothing
        // to disk.
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(this.ngfwCache);

        if (!snortRepository.isSnort3Enabled()) {
            throw new ResourceException(
                Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                new MessageData("VAL.CannotImportRuleFileInSnort2").getMessage()
            );
        }

        ServiceParam param = getServiceParam();
        CustomRulesFileImportImmediate customRulesFileImportImmediate = new CustomRulesFileImportImmediate();
        customRulesFileImportImmediate.setScheduleType(JobExecutionType.IMMEDIATE);

        // The boolean argument makes the comparison ignore media type parameters, so a multipart
        // type carrying a boundary still matches; a null body or any other type goes to the else
        // branch with the same no-file error.
        if (representation != null && MediaType.MULTIPART_FORM_DATA.equals(representation.getMediaType(), true)) {
            try {
                Map<String, String> formFields = new HashMap<>();
                // Besides returning the uploaded file item, extractFile fills formFields with the
                // request's plain form fields, which the loop below reads.
                FileItem uploadedFile = extractFile(representation, formFields);

                if (uploadedFile == null) {
                    LOGGER.error("no files provided");
                    throw new ResourceException(
                        Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                        new MessageData("VAL.NoRuleImportFile").getMessage()
                    );
                }

                for (String key : formFields.keySet()) {
                    if (RULE_IMPORT_OPTION_KEY.equals(key)) {
                        // The submitted text is looked up in STRING_ENUM_MAP and stored without
                        // further checking here.
                        customRulesFileImportImmediate.setRuleImportMode(RuleImportMode.STRING_ENUM_MAP.get(formFields.get(key)));
                    }

                    if (RULE_GROUPS_KEY.equals(key) && StringUtils.isNotEmpty(formFields.get(key))) {
                        String ruleGroupsValue = formFields.get(key);

                        // Allows only letters, digits, hyphens, commas and whitespace; for example
                        // "grp-1, grp-2" passes, while "grp;1" is rejected with 422 before any
                        // file is written.
                        Pattern pattern = Pattern.compile("^[a-zA-Z0-9-,\\s]+$");
                        Matcher matcher = pattern.matcher(ruleGroupsValue);
                        if (!matcher.matches()) {
                            throw new ResourceException(
                                Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                                new MessageData("VAL.InvalidRuleGroupsString").getMessage()
                            );
                        }

                        // Whitespace is removed before splitting on commas, and the set drops
                        // repeats, so " a1, b2 ,a1" becomes {a1, b2}.
                        Set<String> ruleGroupIds = Sets.asSet(Strings.split(ruleGroupsValue.replaceAll("\\s", ""), ','));
                        customRulesFileImportImmediate.setRuleGroups(ruleGroupIds);
                    }

                    if (VALIDATE_ONLY_KEY.equals(key)) {
                        // parseBoolean is true only for "true" in any letter case, so a value such
                        // as "yes" or "1" turns validation-only mode off.
                        customRulesFileImportImmediate.setValidateOnly(Boolean.parseBoolean(formFields.get(key)));
                    }
                }

                RuleImportFileUtils.initializeRuleImportDirectory();

                // A leftover shared stderr file is deleted before the new job starts; if the
                // delete fails it is only logged and the upload continues.
                File stderr = RuleImportFileUtils.getSharedStderr();
                if (stderr.exists()) {
                    boolean success = stderr.delete();
                    if (!success) {
                        LOGGER.error(String.format("failed to delete file: %s", stderr.getAbsolutePath()));
                    }
                }

                // The file id must be set first, because getRulesFileForJob builds the target path
                // from this job object.
                customRulesFileImportImmediate.setFileId(UUIDUtils.generateUuid());
                File rulesFile = RuleImportFileUtils.getRulesFileForJob(customRulesFileImportImmediate);
                uploadedFile.write(rulesFile);

                // Records the name the client sent with the upload, not the name of the file
                // written to disk.
                customRulesFileImportImmediate.setFilename(uploadedFile.getName());

                try {
                    // The local variable is replaced by the object create returns, so the response
                    // shows the job as the service stored it; on failure the job directory, with
                    // the file just written, is deleted and the exception is rethrown for the
                    // mapping below.
                    customRulesFileImportImmediate = this.jobExecutionService.create(CustomRulesFileImportImmediate.class, customRulesFileImportImmediate, param);
                } catch (NGFWApplicationException e) {
                    RuleImportFileUtils.deleteDirectoryForJob(customRulesFileImportImmediate);
                    throw e;
                }

                RESTResponse restResponse = new RESTResponse(customRulesFileImportImmediate, getRequest().getResourceRef());
                return toRepresentation(restResponse);
            } catch (Exception e) {
                // ResourceExceptions raised by the checks above pass through unchanged,
                // NGFWApplicationException becomes 422 with its own message, and anything else,
                // such as an I/O error writing the file, is logged and returned as a 500 without
                // detail.
                if (e instanceof ResourceException) {
                    throw (ResourceException) e;
                } else if (e instanceof NGFWApplicationException) {
                    throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
                } else {
                    LOGGER.error("caught exception while uploading file: ", e);
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
                }
            }
        } else {
            LOGGER.error("no files provided");
            throw new ResourceException(
                Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                new MessageData("VAL.NoRuleImportFile").getMessage()
            );
        }
    }

    /**
     * The base class requires us to implement this method, this resource does not use it however
     */
    @Override
    public String downloadFile(FileItem fileItem, ServiceParam param) {
        return null;
    }
}
