/*
 * Pairs a URL category uuid with a URL reputation uuid for export; either may stay null when the
 * matcher lacks it.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

public class CatRep implements SqliteObjectData{
	private String category;
	private String reputation;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getReputation() {
		return reputation;
	}

	public void setReputation(String reputation) {
		this.reputation = reputation;
	}
}
