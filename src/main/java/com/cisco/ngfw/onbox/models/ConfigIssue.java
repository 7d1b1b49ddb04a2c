/*
 * Wraps a list of configuration issue messages. The constructor starts with an empty list, but
 * setConfigIssueMessages can replace it with any list, including null.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

public class ConfigIssue extends OperationalEntity {

    private List<ConfigIssueMessage> configIssueMessages;

    public ConfigIssue() {
        configIssueMessages = new ArrayList<>();
    }

    public List<ConfigIssueMessage> getConfigIssueMessages() {
        return configIssueMessages;
    }

    public void setConfigIssueMessages(List<ConfigIssueMessage> configIssueMessages) {
        this.configIssueMessages = configIssueMessages;
    }

}
