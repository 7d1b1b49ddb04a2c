/*
 * Builds one application entry from a single Application. Its risk and productivity indexes become
 * one-element lists, its numeric app id becomes the string value, and filter, types and tags stay
 * empty, marking it as the APP kind rather than a filter.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ProductivityRank;
import com.cisco.ngfw.onbox.models.RiskRank;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ApplicationAppEntry extends AppEntryBase {

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Written under the snake_case key; the constructor always sets it to false.
	 */
	@JsonProperty("decrypted_only_detector")
	private Boolean decryptedOnlyDetector = false;

	protected String value;

	public ApplicationAppEntry(Application application)
	{
		types = new ArrayList<ApplicationTypeEOData>();
		risks = new ArrayList<RiskEOData>();
		
		risks.add(new RiskEOData(RiskRank.fromInt(application.getRiskIndex())));
		
		// toString is called on the app id directly, so the Application must carry a non-null id.
		value = application.getAppId().toString();
		
		filter = "";
		name = application.getName();
		type = AppEntryBase.ApplicationEntryType.APP.getLabel();
		decryptedOnlyDetector = false;
		
		productivities = new ArrayList<ProductivityEOData>();
		productivities.add(new ProductivityEOData(ProductivityRank.fromInt(application.getProductivityIndex())));
		tags = new ArrayList<ApplicationTagEOData>();
	}

	public Boolean getDecryptedOnlyDetector() {
		return decryptedOnlyDetector;
	}

	public void setDecryptedOnlyDetector(Boolean decryptedOnlyDetector) {
		this.decryptedOnlyDetector = decryptedOnlyDetector;
	}
}
