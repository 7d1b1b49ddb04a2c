/*
 * Holds the permission block attached to objects in cloud data, with every permission level
 * defaulting to 3, uid "1" and fixed group and domain identifiers. Jackson writes the values under
 * snake_case names, through the annotated fields or the underscore-named getters and setters.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Permissions {

    @JsonProperty("world_perms")
    private int worldPerms = 3;

    @JsonProperty("owner_perms")
    private int ownerPerms = 3;

    private String uid = "1";

    @JsonProperty("group_perms")
    private int groupPerms = 3;

    /**
     * Same value as the gidUUID constant; setGid can replace it per instance.
     */
    private String gid = "ab41d704-ae5f-11dc-9978-9d95973dac8c";

    @JsonProperty("domain_id")
    private String domainID;

    @JsonProperty("domain_perms")
    private int domainPerms = 3;

    @JsonIgnore
    private static final String gidUUID = "ab41d704-ae5f-11dc-9978-9d95973dac8c";
    @JsonIgnore
    private static final String domainUUID = "e276abec-e0f2-11e3-8169-6d9ed49b625f";

    /**
     * Each new instance starts with the domainUUID constant, and no accessor here changes it
     * afterwards.
     */
    public Permissions() {
        domainID = domainUUID;
    }

    public int getWorld_perms() {
        return worldPerms;
    }

    public void setWorld_perms(int world_perms) {
        this.worldPerms = world_perms;
    }

    public int getOwner_perms() {
        return ownerPerms;
    }

    public void setOwner_perms(int owner_perms) {
        this.ownerPerms = owner_perms;
    }

    public int getGroup_perms() {
        return groupPerms;
    }

    public void setGroup_perms(int group_perms) {
        this.groupPerms = group_perms;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
