/*
 * Turns a rule's cloud URL condition into a CLOUD entry. The condition is a category plus an
 * optional reputation range. The category id becomes the value and the reputation id is kept. A
 * display name is built from the category name and the range's lower bound.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.urls;

import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleURLMatcher extends BaseURLData {

	private String reputation;
	
	public String getReputation() {
		return reputation;
	}

	public void setReputation(String reputation) {
		this.reputation = reputation;
	}
	
	public PolicyRuleURLMatcher(@JsonProperty("urlCategory") URLCategory category, 
			@JsonProperty("urlReputation") URLReputation reputation, 
			@JsonProperty("id") String uuid, 
			@JsonProperty("type") String type) {
		this.setType(PolicyRuleURLType.CLOUD);
		if (category != null) {
			this.setValue(category.getUuid());
		}
		// The reputation id and the name are set only when both percentages are present; otherwise
		// the name stays as BaseURLData holds it.
		if (reputation != null && reputation.getStartPercentage() != null 
				&& reputation.getEndPercentage() != null) {
			this.reputation = reputation.getUuid();
			int lowReputation = this.convertPercentageToReputation(reputation.getStartPercentage());
			int highReputation = this.convertPercentageToReputation(reputation.getEndPercentage());
			String categoryName = "";
			if (category != null) {
				categoryName = category.getName();
			}
			this.setName(this.calcName(lowReputation, highReputation, categoryName));
		}
	}
	
	/*
	 * The fn convert percentage value to CDO reputation value. 
	 * FMC 	  20%		40%		60%		80%		100%
	 * CDO	  1  		2  		3		4		5
	 */
	private int convertPercentageToReputation(int percentage) {
		// Dividing by 20.0f keeps the fraction, so ceil rounds up: 50 gives 2.5 and then 3, 81
		// gives 5, and 0 gives 0.
		return (int) Math.ceil(percentage/(20.0f));
	}
	
	private String calcName(int lowRep, int highRep, String categoryName) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(categoryName);
		// Only the lower bound shapes the label: low 3 with category Social gives "Social
		// (Reputations 3-5)", low 5 gives "Social (Reputations 5)", and low 0 gives "Social (Any
		// Reputation)".
		if (lowRep == 5 ) {
			strBuilder.append(" (Reputations 5)");
		} else if (lowRep != 0 ) {
			strBuilder.append(" (Reputations ").append(lowRep).append("-5)");
		} else {
			strBuilder.append(" (Any Reputation)");
		}
		// With an empty category name, trim drops the leading space, so the name is just "(Any
		// Reputation)".
		return strBuilder.toString().trim();
	}
}
