/*
 * Models one OSPF area as a JSON-bound object checked by bean validation. It holds a
 * pattern-checked area identifier, optional authentication, default cost and area type, and four
 * child lists of networks, prefix filters, virtual links and ranges. Each list is marked @Valid,
 * so validating an Area also runs every element's own constraints. The lists start as empty
 * ArrayLists and carry @NotNull, so an omitted list stays empty and passes, but an explicit null
 * fails. Accessors do no checking: getters return the stored list itself and setters keep the
 * caller's reference.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class Area extends NestedEntity {
	/**
	 * The regex accepts a decimal with no leading zero or a dotted quad with octets 0 to 255. The
	 * 0 to 4294967295 bound is not enforced, so "99999999999" matches.
	 */
	@NotNull
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Pattern(regexp="(\\d|[1-9]\\d+)|((?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5]))",
             message="VAL.invalidSmartCliStringValuePatternAnnotation" + "|${validatedValue}|")
	@JsonPropertyDescription("The identifier of this area. Can be an IPv4 address or an integer ranging from 0 to 4294967295")
	private String areaId;
	
	@Valid 
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Defines the networks on which OSPF runs for this area")
	private List<AreaNetwork> areaNetworks = new ArrayList<>();
	
	/**
	 * Unlike the lists, this field is nullable; NONE and null behave the same per the description.
	 */
	@JsonPropertyDescription("The authentication to use for this area. Setting NONE has the same effect as not enabling authentication.")
	private Authentication authentication;
	
	/**
	 * A Long allows the 16777214 upper bound; null leaves the cost unset.
	 */
	@Range(min=0, max=16777214)
	@JsonPropertyDescription("Sets the summary default cost for Stub or NSSA area. Ranges from 0 to 16777214")
	private Long defaultCost;
	
	@Valid 
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Represents the configuration to filter prefixes advertised in type 3 "
			+ "link-state advertisements (LSAs) between OSPF areas of an area border router")
	private List<PrefixFilter> filterList = new ArrayList<>();
	
	/**
	 * Null means neither Stub nor NSSA; the virtual-link restriction is not enforced in this
	 * class.
	 */
	@Valid
	@JsonPropertyDescription("Represents the configuration of this area as Stub or NSSA")
	private AreaType areaType;
	
	@Valid 
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Represents the configuration of one or more virtual links from this "
			+ "area. Cannot be configured if the area type is Stub or NSSA")
	private List<VirtualLink> virtualLinks = new ArrayList<>();
	
	/**
	 * Cascading reaches each AreaRange's areaId pattern and its non-null addressNetwork and
	 * advertise fields.
	 */
	@Valid 
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Represents the configuration of route summarization between areas. "
			+ "For use only with area border routers")
	private List<AreaRange> areaRanges = new ArrayList<>();
	
	public String getAreaId() {
		return areaId;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	public Authentication getAuthentication() {
		return authentication;
	}
	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}
	public Long getDefaultCost() {
		return defaultCost;
	}
	public void setDefaultCost(Long defaultCost) {
		this.defaultCost = defaultCost;
	}
	public AreaType getAreaType() {
		return areaType;
	}
	public void setAreaType(AreaType areaType) {
		this.areaType = areaType;
	}
	/**
	 * The live list is returned, so adding to it changes this Area and is validated on the next
	 * pass.
	 */
	public List<AreaNetwork> getAreaNetworks() {
		return areaNetworks;
	}
	public void setAreaNetworks(List<AreaNetwork> areaNetworks) {
		this.areaNetworks = areaNetworks;
	}
	public List<AreaRange> getAreaRanges() {
		return areaRanges;
	}
	public void setAreaRanges(List<AreaRange> areaRanges) {
		this.areaRanges = areaRanges;
	}
	public List<PrefixFilter> getFilterList() {
		return filterList;
	}
	public void setFilterList(List<PrefixFilter> filterList) {
		this.filterList = filterList;
	}
	public List<VirtualLink> getVirtualLinks() {
		return virtualLinks;
	}
	public void setVirtualLinks(List<VirtualLink> virtualLinks) {
		this.virtualLinks = virtualLinks;
	}
}
