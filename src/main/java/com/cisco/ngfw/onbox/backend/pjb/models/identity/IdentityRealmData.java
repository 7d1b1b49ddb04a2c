/*
 * Builds the flat realm record used for serialization, either from an IdentityRealmBase model or
 * from a stored map. Both paths convert each directory configuration into a
 * DirectoryConfigurationData and store flags as 0/1 ints. The model path fills LDAP and Active
 * Directory fields by runtime subclass and applies fixed session and download defaults. The map
 * path copies only the keys it finds, leaving absent ones at their Java defaults, so hidden and
 * use_for_rua stay 0 there.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.identity;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

/**
 * Identity Realm object used for deserialization
 *
 */
public class IdentityRealmData extends ObjectData{
    public int enabled;
    public int hidden;
    
    @JsonProperty
    public List<DirectoryConfigurationData> directory_configurations;

    public String ldapUsername;
    public String ldapPassword;
    public String baseDN;
    public String description;
    public String groupDN;
    public String type;
    public String groupAttribute;
    public String guestSessionTimeout;
    public String failedAuthSessionTimeout;
    public String adPrimaryDomain;
    public String adJoinPassword;
    
    public int isDownloading ;
    public int enableRUADownload;
    public String updateInterval;
    public String authSessionTimeout;
    public String updateHours;
    public int use_for_rua;
    public String includedGroups;
    public String excludedGroups;
    public String includedUsers;
    public String excludedUsers;
    
    public int realmID;
    public int getRealmID() {
		return realmID;
	}

	public void setRealmID(int realmID) {
		this.realmID = realmID;
	}

	@JsonCreator
    public IdentityRealmData(IdentityRealmBase identityRealmBase){
        super.setName(identityRealmBase.getName());
        // enabled is stored as 1 or 0 rather than as a boolean.
        if(identityRealmBase.getEnabled()){
            this.enabled = 1;
        }
        else{
            this.enabled = 0;
        }
        this.hidden = 0;
        // The list is created even when the model has no configurations, so
        // getDirectory_configurations returns a list, not null, right after construction.
        directory_configurations = new ArrayList<>();
        
        List<DirectoryConfiguration> listOfDirectoryConfigurations = identityRealmBase.getDirectoryConfigurations();
        
        if(listOfDirectoryConfigurations!=null && !listOfDirectoryConfigurations.isEmpty()){
            for(DirectoryConfiguration directoryConfiguration : listOfDirectoryConfigurations){
            	DirectoryConfigurationData directoryConfigurationData = new DirectoryConfigurationData(directoryConfiguration);
                this.getDirectory_configurations().add(directoryConfigurationData);
            }
        }                
        // Only LDAPRealm subclasses fill the directory credentials; other realm types leave
        // ldapUsername, ldapPassword, baseDN, groupDN and type null.
        if (LDAPRealm.class.isAssignableFrom(identityRealmBase.getClass())) {
            LDAPRealm ldapRealm = (LDAPRealm) identityRealmBase;
            this.ldapUsername = ldapRealm.getDirUsername();
            // The password object must be present, since its encrypted string is read directly and
            // passed to EncryptionUtil.decrypt.
            this.ldapPassword = EncryptionUtil.decrypt(ldapRealm.getDirPassword().getEncryptedString());
            this.baseDN = ldapRealm.getBaseDN();
            // groupDN is also taken from the base DN, not from a separate model field.
            this.groupDN = ldapRealm.getBaseDN();
            // ActiveDirectoryRealm is checked inside the LDAP branch. AD realms get group
            // attribute "member" and their primary domain, while plain LDAP realms get
            // "uniqueMember".
            if (ActiveDirectoryRealm.class.isAssignableFrom(ldapRealm.getClass())) {
                this.type = "AD";
                this.groupAttribute = "member";
                ActiveDirectoryRealm adRealm = (ActiveDirectoryRealm) identityRealmBase;
                this.adPrimaryDomain = adRealm.getAdPrimaryDomain();
            } else {
                this.type = "LDAP";
                this.groupAttribute = "uniqueMember";
            }
        }
        // Session timeouts, the download schedule and the flags below are fixed values here rather
        // than taken from the model.
        this.guestSessionTimeout = "1440";
        this.failedAuthSessionTimeout  =  "1440";
        this.authSessionTimeout="1440";
        this.enableRUADownload =1;
        this.isDownloading = 0;
        this.updateInterval = "24";
        this.updateHours = "0";
        this.use_for_rua = 1;
        this.realmID = identityRealmBase.getRealmId();
    }
    
