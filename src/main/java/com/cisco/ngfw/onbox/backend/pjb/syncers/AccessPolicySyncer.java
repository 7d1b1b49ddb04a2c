/*
 * Turns access-policy model objects into calls to remote functions made through pjbCommunicator,
 * each call taking a JSON-array parameter string. Creation converts the model into
 * AccessPolicyData, serializes five of its values as a positional array into the shared postParams
 * field, posts it, and then applies the default action, intrusion policy, identity policy and
 * default logging. Those follow-up calls run between an edit call and a commit call, with a
 * discard call on any failure. Reads post a UUID and pick the name, UUID and identity-policy UUID
 * out of the returned JSON. Delete and list operations throw.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.AccessPolicyData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring creates a new instance each time this bean is requested, so the per-call state held in
 * acPolicyData and postParams belongs to one caller's instance.
 */
@Component
@Scope("prototype")
public class AccessPolicySyncer extends BaseSyncer<AccessPolicy, AccessPolicyData> {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicySyncer.class);

    /**
     * Set by buildACPolicyData and read by buildCreatePostParameters, so syncCreate must convert
     * the model before building the create parameters.
     */
    private AccessPolicyData acPolicyData;

    /**
     * One-element JSON array holding a quoted string: a UUID abc becomes ["abc"].
     */
    private static final String STR_PATTERN = "[\"%s\"]";
    /**
     * SLF4J template whose two placeholders take the remote function name and its parameter
     * string.
     */
    private static final String PJB_MSG = "Sending PJB call, function: {}, parameters: {}";

    public AccessPolicySyncer() {
        objMapper = new ObjectMapper();
        objMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    }

    /**
     * JsonPath configuration backed by Jackson, used in convertJsonStrToObject to read the
     * $.data.data node as a Map.
     */
    protected Configuration conf = Configuration.builder().mappingProvider(new JacksonMappingProvider()).build();

    /**
     * Left empty because syncEdit builds a separate parameter string for each remote call it
     * makes.
     */
    @Override
    protected void buildEditPostParameters(Object... args) {
    }

    /**
     * Ignores args and serializes acPolicyData, which must already be set, or getName on null
     * throws. The output is a pretty-printed array such as ["name", "desc", mode, targets,
     * "uuid"]. Any serialization error is logged and rethrown as a PerlSyncException.
     */
    @Override
    protected void buildCreatePostParameters(Object... args) {
        ObjectWriter ow = objMapper.writerWithDefaultPrettyPrinter();
        List<Object> accessPolicyWrapper = createACPolicyWrapper(acPolicyData, ActionType.CREATE);
        try {
            postParams = ow.writeValueAsString(accessPolicyWrapper);
        } catch (Exception ex) {
            logger.error("An error occured while creating postParameters");
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
        System.out.println(postParams);
    }

    /**
     * The list order is the positional argument order of the create function: name, description,
     * policy mode, targets, UUID. For any action other than CREATE the list stays empty and would
     * serialize as [].
     */
    private List<Object> createACPolicyWrapper(AccessPolicyData policyData, ActionType action) {
        List<Object> acPolicyList = new ArrayList<Object>();
        if (action == ActionType.CREATE) {
            acPolicyList.add(policyData.getName());
            acPolicyList.add(policyData.getDescription());
            acPolicyList.add(policyData.getPolicyMode());
            acPolicyList.add(policyData.getTargets());
            acPolicyList.add(policyData.getUuid());
        }
        return acPolicyList;
    }

    /**
     * Deleting is not offered by this syncer, so the call always fails with an
     * ApplicationException.
     */
    @Override
    protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
        logger.error("This operation is not supported");
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * The steps run in this order because each one feeds the next: conversion fills acPolicyData,
     * building fills postParams, and the create post sends them. The returned value is the create
     * response. If the nested updates throw, the create call has already been made and the
     * exception propagates instead of a result.
     */
    @Override
    public String syncCreate(AccessPolicy newObject, Object... args) {
        logger.debug("AccessPolicySyncer - Starts syncCreate");
        String jsonToReturn = null;
        buildACPolicyData(newObject, ActionType.CREATE);
        buildCreatePostParameters();
        jsonToReturn = performPolicyCreationOperation(ActionType.CREATE);
        updateNestedEntitiesOnPolicy(newObject);
        logger.debug("AccessPolicySyncer - Ends syncCreate");

        return jsonToReturn;
    }

    /**
     * Copies the model through Jackson property mapping and keeps the result in the acPolicyData
     * field instead of returning it.
     */
    private void buildACPolicyData(AccessPolicy newObject, ActionType action) {
        AccessPolicyData data = objMapper.convertValue(newObject, AccessPolicyData.class);
        this.acPolicyData = data;
    }

    /**
     * Posts whatever postParams holds at this moment, so buildCreatePostParameters must run first.
     * Failures are logged and rethrown unchanged.
     */
    private String performPolicyCreationOperation(ActionType actionType) {
        String jsonToReturn;
        try {
            jsonToReturn = pjbCommunicator.post(getCreateFunction(), postParams);
        } catch (Exception commitPolicyEditEx) {
            logger.error("Error while trying to create the default rule", commitPolicyEditEx);
            throw commitPolicyEditEx;
        }
        return jsonToReturn;
    }

    /**
     * Extra args are ignored. The value returned is the response of the identity-policy call, the
     * last response that updateNestedEntitiesOnPolicy assigns.
     */
    @Override
    public String syncEdit(AccessPolicy accessPolicy, Object... args) {
        return updateNestedEntitiesOnPolicy(accessPolicy);
    }

    private String updateIdentityPolicyRef(AccessPolicy accessPolicy) throws PerlSyncException {
        String value = null;
        String functionName = "SF::NGFW::FirewallPolicy::setIdentityPolicy";

        if (accessPolicy.getIdentityPolicy() != null) {
            logger.debug("AccessPolicySyncer.updateIdentityPolicyRef(), policy-name: {}", accessPolicy.getName());

            IdentityPolicy identityPolicy = accessPolicy.getIdentityPolicy();
            if (identityPolicy != null) {
                if (identityPolicy.getUuid() == null) {
                    logger.error("IdentityPolicy is not null, but IdentityPolicy UUID is null, AccessPolicy: {}",
                            accessPolicy.getName());
                    throw new ApplicationException("GENERAL.unknownError");
                }
                value = identityPolicy.getUuid();
            }
        }

        String param; // putting together the params request parameter
        if (value == null) {
            param = String.format(STR_PATTERN, accessPolicy.getUuid()); // using default value
            logger.info(PJB_MSG, functionName, param);
        } else {
            // The third element is the same literal on every call and does not depend on either
            // policy.
            param = String.format("[\"%s\", \"%s\", \"%s\"]", accessPolicy.getUuid(), value,
                    "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f"); // using
                                                             // provided
                                                             // value
            logger.info(PJB_MSG, functionName, param);
        }
        String response = pjbCommunicator.post(functionName, param);
        logger.debug("AccessPolicySyncer.updateIdentityPolicyRef() ends, response: {}", response);
        return response;
    }

    /**
     * All updates run inside one edit session: edit, then default action and IPS, then identity
     * policy, then logging, then commit. If any step throws, including commit, discard is posted
     * and the original exception is rethrown. If discard itself fails, its exception is thrown
     * instead and the original one is only logged.
     */
    protected String updateNestedEntitiesOnPolicy(AccessPolicy accessPolicy) {
        logger.info("updateNestedEntitiesOnPolicy() - starts, policy: {}", accessPolicy.getName());

        String response = null;
        try {
            // We need to do everything within an editPolicy/commit block
            // Create the editPolicy session
            startPolicyEdit(accessPolicy);

            // Setting Default Action, IPS Reference
            response = updateDefaultRuleActionAndIpsRef(accessPolicy);
            // This overwrites the default-action response, so the method returns the identity
            // call's response.
            response = updateIdentityPolicyRef(accessPolicy);

            // Setting Default Log Info
            updateDefaultEventLogAction(accessPolicy);

            // Commits the edits
            commitPolicyEdit(accessPolicy);

        } catch (Exception commitPolicyEditEx) {
            // If there's an error, discard the changes
            logger.error("Error while trying to commit the AccessPolicy "
                    + "... attempting to discard the policy edit", commitPolicyEditEx);
            try {
                discardPolicyEdit(accessPolicy);
            } catch (Exception discardPolicyEditEx) {
                logger.error("Error while discaring the policy edit.  Throwing the discard exception",
                        discardPolicyEditEx);
                throw discardPolicyEditEx;
            }
            throw commitPolicyEditEx;
        }
        logger.info("updateNestedEntitiesOnPolicy() - ends, response: {}", response);
        return response;
    }

    /**
     * Returns null and posts nothing when the policy has no default action. An intrusion policy on
     * the default action takes priority and its UUID is sent, but a null UUID throws. Otherwise
     * DENY sends "0", TRUST sends "1", and any other action keeps "0" and logs a warning.
     */
    private String updateDefaultRuleActionAndIpsRef(AccessPolicy accessPolicy) throws PerlSyncException {
        if (accessPolicy.getDefaultAction() == null) {
            logger.warn("DefaultAction is not specified with AccessPolicy {}", accessPolicy.getName());
            return null;
        }

        logger.debug("AccessPolicySyncer.updateDefaultRuleActionAndIpsRef(), policy-name: {}", accessPolicy.getName());

        String functionName = "SF::NGFW::FirewallPolicy::setIPSPolicy";
        String value = "0";

        IntrusionPolicy ips = accessPolicy.getDefaultAction().getIntrusionPolicy();
        if (ips != null) {
            // if IPSPolicy is provided in defaultAction, use that
            if (ips.getUuid() == null) {
                logger.error("defaultAction.ipsPolicy is not null, but IPSPolicy UUID is null, AccessPolicy: {}",
                        accessPolicy.getName());
                throw new ApplicationException("GENERAL.unknownError");
            }
            value = ips.getUuid();
        } else {
            // try to use defaultAction to determine what value to use

            AccessControlRuleBase.AcRuleAction action = accessPolicy.getDefaultAction().getAction();

            if (action == AccessControlRuleBase.AcRuleAction.DENY) {
                value = "0";
            } else if (action == AccessControlRuleBase.AcRuleAction.TRUST) {
                value = "1";
            } else {
                // any other action keeps the default value of 0 (Block)
                logger.warn("Ignore default-action {} on AccessPolicy and use Block instead", action.toString());
            }
        }

        // putting together the params request parameter
        String param = String.format("[\"%s\", \"%s\"]", accessPolicy.getUuid(), value);
        // Example: UUID A, no intrusion policy and action TRUST give the parameters ["A", "1"].
        logger.info(PJB_MSG, functionName, param);
        String response = pjbCommunicator.post(functionName, param);
        logger.debug("AccessPolicySyncer.updateDefaultRuleActionAndIpsRef() ends, response: {}", response);
        return response;
    }

    /**
     * Returns null without posting when there is no default action. The event-log action sets two
     * flags: LOG_FLOW_START gives beginning 1 and end 0, LOG_FLOW_END gives 0 and 1, LOG_BOTH
     * gives 1 and 1, and any other value, including null, leaves both at 0. snmp, dc and files are
     * always sent as null, 0 and 0.
     */
    private String updateDefaultEventLogAction(AccessPolicy accessPolicy) throws PerlSyncException {
        if (accessPolicy.getDefaultAction() == null) {
            logger.warn("updateDefaultEventLogAction - DefaultAction is not specified with AccessPolicy {}",
                    accessPolicy.getName());
            return null;
        }

        logger.debug("AccessPolicySyncer.updateDefaultEventLogAction(), policy-name: {}", accessPolicy.getName());

        String functionName = "SF::NGFW::FirewallPolicy::setDefaultLoggingConfig";
        AccessControlRuleBase.EventLogAction evtAction = accessPolicy.getDefaultAction().getEventLogAction();

        int logStart = 0;
        int logEnd = 0;

        if (evtAction == AccessControlRuleBase.EventLogAction.LOG_FLOW_START) {
            logStart = 1;
        } else if (evtAction == AccessControlRuleBase.EventLogAction.LOG_FLOW_END) {
            logEnd = 1;
        } else if (evtAction == AccessControlRuleBase.EventLogAction.LOG_BOTH) {
            logStart = 1;
            logEnd = 1;
        }

        String syslogServerUuid = null;
        // A syslog server given without a UUID throws. With no syslog server, the syslog field is
        // sent as JSON null rather than as a quoted string.
        if (accessPolicy.getDefaultAction().getSyslogServer() != null) {
            syslogServerUuid = accessPolicy.getDefaultAction().getSyslogServer().getUuid();
            if (syslogServerUuid == null) {
                logger.error("defaultAction.syslogServer is not null, but syslogServer UUID is null, AccessPolicy: {}",
                        accessPolicy.getName());
                throw new ApplicationException("GENERAL.unknownError");
            }
        }

        // putting together the params request parameter
        String formatStr = "[\"%s\",{\"snmp\":null, \"dc\":0, \"beginning\":%s, \"syslog\":%s, \"end\":%s, \"files\":0}]";
        // The format arguments follow the placeholders in order: UUID, beginning, syslog, end. For
        // UUID A, LOG_BOTH and syslog UUID S the result is ["A",{"snmp":null, "dc":0,
        // "beginning":1, "syslog":"S", "end":1, "files":0}].
        String param = String.format(formatStr, accessPolicy.getUuid(), logStart,
                (syslogServerUuid == null) ? "null" : "\"" + syslogServerUuid + "\"", logEnd);
        logger.info(PJB_MSG, functionName, param);
        String response = pjbCommunicator.post(functionName, param);
        logger.debug("AccessPolicySyncer.updateDefaultEventLogAction() ends, response: {}", response);
        return response;
    }

    /**
     * Opens the edit session that the later calls in updateNestedEntitiesOnPolicy run inside. Its
     * response is ignored.
     */
    private void startPolicyEdit(AccessPolicy accessPolicy) throws PerlSyncException {
        logger.debug("AccessPolicySyncer.startPolicyEdit(), policy-name: {}", accessPolicy.getName());
        String parameters = String.format(STR_PATTERN, accessPolicy.getUuid());
        String functionName = "SF::NGFW::FirewallPolicy::edit";
        pjbCommunicator.post(functionName, parameters);
        logger.debug("AccessPolicySyncer.startPolicyEdit() ends");
    }

    /**
     * Ends the edit session without keeping its changes. It is called only from the failure path
     * of updateNestedEntitiesOnPolicy.
     */
    private void discardPolicyEdit(AccessPolicy accessPolicy) throws PerlSyncException {
        logger.debug("AccessPolicySyncer.discardPolicyEdit(), policy-name: {}", accessPolicy.getName());
        String functionName = "SF::NGFW::FirewallPolicy::discard";
        String parameters = String.format(STR_PATTERN, accessPolicy.getUuid());
        pjbCommunicator.post(functionName, parameters);
        logger.debug("AccessPolicySyncer.discardPolicyEdit() ends");
    }

    /**
     * Ends the edit session and keeps the changes. It runs last, after all three update calls have
     * succeeded.
     */
    private void commitPolicyEdit(AccessPolicy accessPolicy) throws PerlSyncException {
        logger.debug("AccessPolicySyncer.commitPolicyEdit(), policy-name: {}", accessPolicy.getName());
        String functionName = "SF::NGFW::FirewallPolicy::commit";
        String parameters = String.format(STR_PATTERN, accessPolicy.getUuid());
        pjbCommunicator.post(functionName, parameters);
        logger.debug("AccessPolicySyncer.commitPolicyEdit() ends");
    }

    /**
     * Deleting is not offered, so this always throws an ApplicationException.
     */
    @Override
    public String syncDelete(AccessPolicy objectToDelete, Object... args) {
        logger.error("This operation is not supported");
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * Needs at least one argument, and the first one is cast to a String UUID, so any other type
     * throws ClassCastException. The method fetches the raw JSON and then parses it.
     */
    @Override
    protected AccessPolicyData getObject(Serializable... args) {
        if (args.length <= 0) {
            throw new PerlSyncException("no argument is provided");
        }
        String jsonStr = getObjectAsJsonStr((String) args[0]);
        return convertJsonStrToObject(jsonStr);
    }

    /**
     * Overwrites the shared postParams field as a side effect before posting the get-object
     * function.
     */
    public String getObjectAsJsonStr(String uuid) {
        buildGetObjectParams(uuid);
        String jsonStr = pjbCommunicator.post(getObjectFunction(), postParams);
        return jsonStr;
    }

    /**
     * Listing is not offered and always throws.
     */
    @Override
    protected List<AccessPolicyData> getAllObjects(Serializable... args) {
        logger.error("This operation is not supported");
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    protected void buildGetAllObjectParams(Serializable... args) {
    }

    @Override
    public String getCreateFunction() {
        return "SF::NGFW::FirewallPolicy::createPolicy";
    }

    /**
     * Returns null because edits are posted through several named functions inside syncEdit, not
     * through one.
     */
    @Override
    public String getEditFunction() {
        return null;
    }

    @Override
    public String getDeleteFunction() {
        return null;
    }

    /**
     * The function posted by getObjectAsJsonStr.
     */
    @Override
    public String getObjectFunction() {
        return "SF::NGFW::FirewallPolicy::GetPolicyObject";
    }

    @Override
    public String getAllObjectFunction() {
        return null;
    }

    /**
     * Expects the UUID as args[0] and builds the same one-element array as STR_PATTERN.
     */
    @Override
    protected void buildGetObjectParams(Serializable... args) {
        String uuid = (String) args[0];
        postParams = String.format("[\"%s\"]", uuid);
    }

    /**
     * Expects JSON shaped like
     * {"data":{"uuid":U,"data":{"name":N,"advanced":{"identityPolicy":I}}}}. The identity UUID is
     * read only when an advanced object is present and otherwise stays null. A missing name, uuid
     * or identityPolicy path raises a Jayway path exception, which is wrapped in a
     * PerlSyncException. Other failures, such as advanced not being an object, are wrapped with a
     * general message.
     */
    @Override
    protected AccessPolicyData convertJsonStrToObject(String json) {
        String name;
        String identityUuid = null;
        String perlUuID;
        try {
            Object obj = Configuration.defaultConfiguration().jsonProvider().parse(json);
            name = JsonPath.<String>read(obj, "$.data.data.name");
            Map<String, Object> accessPolicyDataMap = JsonPath.using(conf).parse(json).read("$.data.data");
            Map<String, Object> advancedFields = (Map<String, Object>) accessPolicyDataMap.get("advanced");
            if (advancedFields != null) {
                identityUuid = JsonPath.<String>read(obj, "$.data.data.advanced.identityPolicy");
            }

            perlUuID = JsonPath.<String>read(obj, "$.data.uuid");
        } catch (InvalidPathException e) {
            logger.error("error while parsing the AC policy json data", e);
            throw new PerlSyncException("error while parsing the AC policy json data" + e.toString(), e);
        } catch (Exception e) {
            logger.error("error while getting the ac policy", e);
            throw new PerlSyncException("Error retrieving ac policy", e);
        }
        // Only the name, identity-policy UUID and UUID come from the response.
        AccessPolicyData containerData = new AccessPolicyData(name, identityUuid);
        containerData.setUuid(perlUuID);
        return containerData;
    }

    /**
     * Returns null instead of a list, since getAllObjects throws before any list would be parsed.
     */
    @Override
    protected List<AccessPolicyData> convertJsonStrToList(String json) {
        return null;
    }

}
