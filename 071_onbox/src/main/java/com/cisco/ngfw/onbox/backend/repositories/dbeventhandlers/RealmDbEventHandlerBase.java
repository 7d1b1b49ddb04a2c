/*
 * Prepares LDAP realm entities for storage before each write. It encrypts the directory password
 * and each directory configuration's encryption certificate, reusing the stored values when the
 * incoming ones are masked. It also clears the resolved IP when a hostname is a literal address
 * and assigns a realm id on creation. Stored values are fetched by uuid through
 * configurationEntityRepository, and new ids come from realmIdManager. Deletes, HA imports and
 * entities that are not LDAPRealm pass through unchanged, and reads are left as they are.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.RealmIdManager;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RealmDbEventHandlerBase extends ConfigEntityDbEventHandlerBase {
    private static Logger logger = LoggerFactory.getLogger(RealmDbEventHandlerBase.class);
    
    /**
     * Both collaborators are field-injected by Spring, so instances must come from the Spring
     * context for beforeDbWriteEvent and assignNextRealmId to work.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    
    @Autowired
    RealmIdManager realmIdManager;
    
    /**
     * Protected so a subclass can change how a new realm gets its id; beforeDbWriteEvent calls it
     * only on CREATE when the realm has no id yet.
     */
    protected int assignNextRealmId(RepositoryParam repositoryParam) {
        return realmIdManager.assignNextRealmId(repositoryParam);
    }
    
    @Override
    public void beforeDbWriteEvent(ConfigEntity entity,
            DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        logger.debug("Entering beforeDbWrite of RealmDbEventHandlerBase");
        
        // Holds the stored realm once it has been looked up, so the certificate loop can reuse it
        // instead of querying again.
        LDAPRealm existingRealm = null;
        
        // No need to mess with encrypted data during HA import
        if (repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of realm fields due to HA import process");
            return;
        }
        
        // DEL and DEL_CONTAINED fall through to the else branch, so an entity being deleted is
        // written exactly as given.
        if (!DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType()) &&
                !DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {
            
            // isAssignableFrom also accepts subclasses of LDAPRealm; any other ConfigEntity skips
            // every step below, including realm id assignment.
            if (LDAPRealm.class.isAssignableFrom(entity.getClass())) {
                LDAPRealm currentRealm = (LDAPRealm) entity;
                
                // If the password is masked on a client request, keep the currently stored
                // (already encrypted) password; otherwise encrypt the given password.
                existingRealm = getExistingLDAPRealm(entity.getUuid(), repositoryParam);
                // The stored ciphertext is kept only when all three conditions hold: a masked
                // password, a client request, and an existing realm. Otherwise, for example a
                // masked password on a create where no realm is stored yet, whatever the object
                // holds is encrypted as if it were plaintext. A null dir password throws
                // NullPointerException here.
                if (currentRealm.getDirPassword().isMasked() && repositoryParam.isFromClientRequest() &&
                        existingRealm != null) {	
                    logger.debug("Saving existing realm's password on to currently saved realm object, because there is no change");                
                    EncryptedString dirPass = new EncryptedString();
                    // A new EncryptedString is built from the stored ciphertext, so the stored
                    // value is not encrypted a second time.
                    dirPass.setEncryptedString(existingRealm.getDirPassword().getEncryptedString());
                    currentRealm.setDirPassword(dirPass);
                    
                } else {
                    logger.debug("New password entered, encrypting and saving onto currently saved realm object");
                    
                    // Incoming realms carry plaintext in the encrypted-string field; it is
                    // replaced by the result of EncryptionUtil.encrypt.
                    currentRealm.setDirPassword(new EncryptedString(
                            EncryptionUtil.encrypt(currentRealm.getDirPassword().getEncryptedString())));
                }
                
                // For each DirectoryConfig, if the certificate is masked, take the stored certificate
                // of the existing realm; then encrypt whatever certificate is present.
                for (DirectoryConfiguration dirConfig:currentRealm.getDirectoryConfigurations()) {
                    // The literal nine asterisks marks a certificate the client left unchanged. A
                    // null certificate holder or certificate skips both this branch and the
                    // encrypt step below.
                    if (dirConfig.getEncryptionCert() != null && dirConfig.getEncryptionCert().getCert() != null &&
                    		"*********".equals(dirConfig.getEncryptionCert().getCert().getEncryptedString())) {
                        
                        logger.debug("No new certificate uploaded. Getting existing realm's certificate");
                        
                        // The first lookup runs unconditionally above, so this repeats it for each
                        // masked config whenever no realm is stored.
                        if(existingRealm==null){
                        	existingRealm = getExistingLDAPRealm(entity.getUuid(), repositoryParam);
                        }
                        
                        if(existingRealm!=null){
	                        for (DirectoryConfiguration existingDirConfig:existingRealm.getDirectoryConfigurations()) {                        	
	                            logger.debug("Saving existing realms certificate onto the modified realm");
	                            // The stored certificate is decrypted here so that the encrypt
	                            // step below leaves it encrypted exactly once.
	                            dirConfig.getEncryptionCert().setCert(
	                                    new EncryptedString(
	                                            EncryptionUtil.decrypt(existingDirConfig.getEncryptionCert().getCert().getEncryptedString())));
	                        }
                        }                        
                    } 
                    // Runs for every config with a non-null certificate string, whether newly
                    // uploaded or restored above. A masked certificate with no stored realm still
                    // holds the asterisks, and those get encrypted.
                    if(dirConfig.getEncryptionCert() != null && dirConfig.getEncryptionCert().getCert() != null
                    		&& dirConfig.getEncryptionCert().getCert().getEncryptedString() != null) {
                    	dirConfig.getEncryptionCert().setCert(
                            new EncryptedString(
                                    EncryptionUtil.encrypt(dirConfig.getEncryptionCert().getCert().getEncryptedString())));
                    }
                    
                    if (IPAddress.isLegalIPAddress(dirConfig.getHostname())) {
                        logger.debug("hostname is a valid ip address, setting the resolvedIP to null");
                        dirConfig.setResolvedIP(null);
                    }
                }
                
                DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
                // An id is assigned only on CREATE and only when none was supplied; updates keep
                // the id they already have.
                if (dbEvent == DbEventParams.DbEventType.CREATE && ((LDAPRealm) entity).getRealmId() == null) {
            		((LDAPRealm) entity).setRealmId(assignNextRealmId(repositoryParam));
            	}
            }
            logger.debug("Exiting beforeDbWrite of RealmDbEventHandlerBase");            
        } else {
            logger.debug("No need to transform object to be deleted");
        }
    }
    
    /**
     * Overriding with an empty body means entities read through this handler keep the encrypted
     * values written by beforeDbWriteEvent.
     */
    @Override
    public void afterDbReadEvent(Collection configEntities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Nothing to do after reads.
    }

    
    /***
     * @param {@link String} uuid
     * @param {@link RepositoryParam} repositoryParam 
     * @return previously stored {@link LDAPRealm}
     */
    private LDAPRealm getExistingLDAPRealm(String uuid, RepositoryParam repositoryParam){
    	// The callers above treat a null result as "no stored realm", as on a create.
    	return configurationEntityRepository.getObjectByUuid(
                LDAPRealm.class, uuid, repositoryParam);
    }
}