    /**
     * Constructor for realm data given as a map
     */
    public IdentityRealmData(Map<String, Object> map) {
        // name is required: a missing key makes toString throw NullPointerException.
        super.setName(map.get("name").toString());
        // Only a string reading "true" in any letter case gives 1; any other value gives 0, and a
        // missing key leaves 0.
        if(null != map.get("enabled")) {
        	this.enabled = Boolean.parseBoolean(map.get("enabled").toString())? 1 :0;
        }
        directory_configurations = new ArrayList<>();
        // The stored configurations must be a JSONArray of maps; each element is rebuilt through
        // the map constructor of DirectoryConfigurationData.
        JSONArray directoryConfigurations = (JSONArray)map.get("directory_configurations");
        if(null!=directoryConfigurations && !directoryConfigurations.isEmpty()){
            for(int i = 0; i<directoryConfigurations.size();i++){
                Map<String,Object> objectMap = (Map<String,Object>)directoryConfigurations.get(i);
                DirectoryConfigurationData directoryConfigurationData = new DirectoryConfigurationData(objectMap);
                this.getDirectory_configurations().add(directoryConfigurationData);
            }
        }
                
        String type = map.get("type") == null ? null : map.get("type").toString();
        // A type marks a directory-backed realm: ldapUsername, baseDN, groupDN and groupAttribute
        // are then required, while ldapPassword may be absent.
        if (type != null) {
        	this.type = type;
        	this.ldapUsername = map.get("ldapUsername").toString();
        	if(null!=map.get("ldapPassword")) {
        		this.ldapPassword = map.get("ldapPassword").toString();
        	}
        	this.baseDN = map.get("baseDN").toString();
        	this.groupDN = map.get("groupDN").toString();
        	this.groupAttribute = map.get("groupAttribute").toString();  
        	
        }  
        
        // Stored timeouts use snake_case keys, unlike the camelCase fields they fill; absent keys
        // leave the fields null, with no 1440 default as in the model path.
        if(null!=map.get("guest_session_timeout")) {
        	this.guestSessionTimeout = map.get("guest_session_timeout").toString();
        }
        if(null!=map.get("failed_auth_session_timeout")) {
        	this.failedAuthSessionTimeout  = map.get("failed_auth_session_timeout").toString();
        }
        if(null!=map.get("auth_session_timeout")) {
        	this.authSessionTimeout= map.get("auth_session_timeout").toString();
        }
        
        if(null!=map.get("enable_ruadownload")) {
        	// The value must be stored as an Integer, since the cast fails on any other type such
        	// as a String; if the key is absent, the flag stays 0.
        	Integer enableRUADownloadValue = (Integer)map.get("enable_ruadownload");
        	if(enableRUADownloadValue!=null) {
        		this.enableRUADownload = enableRUADownloadValue; 
        	}
           
        }
        
        if(null!=map.get("updateInterval")) {
        	this.updateInterval = map.get("updateInterval").toString();
        }
        
        if(null!=map.get("updateHours")) {
        	this.updateHours = map.get("updateHours").toString();
        }
        
        if(null!=map.get("adPrimaryDomain")) {
        	this.adPrimaryDomain = map.get("adPrimaryDomain").toString();
        }
        
        if(null != map.get("realmID")) {
        	// realmID is parsed from its string form, so "7" gives 7 and a non-numeric value
        	// throws NumberFormatException.
        	this.realmID = Integer.parseInt(map.get("realmID").toString());
        }
        
    }

	public List<DirectoryConfigurationData> getDirectory_configurations() {
		return directory_configurations;
	}

	public void setDirectory_configurations(List<DirectoryConfigurationData> directory_configurations) {
		this.directory_configurations = directory_configurations;
	}

}
