package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.backend.validators.BaseValidationContext;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Helper class for validation logic that is common to multiple entity types.
 */
@Component
public class CommonRules {
  
  //LINA keywords which cannot be used as object name
  public static final String[] LINA_RESERVED_KEY_WORDS = {"object","network","host","fqdn","no","range",
      "subnet","description","nat","after-auto","source","destination","static","dynamic","any","dns",
      "inactive","interface","service","pat-pool","round-robin","extended","flat","include-reserve","tcp","udp",
      "no-proxy-arp","route-lookup","remark","rule-id","access-list","line","ip","icmp","icmp6","advanced","ifc","object-group",
      "vlan","event-log","flow-start","flow-end","both","permit","trust","deny","group-object"};
  
  /**
   * Lookups against this set are exact. Callers lower-case and trim the name first, so the
   * keywords above must stay lower-case and contain no spaces.
   */
  private static final Set<String> RESERVED_KEY_WORD_SET = new HashSet<String>(Arrays.asList(LINA_RESERVED_KEY_WORDS));

  /**
   * Check that new or modified object's name doesn't duplicate the name of another object.
   * 
   * @param type The type (class) of the object being validated.
   * @param name The name of the object being validated.
   * @param entityUuid The uuid of the object being validated if it already exists, null if newly created
   * @param context The context for validation.
   * @return List of MessageData in case of duplication name, empty list otherwise
   */
  public <T extends IdEntity> List<MessageData> checkForDuplicateName(Class<T> type, String name,
      String entityUuid, BaseValidationContext context) {
    return checkForDuplicateName(type, name, entityUuid, context, "name", null);
  }
  
  /**
   * Each conflicting entity adds one violation, so the returned list can contain several identical
   * messages.
   */
  public <T extends IdEntity> List<MessageData> checkForDuplicateName(Class<T> type, String name,
      String entityUuid, BaseValidationContext context, String fieldName, Object parentEntity) {
    
    ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
    // A null or empty name fails at once with an invalidObjectName violation and no repository
    // lookup. A blank but non-empty name continues to the duplicate check.
    if(StringUtils.isEmpty(name)) {
      MessageData violationData = new MessageData("VAL.invalidObjectName", fieldName,
          parentEntity,new String[] {""});
      constraintViolations.add(violationData);
      return constraintViolations;
    }  
    // Zero reference levels are requested because only the uuids of the matches are read. The
    // current object is excluded from the search.
    ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0)
            .includeCurrent(false);
    Collection<T> existingEntities = context.getObjectsByName(type, name, contextParam);
    if (null != existingEntities &&  !existingEntities.isEmpty()) {
      for (T existingEntity : existingEntities) {
        // A null or empty uuid is treated as a create, where any entity with the same name is a
        // conflict. On an update, the entity's own record is skipped by comparing uuids.
        if (null != entityUuid && 0 < entityUuid.length()) {
          // Entity being checked already exists, make sure there isn't another entity that
          // has the same name
          if (!existingEntity.getUuid().equals(entityUuid)) {
            MessageData violationData = new MessageData("VAL.duplicateName", fieldName, parentEntity,
                new String[] {name});
            constraintViolations.add(violationData);
          }
        }else {
          // Entity being checked is being created, compare the name with the existing entity
          MessageData violationData = new MessageData("VAL.duplicateName", fieldName, parentEntity,
              new String[] {name});
          constraintViolations.add(violationData);
        }
      }
    }
    return constraintViolations;
  }
  
  public <T extends ConfigEntity> void checkNameUseReservedKeyWord(T entity, String name, List<MessageData> constraintViolations) {
    checkNameUseReservedKeyWord(entity, "name", name, constraintViolations);
  }
  
  /**
   * Matching ignores case and surrounding whitespace; for example, " Object " is rejected. A null
   * name is skipped.
   */
  public <T extends ConfigEntity> void checkNameUseReservedKeyWord(T entity, String fieldName, String name, List<MessageData> constraintViolations){
    if ((name != null) && (RESERVED_KEY_WORD_SET.contains(name.toLowerCase().trim()))) {
      MessageData violationData = new MessageData("VAL.nameUseReservedKeyWord", fieldName, entity,
          new String[] {name});
      constraintViolations.add(violationData);
    }
  }
}
