package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * The Class GeoLocation.
 */
@EOTypeInfo(eoType = "GeoLocation")
public class GeoLocation extends ConfigEntity implements Network, SyncToPerl
{
    /** The Constant NAME_MAX_LEN. */
    private static final int NAME_MAX_LEN = 128;

    /** The Constant MAX_DESCRIPTION_LENGTH. */
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    /** The description. */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String description;

    /** The Set of locations containing CountryBase object. */
    private Set<CountryBase> locations = new HashSet<> ();

    /**
     * Instantiates a new geo location.
     *
     * @param name
     *            the name
     * @param locs
     *            the locations
     * @param desc
     *            the description
     */
    public GeoLocation(String name, Set<CountryBase> locs, String desc)
    {
        // The set is stored as given, so later changes to the caller's set show through here and a
        // null set replaces the empty default.
        this.name = name;
        this.locations = locs;
        this.description = desc;
    }

    /**
     * Instantiates a new geo location with empty description
     * @param name
     *              the name
     * @param locs
     *              the locations
     */
    public GeoLocation(String name, Set<CountryBase> locs)
    {
        // The description stays null rather than empty.
        this(name, locs, null);
    }


    /**
     * Instantiates a new default geo location object.
     */
    public GeoLocation()
    {
        // Locations start as an empty HashSet, so getLocations never returns null unless null is
        // passed in.
        super();
    }


    /**
     * @return name -- the name of this geolocation
     */
    @Override
    @NotNull
    @Length(max = NAME_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName()
    {
        // The name must be one allowed character, or start with a letter, digit or underscore and
        // not end in a space; inner spaces, dots, plus and minus are allowed, up to 128
        // characters.
        return name;
    }

    /**
     * Gets the locations.
     *
     * @return the locations
     */
    public Set<CountryBase> getLocations()
    {
        return locations;
    }

    /**
     * Sets the locations.
     *
     * @param locations
     *            the new locations
     */
    public void setLocations(Set<CountryBase> locations)
    {
        // Setting null here makes getLocations return null.
        this.locations = locations;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the new description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
}
