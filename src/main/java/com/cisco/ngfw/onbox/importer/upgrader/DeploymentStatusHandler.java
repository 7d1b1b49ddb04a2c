/*
 * Normalizes the status messages of a DeploymentStatus JSON tree so each message under
 * deploymentStatusMessages goes through Utils.encodeMsgData. When that array is absent, a
 * statusMessages field, either an array or a single text, is folded into one new message object.
 * When the array is present, each existing message text is re-encoded in place. Either way, the
 * tree is then passed to updateJson with the source version, handler map and param, and that
 * result is returned. Classes other than DeploymentStatus or its subclasses get null.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("DeploymentStatusHandler")
public class DeploymentStatusHandler extends ManagementEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentStatusHandler.class);

    /**
     * These are the JSON field names read and written on the status tree: the first holds the
     * array of message objects, and the second holds the form that is read when the first is
     * absent.
     */
    private static final String DEPLOYMENT_STATUS_MESSAGES = "deploymentStatusMessages";
    private static final String STATUS_MESSAGES = "statusMessages";
    private static final String TASK_NAME = "taskName";
    private static final String TIMESTAMP = "timestamp";
    private static final String MESSAGE = "message";
    private static final String TYPE = "type";

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

        // isAssignableFrom accepts DeploymentStatus and any of its subclasses, unlike a plain
        // simple-name comparison.
        if(!(DeploymentStatus.class.isAssignableFrom(entityClass))) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // The cast requires the tree to be a JSON object; any other node type throws
        // ClassCastException here.
        ObjectNode obj = (ObjectNode) jsonRepresentation;
        JsonNode deploymentStatusMessages = obj.get(DEPLOYMENT_STATUS_MESSAGES);

        // Jackson's get returns Java null only when the field is missing; an explicit JSON null
        // comes back as a NullNode, which takes the else branch and yields no elements.
        if (null == deploymentStatusMessages) {
            JsonNode statusMessagesNode = obj.get(STATUS_MESSAGES);
            if (statusMessagesNode != null) {
                String statusMessage;
                // Array elements are joined with a newline after each one, so ["a","b"] becomes
                // "a\nb\n", and a trailing newline always remains.
                if (statusMessagesNode.isArray()) {
                    StringBuilder sb = new StringBuilder();
                    Iterator<JsonNode> statusMessagesElements = statusMessagesNode.elements();
                    while (statusMessagesElements.hasNext()) {
                        JsonNode statusMsgNode = statusMessagesElements.next();
                        sb.append(statusMsgNode.asText()).append('\n');
                    }

                    statusMessage = sb.toString();

                } else {
                    // textValue returns null for a non-text node such as a number, and the
                    // emptiness check below then skips it.
                    statusMessage = statusMessagesNode.textValue();
                }

                // Null or empty text adds nothing, which leaves the tree without a
                // deploymentStatusMessages field.
                if (!StringUtils.isEmpty(statusMessage)) {
                    LOGGER.info("non empty status message found, encoding it");

                    ArrayNode deploymentStatusMsgsList = objectMapper.createArrayNode();
                    ObjectNode deploymentStatusMsg = objectMapper.createObjectNode();

                    // The new message gets a fixed task name and the current time in epoch
                    // milliseconds. Its type is the class simple name in lower case,
                    // "deploymentstatusmessage".
                    deploymentStatusMsg.put(TASK_NAME, "Deployment");
                    deploymentStatusMsg.put(MESSAGE, Utils.encodeMsgData(statusMessage));
                    deploymentStatusMsg.put(TIMESTAMP, System.currentTimeMillis());
                    deploymentStatusMsg.put(TYPE, DeploymentStatusMessage.class.getSimpleName().toLowerCase());

                    deploymentStatusMsgsList.add(deploymentStatusMsg);
                    // The statusMessages field is not removed, so the object then carries both
                    // forms.
                    obj.set(DEPLOYMENT_STATUS_MESSAGES, deploymentStatusMsgsList);
                }
            }
        }
        else {
            Iterator<JsonNode> deploymentStatusMsgNodes = deploymentStatusMessages.elements();

            while (deploymentStatusMsgNodes.hasNext()) {
                // Each element is cast to ObjectNode and needs a message field; asText turns a
                // non-text value into its string form before encoding.
                ObjectNode msgNode = (ObjectNode) deploymentStatusMsgNodes.next();
                String msgString = msgNode.get(MESSAGE).asText();

                msgNode.put(MESSAGE, Utils.encodeMsgData(msgString));
            }
        }


        // Both branches end here, so updateJson runs even when nothing in the tree was changed.
        return updateJson(obj, originalSwVersion, handlersMap, param);
    }
}
