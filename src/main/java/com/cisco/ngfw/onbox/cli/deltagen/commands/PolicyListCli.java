package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;
import com.cisco.ngfw.onbox.relations.ActionType;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyListCli extends GenericDeployingObjectCli<PolicyList>{
  private static Logger logger = LoggerFactory.getLogger(PolicyListCli.class);
  private static final String HEADER_LINE_FORMAT = "policy-list %s %s";
  private static final String EXIT = "exit";

  public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
    // Resolution and reordering must run first, because every branch reads deployingObject,
    // deployedObject and deployingAction.
    resolveDeployingAndDeployedEntities(deltaCliRuntime);
    restoreNestedEntityOrders();
    if (deployingAction == ActionType.CREATE) {
      generateCreateCliLines(deltaCliRuntime);
    } else if (deployingAction == ActionType.DEL) {
      generateDeleteCliLines(deltaCliRuntime);
    } else if (deployingAction == ActionType.EDIT) {
      generateEditCliLines(deltaCliRuntime);
    } else {
      logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}",
          deployingAction, deployingObject, deployedObject);
    }
  }

  protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
    String line = String.format(HEADER_LINE_FORMAT, deployingObject.getName(),
        deployingObject.getAction().getCommandToken());
    CliLine cliLine = new CliLine(0, line, CliLine.CommandType.POLICY_LIST_ADD);
    deltaCliRuntime.getCliLines().add(cliLine);

    List<CliLine> addSubLines = new ArrayList<CliLine>();
    //for creates, there are no deletions, so this list must be empty; if it's not, that's a bug
    List<CliLine> negateSubLines = new ArrayList<CliLine>(0);

    // Passing null as the deployed side makes every deploying reference an addition, so the negate
    // list is never filled here.
    deltaLinesForRefsDiff(null, deployingObject.getInterfaces(), deltaCliRuntime,
        "no match interface ", negateSubLines, "match interface ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getStandardAccessListAddresses(), deltaCliRuntime,
        "no match ip address ", negateSubLines, "match ip address ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getIpv4PrefixListAddresses(), deltaCliRuntime,
        "no match ip address prefix-list ", negateSubLines, "match ip address prefix-list ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getStandardAccessListNextHops(), deltaCliRuntime,
        "no match ip next-hop ", negateSubLines, "match ip next-hop ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getIpv4PrefixListNextHops(), deltaCliRuntime,
        "no match ip next-hop prefix-list ", negateSubLines, "match ip next-hop prefix-list ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getStandardAccessListRouteSources(), deltaCliRuntime,
        "no match ip route-source ", negateSubLines, "match ip route-source ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getIpv4PrefixListRouteSources(), deltaCliRuntime,
        "no match ip route-source prefix-list ", negateSubLines, "match ip route-source prefix-list ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getAsPathLists(), deltaCliRuntime,
        "no match as-path ", negateSubLines, "match as-path ", addSubLines);
    deltaLinesForRefsDiff(null, deployingObject.getCommunityLists(), deltaCliRuntime,
        "no match community ", negateSubLines, "match community ", addSubLines);
    // On create, exact-match is always stated explicitly in either direction, while metric and tag
    // are emitted only when set.
    if (deployingObject.getMatchCommunityExactly()) {
      addSubLines.add(new CliLine(1, "match community exact-match"));
    } else {
      addSubLines.add(new CliLine(1, "no match community exact-match"));
    }
    if (null != deployingObject.getMetric()) {
      addSubLines.add(new CliLine(1, "match metric " + deployingObject.getMetric()));
    }
    if (null != deployingObject.getTag()) {
      addSubLines.add(new CliLine(1, "match tag " + deployingObject.getTag()));
    }
    // Sub-lines are indented at level 1 under the level-0 header, and "exit" closes the
    // policy-list mode.
    addSubLines.add(new CliLine(1, EXIT));
    deltaCliRuntime.getCliLines().addAll(addSubLines);
  }


  protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
    // A delete needs only the deployed name and action; the device drops the whole list with its
    // match lines.
    String line = String.format("no policy-list %s %s", deployedObject.getName(),
        deployedObject.getAction().getCommandToken());
    CliLine cliLine = new CliLine(0, line, CliLine.CommandType.POLICY_LIST_NEGATE);
    deltaCliRuntime.getCliLines().add(cliLine);
  }

  private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime) {
    // The name comparison uses a false flag, whose case handling lives in the helper; only an
    // unchanged name permits an in-place diff.
    if (equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
      diffCliLinesForEdit(deltaCliRuntime);
    } else {
      //name changed, might as well just treat this as delete and create, reusing the above functions
      generateDeleteCliLines(deltaCliRuntime);
      // The delete must precede the create so that the old list is removed before the new header
      // is entered.
      generateCreateCliLines(deltaCliRuntime);
    }
  }

  protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
    List<CliLine> negateSubLines = new ArrayList<CliLine>();
    List<CliLine> addSubLines = new ArrayList<CliLine>();
    //diff interfaces
    deltaLinesForRefsDiff(deployedObject.getInterfaces(), deployingObject.getInterfaces(), deltaCliRuntime,
        "no match interface ", negateSubLines, "match interface ", addSubLines);
    //diff address access list and prefix list
    deltaLinesForRefsDiff(deployedObject.getStandardAccessListAddresses(), deployingObject.getStandardAccessListAddresses(), deltaCliRuntime,
        "no match ip address ", negateSubLines, "match ip address ", addSubLines);
    deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListAddresses(), deployingObject.getIpv4PrefixListAddresses(), deltaCliRuntime,
        "no match ip address prefix-list ", negateSubLines, "match ip address prefix-list ", addSubLines);
    //diff next hop access list and prefix list
    deltaLinesForRefsDiff(deployedObject.getStandardAccessListNextHops(), deployingObject.getStandardAccessListNextHops(), deltaCliRuntime,
        "no match ip next-hop ", negateSubLines, "match ip next-hop ", addSubLines);
    deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListNextHops(), deployingObject.getIpv4PrefixListNextHops(), deltaCliRuntime,
        "no match ip next-hop prefix-list ", negateSubLines, "match ip next-hop prefix-list ", addSubLines);
    //diff route source access list and prefix list
    deltaLinesForRefsDiff(deployedObject.getStandardAccessListRouteSources(), deployingObject.getStandardAccessListRouteSources(), deltaCliRuntime,
        "no match ip route-source ", negateSubLines, "match ip route-source ", addSubLines);
    deltaLinesForRefsDiff(deployedObject.getIpv4PrefixListRouteSources(), deployingObject.getIpv4PrefixListRouteSources(), deltaCliRuntime,
        "no match ip route-source prefix-list ", negateSubLines, "match ip route-source prefix-list ", addSubLines);
    //diff AS Paths and communities
    deltaLinesForRefsDiff(deployedObject.getAsPathLists(), deployingObject.getAsPathLists(), deltaCliRuntime,
        "no match as-path ", negateSubLines, "match as-path ", addSubLines);
    deltaLinesForRefsDiff(deployedObject.getCommunityLists(), deployingObject.getCommunityLists(), deltaCliRuntime,
        "no match community ", negateSubLines, "match community ", addSubLines);
    // Unboxing both values requires that neither flag is null; only a change emits a line, and the
    // line goes in the add block even when it negates.
    if (deployedObject.getMatchCommunityExactly().booleanValue() != deployingObject.getMatchCommunityExactly().booleanValue()) {
      if (deployingObject.getMatchCommunityExactly()) {
        addSubLines.add(new CliLine(1, "match community exact-match"));
      } else {
        addSubLines.add(new CliLine(1, "no match community exact-match")); //negate
      }
    }

    //diff metric
    if (! Objects.equals(deployedObject.getMetric(), deployingObject.getMetric())) {
      // When the deployed metric was unset, the negate line has no value, e.g. "no match metric ".
      String deployedMetricValue = deployedObject.getMetric() == null ? "" : deployedObject.getMetric().toString();
      negateSubLines.add(new CliLine(1, "no match metric " + deployedMetricValue));
      // A metric that was removed produces only the negate line; a changed metric, e.g. 5 to 7,
      // yields "no match metric 5" followed by "match metric 7".
      if (null != deployingObject.getMetric()) {
        addSubLines.add(new CliLine(1, "match metric " + deployingObject.getMetric()));
      }
    }

    //diff tag
    if (! Objects.equals(deployedObject.getTag(), deployingObject.getTag())) {
      String deployedTagValue = deployedObject.getTag() == null ? "" : deployedObject.getTag().toString();
      negateSubLines.add(new CliLine(1, "no match tag " + deployedTagValue));
      if (null != deployingObject.getTag()) {
        addSubLines.add(new CliLine(1, "match tag " + deployingObject.getTag()));
      }
    }

    // The negate block reopens the policy list under its deployed name and action and is emitted
    // before the add block, so a removed match is negated before its replacement is added.
    if (negateSubLines.size() > 0) {
      negateSubLines.add(new CliLine(1, EXIT));
      String headerLine = String.format(HEADER_LINE_FORMAT, deployedObject.getName(),
          deployedObject.getAction().getCommandToken());
      deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine, CliLine.CommandType.POLICY_LIST_NEGATE));
      deltaCliRuntime.getCliLines().addAll(negateSubLines);
    }

    // This compares enum or token identity; a changed action alone still requires re-emitting the
    // header with the new action, even with no sub-lines, hence the extra condition.
    boolean actionChanged = deployingObject.getAction() != deployedObject.getAction();
    // When only the action changed, the block holds just the header and "exit".
    if (addSubLines.size() > 0 || actionChanged) {
      addSubLines.add(new CliLine(1, EXIT));
      String headerLine = String.format(HEADER_LINE_FORMAT, deployingObject.getName(),
          deployingObject.getAction().getCommandToken());
      deltaCliRuntime.getCliLines().add(new CliLine(0, headerLine, CliLine.CommandType.POLICY_LIST_ADD));
      deltaCliRuntime.getCliLines().addAll(addSubLines);
    }
  }

  /**
   * Derive delta CLI lines for reference list diff
   *
   * @param deployedRefs deployed list of references
   * @param deployingRefs deploying list of references
   * @param deltaCliRuntime delta CLI rt context for Id to name mapping
   * @param negateCmdPrefix prefix for the delete command
   * @param negateSubLines delta delete lines
   * @param addCmdPrefix prefix for the add command
   * @param addSubLines delta add lines
   */
  protected void deltaLinesForRefsDiff(Collection<? extends ConfigEntity> deployedRefs,
      Collection<? extends ConfigEntity> deployingRefs, DeltaCliRuntime deltaCliRuntime,
      String negateCmdPrefix, List<CliLine> negateSubLines, String addCmdPrefix, List<CliLine> addSubLines) {
    String[] deltaNames = diffAndGetDeltaNames(deployedRefs, deployingRefs, deltaCliRuntime);
    // Index 0 holds the space-joined names to negate and index 1 the names to add; an empty string
    // means no line is emitted, so a list with no change contributes nothing.
    if (deltaNames[0].length() > 0) {
      negateSubLines.add(new CliLine(1, negateCmdPrefix + deltaNames[0]));
    }
    if (deltaNames[1].length() > 0) {
      addSubLines.add(new CliLine(1, addCmdPrefix + deltaNames[1]));
    }
  }

  private String[] diffAndGetDeltaNames(Collection<? extends ConfigEntity> deployedRefs,
      Collection<? extends ConfigEntity> deployingRefs, DeltaCliRuntime deltaCliRuntime) {
    String[] arr = new String[2];
    LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap = new LinkedHashMap<String, ConfigEntity>();
    LinkedHashMap<String, ConfigEntity> uuidToAddRefMap = new LinkedHashMap<String, ConfigEntity>();
    diffReferenceLists(deployedRefs, deployingRefs, uuidToDeleteRefMap, uuidToAddRefMap, deltaCliRuntime);

    String deleteNames = concatNameValues(uuidToDeleteRefMap);
    String addNames = concatNameValues(uuidToAddRefMap);
    arr[0] = deleteNames;
    arr[1] = addNames;
    return arr;
  }

  private String concatNameValues(LinkedHashMap<String, ConfigEntity> uuidToEntityMap) {
    //since nameValue can be string or int, put all names in a list (so mixed int and string is allowed),
    //then sort it when generating the string
    List<Object> names = new ArrayList<Object>(uuidToEntityMap.size());
    // Insertion order of the LinkedHashMap does not affect the result, because the names are
    // sorted afterwards.
    for (String uuid : uuidToEntityMap.keySet()) {
      Object name = getNameValue(uuidToEntityMap.get(uuid));
      names.add(name);
    }
    // Sorting makes the emitted name order independent of the input order, so the same set of
    // references always yields the same line; it relies on all names in one list being mutually
    // comparable.
    Collections.sort(names);
    StringBuilder sb = new StringBuilder();
    for (Object name : names) {
      sb.append(' ').append(name.toString()); //space delimited
    }
    // Each name is prefixed with a space, so trimming removes only the leading one; an empty map
    // yields an empty string, which callers treat as "no line".
    return sb.toString().trim();
  }

  /**
   * Diffs two reference lists by UUID.
   * Each list is first resolved into a UUID to entity map;
   * then the deployed map is checked against the deploying map for deleted or renamed entities,
   * and the deploying map is checked against the deployed map for added or renamed entities.
   *
   * @param deployedRefs deployed list of references
   * @param deployingRefs deploying list of references
   * @param uuidToDeleteRefMap map of UUID to delete entity
   * @param uuidToAddRefMap map of UUID to add entity
   * @param deltaCliRuntime the delta CLI runtime to resolve names
   */
  private void diffReferenceLists(Collection<? extends ConfigEntity> deployedRefs,
      Collection<? extends ConfigEntity> deployingRefs,
      LinkedHashMap<String, ConfigEntity> uuidToDeleteRefMap,
      LinkedHashMap<String, ConfigEntity> uuidToAddRefMap, DeltaCliRuntime deltaCliRuntime) {
    LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeployed = new LinkedHashMap<String, ConfigEntity>();
    if (deployedRefs != null) {
      for (ConfigEntity e : deployedRefs) {
        // The second argument selects which side is resolved against, false for the deployed state
        // and true for the deploying state, so a renamed entity shows its old name here and its
        // new name below.
        ConfigEntity entity = deltaCliRuntime.resolveReferencedEntity(e, false);
        // Keying by UUID collapses duplicate references to the same entity into one entry, and the
        // later one wins.
        uuidToEntityMapDeployed.put(entity.getUuid(), entity);
      }
    }
    LinkedHashMap<String, ConfigEntity> uuidToEntityMapDeploying = new LinkedHashMap<String, ConfigEntity>();
    if (deployingRefs != null) {
      for (ConfigEntity e : deployingRefs) {
        ConfigEntity entity = deltaCliRuntime.resolveReferencedEntity(e, true);
        uuidToEntityMapDeploying.put(entity.getUuid(), entity);
      }
    }

    //loop over deployed list to get mod and delete sets
    Set<String> nameChangedUuids = new HashSet<String>();
    for (String uuid : uuidToEntityMapDeployed.keySet()) {
      ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
      ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
      if (entityDeploying == null) {
        //no more entity of this UUID in the deploying-list, means it's deleted now
        uuidToDeleteRefMap.put(uuid, entityDeployed);
      } else {
        // A referenced entity can keep its UUID but change its name; the CLI refers to it by name,
        // so the old name must be negated and the new one added, even though the reference itself
        // is unchanged.
        if (! getNameValue(entityDeployed).equals(getNameValue(entityDeploying))) {
          //name value of this entity (resolved from the UUID) in delta CLI has changed; need to delete-then-add
          uuidToDeleteRefMap.put(uuid, entityDeployed);
          nameChangedUuids.add(uuid);
        }
      }
    }
    //loop over deploying list to get add set, and complete modify set
    for (String uuid : uuidToEntityMapDeploying.keySet()) {
      ConfigEntity entityDeployed = uuidToEntityMapDeployed.get(uuid);
      ConfigEntity entityDeploying = uuidToEntityMapDeploying.get(uuid);
      if (entityDeployed == null) {
        //no entity of this UUID in the deployed-list, means it's only in the deploying-list (add is needed)
        uuidToAddRefMap.put(uuid, entityDeploying);
      } else {
        // Only renamed UUIDs present in both lists are re-added here; unchanged references stay
        // out of both maps so no redundant lines are produced.
        if (nameChangedUuids.contains(uuid)) {
          uuidToAddRefMap.put(uuid, entityDeploying);
        }
      }
    }
  }

  private Object getNameValue(ConfigEntity entity) {
    return entity.getName();
  }
}
