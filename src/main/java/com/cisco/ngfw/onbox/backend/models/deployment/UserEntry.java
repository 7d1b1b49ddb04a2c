/*
 * Collects users, groups and local users as name and realm-id pairs, plus a separate list of realm
 * ids, in one record implementing SqliteObjectData.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

public class UserEntry implements SqliteObjectData {

    /**
     * Each list starts empty, so a getter returns non-null until a setter passes null. Setters
     * store the caller's list itself, so later changes to that list show here.
     */
    private List<NameRealmIDPair> users = new ArrayList<>();
    private List<NameRealmIDPair> groups = new ArrayList<>();
    private List<Integer> realms = new ArrayList<>();

    private List<NameRealmIDPair> localUsers = new ArrayList<>();

    public List<NameRealmIDPair> getUsers() {
        return users;
    }

    public void setUsers(List<NameRealmIDPair> users) {
        this.users = users;
    }

    public List<NameRealmIDPair> getGroups() {
        return groups;
    }

    public void setGroups(List<NameRealmIDPair> groups) {
        this.groups = groups;
    }

    public List<Integer> getRealms() {
        return realms;
    }

    public void setRealms(List<Integer> realms) {
        this.realms = realms;
    }

    public List<NameRealmIDPair> getLocalUsers() {
        return localUsers;
    }

    public void setLocalUsers(List<NameRealmIDPair> localusers) {
        this.localUsers = localusers;
    }

    /**
     * Not static, so each pair needs an enclosing UserEntry and is made as entry.new
     * NameRealmIDPair(name, realmId). Either field may be null.
     */
    public class NameRealmIDPair implements SqliteObjectData {

        private String name = null;
        private Integer realmId = null;

        public NameRealmIDPair(String name, Integer realmID) {
            setName(name);
            setRealmId(realmID);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getRealmId() {
            return realmId;
        }

        public void setRealmId(Integer realmID) {
            this.realmId = realmID;
        }
    }
}
