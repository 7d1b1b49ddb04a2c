/*
 * Translates access-rule create, edit, delete and list requests into JSON argument arrays and
 * posts them to perl firewall-policy functions through pjbCommunicator, always against one fixed
 * policy UUID. Each sync method first unpacks its varargs. It then converts the AccessRule into
 * ACRuleData stored in acRuleData and serializes a positional wrapper list into the inherited
 * postParams. Finally performPolicyUpdateOperation picks the perl function from the action type
 * and posts postParams. Because acRuleData and postParams are instance fields written in that
 * order, the three steps must run in sequence within one call. Listing sends fixed paging
 * parameters and turns the $.data.rows reply into ACRuleData objects, dropping the rule named
 * Default_Access_Rule.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.access.ACRuleData;
import com.cisco.ngfw.onbox.backend.pjb.models.access.ActionType;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.jayway.jsonpath.Configuration;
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
 * Class to communicate with the perl backend to get/sync all ACRule related information
 */
@Component
@Scope("prototype")
public class AccessRuleSyncer extends BaseSyncer<AccessRule, ACRuleData> {
    
    private static Logger logger = LoggerFactory.getLogger(AccessRuleSyncer.class);
    
    /**
    *  canned policy uuid 
    */
    private static final String cannedACPolicyUUID = "c78e66bc-cb57-43fe-bcbf-96b79b3475b3"; 
    /**
     * Rule for the current operation. Each buildACRuleData call replaces it and the
     * build*PostParameters methods read it, so they always see whatever the last sync call stored
     * here.
     */
    private ACRuleData acRuleData;

