/*
 * Describes one configuration issue. It holds a required severity, a required description with no
 * HTML allowed, optional detailed description lines, and an optional ConfigResolution value.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.List;

import javax.validation.constraints.NotNull;

public class ConfigIssueMessage extends NestedEntity {

    @NotNull
    private ConfigIssueMessageType messageType;

    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;
    
    private List<String> detailedDescription;

    private ConfigResolution configResolution;

    public ConfigResolution getConfigResolution() {
        return configResolution;
    }

    public void setConfigResolution(ConfigResolution configResolution) {
        this.configResolution = configResolution;
    }

    public ConfigIssueMessage() {
        this.messageType = ConfigIssueMessageType.INFO;
    }

    /**
     * The accessor pair is named errorType while the field is named messageType, so bean-style
     * tools see a property called errorType.
     */
    public ConfigIssueMessageType getErrorType() {
        return messageType;
    }

    public void setErrorType(ConfigIssueMessageType messageType) {
        this.messageType = messageType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public List<String> getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(List<String> detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

}
