/*
 * Links identity-based rule entries to the special realm once that realm has been saved.
 * transformObject returns the entity untouched and skips the base-class transformation. The work
 * happens in postSaveData, which reads two UUID sets from the import context's cache:
 * "ACCESSRULEREPAIR" for access rules and "SSLRULEREPAIR" for SSL rules. Each listed rule is
 * loaded, and its user entries that have no identity source and carry one of four special names
 * are pointed at the realm. The rule is then persisted again. Only those stored rules change; the
 * realm entity is returned as received.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SpecialRealmHandler")
public class SpecialRealmHandler extends ConfigEntityHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(SpecialRealmHandler.class);

  /**
   * Used both to load each listed rule by UUID and to write it back after its user entries are
   * updated.
   */
  @Autowired
  private ConfigurationEntityRepository configurationEntityRepository;

  private static final String GUEST="Guest";
  private static final String UNKNOWN="Unknown";
  private static final String NO_AUTHENTICATION_REQUIRED="No Authentication Required";
  private static final String FAILED_AUTHENTICATION="Failed Authentication";

  @Override
  public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
                                              String originalSwVersion,
                                              Map<String, UpgradeHandler> handlersMap,
                                              IdEntityImportContext context,
                                              ImporterParam param) throws NGFWApplicationException {
    return entity;
  }

  @Override
  public <T extends Entity> T postSaveData(Class<T> entityClass, T entity,
                                          String originalSwVersion,
                                          Map<String, UpgradeHandler> handlersMap,
                                          IdEntityImportContext context,
                                          ImporterParam param) throws NGFWApplicationException {
    //get access rules
    ServiceParam serviceParam = new ServiceParam().numRefLevels(-1);
    SpecialRealm specialRealm = (SpecialRealm)entity;
    // A null or empty set means no access rule needs repair, and the loop is skipped entirely.
    Set<String> accessRules =  (Set<String>) context.getCachedData("ACCESSRULEREPAIR");
    if(accessRules != null && accessRules.size()>0){
      Iterator<String> aciter = accessRules.iterator();
      while(aciter.hasNext()){
        AccessRule acRule = configurationEntityRepository.getObjectByUuid(AccessRule.class, aciter.next(), serviceParam);
        List<TrafficEntry> trafficEntry = acRule.getUsers();
        for(TrafficEntry t : trafficEntry){
          // Only entries with no identity source change, so an entry already linked to a realm
          // keeps its link. Names are compared case-sensitively with the four special names.
          if(t.getIdentitySource() == null && (t.getName().equals("Failed Authentication") || t.getName().equals("Guest")
              || t.getName().equals("No Authentication Required") || t.getName().equals("Unknown")) ){
            t.setIdentitySource(specialRealm);
          }
        }
        // Each listed rule is persisted again even when none of its entries matched.
        acRule = configurationEntityRepository.persist(AccessRule.class, acRule, param);
      }

    }

    // Applies the same repair as for access rules to the SSL rule UUIDs, with the same null or
    // empty-set skip.
    Set<String> sslRules =  (Set<String>) context.getCachedData("SSLRULEREPAIR");
    if(sslRules != null && sslRules.size()>0){
      Iterator<String> ssliter = sslRules.iterator();
      while(ssliter.hasNext()){
        SSLRule sslRule = configurationEntityRepository.getObjectByUuid(SSLRule.class, ssliter.next(), serviceParam);
        List<TrafficEntry> trafficEntry = sslRule.getUsers();
        for(TrafficEntry t : trafficEntry){
          if(t.getIdentitySource() == null && (t.getName().equals("Failed Authentication") || t.getName().equals("Guest")
              || t.getName().equals("No Authentication Required") || t.getName().equals("Unknown")) ){
            t.setIdentitySource(specialRealm);
          }
        }
        sslRule = configurationEntityRepository.persist(SSLRule.class, sslRule, param);
      }

    }
    return entity;
  }
}