    @Override
    protected void buildEditPostParameters(Object ...args) { 
        // Arguments arrive as (newRulePosition, above), the reverse of the create order, because
        // syncEdit passes them that way.
        Integer newRulePosition = (Integer) args[0];
        Boolean above = (Boolean) args[1];
        List<Object> accessRuleWrapper = createACRuleWrapper(acRuleData, ActionType.EDIT, above, newRulePosition );
        try {
            // The JSON array replaces postParams, which performPolicyUpdateOperation posts next. A
            // serialization failure is logged and surfaced as a PerlSyncException with the generic
            // unknown-error key.
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(accessRuleWrapper);
        } catch (Exception ex) {
            logger.error("An error occured while creating the EDIT postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected void buildCreatePostParameters(Object ...args) {
        // Create arguments are (above, rulePosition), matching the order syncCreate passes. Either
        // may be null, which createACRuleWrapper treats as insert at position 1.
        Boolean above = (Boolean) args[0];
        Integer rulePosition = (Integer) args[1];
        List<Object> accessRuleWrapper = createACRuleWrapper(acRuleData, ActionType.CREATE, above, rulePosition);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(accessRuleWrapper);
            logger.debug("postParams is " + postParams);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Create postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }

    @Override
    protected void buildDeletePostParameters(Object ...args) {
        // Delete ignores its arguments; any rule index has already been copied into the rule's idx
        // by syncDelete.
        List<Object> accessRuleWrapper = createACRuleWrapper(acRuleData, ActionType.DELETE);
        try {
            postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(accessRuleWrapper);
        } catch (Exception ex) {
            logger.error("An error occured while creating the Delete postParameters", ex);
            throw new PerlSyncException("GENERAL.unknownError", ex);
        }
    }
    
    @Override
    public String syncCreate(AccessRule newObject, final Object... args) {
        String jsonToReturn = null;
        final Boolean above;
        final Integer rulePosition;
        // With fewer than two arguments both stay null, so the rule is placed at position 1 with
        // the above flag set.
        if( args!= null && args.length>=2 ) {
            above = (Boolean) args[0];
            rulePosition = (Integer) args[1];
        } else {
            above = null;
            rulePosition = null;
        }
        
        logger.debug("Starting buildACRuleData");
        // Must run before buildCreatePostParameters, which serializes acRuleData.
        buildACRuleData(newObject, ActionType.CREATE);
        logger.debug("Starting buildCreatePostParameters");
        buildCreatePostParameters(above, rulePosition);
        jsonToReturn = performPolicyUpdateOperation(ActionType.CREATE);
        logger.debug("completed syncCreate");
        return jsonToReturn;
    }
    
    private void buildACRuleData(AccessRule newObject, ActionType actionType) {
        buildACRuleData(newObject, actionType, null);
    }
    
    /**
     * Converts the REST model into the perl data model with the shared Jackson mapper and tags it
     * with the action type. When a position is given, it overrides idx so the backend addresses
     * the rule by index. The result replaces acRuleData.
     */
    private void buildACRuleData(AccessRule newObject, ActionType actionType, Integer position) {
        ACRuleData _acRuleData = objMapper.convertValue(newObject, ACRuleData.class);
        _acRuleData.setActionType(actionType);
        if( position != null ) {
            _acRuleData.setIdx(position);
        }
        this.acRuleData = _acRuleData;
    }


    @Override
    public String syncEdit(AccessRule modifiedAcRule, final Object... args) {
        Integer currentRulePosition = null, newRulePosition = null;
        Boolean above = null;
        // Edit arguments are (currentRulePosition, newRulePosition, above). currentRulePosition
        // becomes the rule's idx, while the other two only drive a move.
        if( args != null && args.length >=1 ) {
            currentRulePosition = (Integer) args[0];
            // A move needs all three values; with fewer, the rule is saved in place.
            if( args.length >=3 ) {
                newRulePosition = (Integer) args[1];
                above = (Boolean) args[2];
            }
        }
        
        logger.info("Starting buildEditPostParameters - currentRulePosition={}, newRulePosition={}, above={}", 
                currentRulePosition, newRulePosition, above);
        
        String jsonToReturn = null;
        buildACRuleData(modifiedAcRule, ActionType.EDIT, currentRulePosition);
        // Only the move target and direction are passed on. With newRulePosition null, the wrapper
        // holds just the policy UUID and the rule.
        buildEditPostParameters(newRulePosition, above);
        jsonToReturn = performPolicyUpdateOperation(ActionType.EDIT);
        logger.debug("completed syncEdit");
        return jsonToReturn;
    }
    

    
    @Override
    public String syncDelete(AccessRule objectToDelete, final Object ...args) {
        final Integer rulePosition;
        if(args != null && args.length >= 1) {
            rulePosition = (Integer)args[0];
        } else {
            rulePosition = null;
        }
        logger.debug("Starting buildDeletePostParameters");
        String jsonToReturn = null;
        
        //Include option for the rule index if it is passed as a parameter
        if (rulePosition == null) {
            buildACRuleData(objectToDelete, ActionType.DELETE);
        } else {
            buildACRuleData(objectToDelete, ActionType.DELETE, rulePosition);
        }
        buildDeletePostParameters();
        logger.debug("Inside syncDelete(AccessRule objectToDelete)");
        logger.debug("buildDeletePostParameters completed " + postParams);
        jsonToReturn = performPolicyUpdateOperation(ActionType.DELETE);
        logger.debug("completed syncDelete");
        return jsonToReturn;
    }

    /**
     * calls perl SF::NGFW::FirewallPolicy::edit
     * @throws PerlSyncException
     */
    private void startPolicyEdit() throws PerlSyncException {
        // Each policy function takes a one-element JSON array holding the policy UUID, written by
        // hand with String.format rather than through the object mapper.
        String  parameters = String.format("[\"%s\"]", cannedACPolicyUUID);
        String functionName = "SF::NGFW::FirewallPolicy::edit";
        pjbCommunicator.post(functionName,parameters);
    }

    /**
     * calls perl SF::NGFW::FirewallPolicy::discard
     * @throws PerlSyncException
     */
    private void discardPolicyEdit() throws PerlSyncException {
        String functionName = "SF::NGFW::FirewallPolicy::discard";
        String parameters = String.format("[\"%s\"]", cannedACPolicyUUID);
        pjbCommunicator.post(functionName,parameters);
    }

    /**
     * calls perl SF::NGFW::FirewallPolicy::commit
     * @throws PerlSyncException
     */
    private void commitPolicyEdit() throws PerlSyncException {
        String functionName = "SF::NGFW::FirewallPolicy::commit";
        String parameters = String.format("[\"%s\"]", cannedACPolicyUUID);
        pjbCommunicator.post(functionName,parameters);
    }

    /**
     * Builds the positional argument list for the perl function; its element order is the contract
     * with the backend. CREATE gives [policyUUID, rule, "rule", position, above as 1 or 0]. EDIT
     * gives [policyUUID, rule], followed by ["rule", newPosition, above] when a new position is
     * given. DELETE gives [policyUUID, [rule]]. Any other action type throws.
     */
    private List<Object> createACRuleWrapper(ACRuleData perlACRuleData, ActionType actionType, Boolean above, Integer rulePosition) {
        List<Object> accessRuleWrapper = new ArrayList<>();
        switch(actionType) {
        case CREATE: {

            accessRuleWrapper.add(cannedACPolicyUUID);//policyUUID
            // A missing direction or position, or a position below 1, falls back to position 1
            // with flag 1; for example, rulePosition 0 gives [uuid, rule, "rule", 1, 1].
            if ( above ==  null || rulePosition == null || rulePosition < 1) {
                logger.info("Inserting rule at position 1");
                accessRuleWrapper.add(perlACRuleData); //accessRule
                accessRuleWrapper.add("rule");
                accessRuleWrapper.add(1); //position
                accessRuleWrapper.add(Integer.valueOf(1)); //above
            } else {
                logger.info("Inserting rule around position " + rulePosition);
                accessRuleWrapper.add(perlACRuleData); //accessRule
                accessRuleWrapper.add("rule");
                accessRuleWrapper.add(rulePosition);
                // The backend receives the direction as an integer flag here: above=false with
                // rulePosition 3 yields [uuid, rule, "rule", 3, 0].
                accessRuleWrapper.add(above ? Integer.valueOf(1) : Integer.valueOf(0)); //above
            }
            break;
        }
        case EDIT: {
            accessRuleWrapper.add(cannedACPolicyUUID);//policyUUID
            accessRuleWrapper.add(perlACRuleData); //accessRule
            if( rulePosition != null ) {
                accessRuleWrapper.add("rule");
                accessRuleWrapper.add(rulePosition);
                // Unlike CREATE, the direction is passed as the Boolean itself, so it serializes
                // as JSON true or false.
                accessRuleWrapper.add(above);
            }
            break;
        }
        case DELETE: {
            accessRuleWrapper.add(cannedACPolicyUUID);//policyUUID
            ArrayList<Object> rules = new ArrayList<>(); // perl needs a list of rule to delete
            rules.add(perlACRuleData); //rules
            accessRuleWrapper.add(rules);
            break;
        }
        default:
            throw new PerlSyncException("Unexpected actionType " + actionType);
        }
        return accessRuleWrapper;
    }
    
    private List<Object> createACRuleWrapper(ACRuleData perlACRuleData, ActionType actionType) {
        return createACRuleWrapper(perlACRuleData, actionType, null, null);
    }

    /**
     * Maps the action type to a perl function name and posts the already built postParams. CREATE
     * and EDIT both reach the save-rule function, and GETALL reaches the getRules function.
     * Exceptions from the post are logged and rethrown unchanged.
     */
    private String performPolicyUpdateOperation(ActionType actionType) {
        String functionName = null;
        switch(actionType) {
        case CREATE :
            functionName = this.getCreateFunction();
            break;
        case EDIT : 
            functionName = this.getEditFunction();
            break;
        case DELETE :
            functionName =  this.getDeleteFunction();
            break;
        case GETALL:
            functionName =  this.getAllObjectFunction();
            break;
        default:
            logger.error( "performPolicyUpdateOperation called with invalid actionType " + actionType);
            functionName = null;
            break;
        }
        try {
            logger.debug("performing syncing of action " + actionType);
            // The reply string from the backend is handed back to the sync caller as is.
            String jsonToReturn = pjbCommunicator.post(functionName, postParams);
            return jsonToReturn;
        } catch (Exception commitPolicyEditEx) {
            logger.error("Error while trying to commit the AC Rule ..." ,commitPolicyEditEx);
            throw commitPolicyEditEx;
        }
        
    }

    @Override
    protected ACRuleData getObject(Serializable ...args) throws PerlSyncException {
        return null;
    }

    @Override
    public String getCreateFunction() {
        return "SF::NGFW::FirewallPolicy::saveRule";
    }
    
    
    @Override
    public String getEditFunction() {
        return "SF::NGFW::FirewallPolicy::saveRule";
    }

    @Override
    public String getDeleteFunction() {
        return "SF::NGFW::FirewallPolicy::deleteRule";
    }

    @Override
    public String getObjectFunction() {
        return null;
    }
    
    @Override
    protected void buildGetObjectParams(Serializable ...args) {
    }

    @Override
    public List<ACRuleData> getAllObjects(Serializable ...args) throws PerlSyncException {
        // Sets postParams to the fixed listing arguments, so the GETALL post below uses them
        // rather than parameters left over from an earlier call.
        buildGetAllObjectParams(args);   //postParams is built here
        String result = this.performPolicyUpdateOperation(ActionType.GETALL);
        logger.debug("Result from getall is \n" + result);
        List<ACRuleData> returnList = new ArrayList<ACRuleData>();
        returnList = convertJsonStrToList(result);
        return returnList;
    }

    @Override
    protected ACRuleData convertJsonStrToObject(String json) {
        return null;
    }

    @Override
    protected void buildGetAllObjectParams(Serializable ...args) {
        String policyUUID = cannedACPolicyUUID;
        // policy uuid, empty conditions and order, then paging (offset 0, up to 99999 rules) and format
        postParams = String.format("[\"%s\",{},[],0,99999,16]",policyUUID);
    }

    @Override
    public String getAllObjectFunction() {
        return "SF::NGFW::FirewallPolicy::getRules";
    }

    @Override
    protected List<ACRuleData> convertJsonStrToList(String json) {
        // A JsonPath configuration backed by the shared Jackson mapper, rebuilt on each call, so
        // the rows are read as maps.
        Configuration conf = Configuration.builder()
                .mappingProvider(new JacksonMappingProvider(objMapper))
                .build();
        // Rows sit under data.rows of the reply, and each map is wrapped in its own ACRuleData.
        List<Map<String, Object>> acRules = JsonPath.using(conf).parse(json).read("$.data.rows");
        List<ACRuleData> returnList = new ArrayList<>();
        for (Map<String,Object> rule: acRules) {
            ACRuleData ruleData = new ACRuleData(rule);
            // Filter out Default_Access_Rule
            if (!ruleData.getName().equals("Default_Access_Rule")){
                    returnList.add(ruleData);
            }
        }
        return returnList;
    }
}
