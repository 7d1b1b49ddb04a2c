package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.securityintelligence.DNSRule;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceDNS;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * DNS policy EO (Element Object) for writing into sqlite db.
 */
public class DNSPolicyEOData extends BaseObjectEOData {
   private String description;
   private List<DNSRuleEOData> rules;
   private List<PseudoRuleEOData> pseudoRules;

   @JsonCreator
   public DNSPolicyEOData(@JsonProperty("whitelistRules") List<DNSRule> whitelistRules,
                          @JsonProperty("blacklistRules") List<DNSRule> blacklistRules) {
      setDescription("Default DNS Policy with Global Blacklist and Global Whitelist");
      setName("NGFW-Default-Security-Intelligence-DNS-Policy");

      // The combined sequence of whitelist and blacklist DNS policy rules.
      List<DNSRule> rules = new ArrayList<>();
      // Whitelist rules go first so they receive the lowest ids and indexes, e.g. two whitelist
      // rules and one blacklist rule yield 1, 2 and 3.
      rules.addAll(whitelistRules);
      rules.addAll(blacklistRules);
      setRules(rules);

      // Default DNS policy id.
      setUuid("dc906e6e-69ed-11e4-82ce-87dc73eef419");
   }

   /**
    * Get all the DNS rules contained in DNS policy.
    */
   public List<DNSRuleEOData> getRules() {
      return rules;
   }

   /**
    * Set the DNS rules in a DNS policy. Meanwhile determine the corresponding pseudo rules.
    * We create a pseudo rule for each different DNS list.
    *
    * @param rules DNS rules of the policy
    */
   public void setRules(List<DNSRule> rules) {
      // Rules and pseudo rules are rebuilt together from the same input, so they stay consistent
      // only when this setter is used rather than setPseudoRules alone.
      this.rules = getRulesEOData(rules);
      updatePseudoRules(rules);
   }

   /**
    * Get corresponding pseudo rules of DNS policy rules.
    */
   public List<PseudoRuleEOData> getPseudoRules() {
      return pseudoRules;
   }

   public void setPseudoRules(List<PseudoRuleEOData> pseudoRules) {
      this.pseudoRules = pseudoRules;
   }

   /**
    * Get DNS policy descriptions.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set DNS policy descriptions.
    *
    * @param description DNS policy description
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Convert List<DNSRule> object to List<DNSRuleEOData> and return this new created object.
    *
    * @param rules DNS rules to be converted
    * @return List<DNSRuleEOData>
    */
   private List<DNSRuleEOData> getRulesEOData(List<DNSRule> rules) {
      // Ids and indexes restart at 1 on every call and follow list order, so reordering the input
      // renumbers every rule.
      List<DNSRuleEOData> dnsRuleEODataList = new ArrayList<>();
      int index = 0;
      for (DNSRule rule : rules) {
         DNSRuleEOData dnsRuleEOData = new DNSRuleEOData();
         ++index;
         dnsRuleEOData.setId(index);
         dnsRuleEOData.setIdx(index);
         dnsRuleEOData.setName(rule.getName());
         // getRuleAction must be non-null for every rule or this line throws.
         dnsRuleEOData.setAction(rule.getRuleAction().getToken());
         List<String> dnsList = new ArrayList<>();
         // A feed used by several rules is listed by UUID in each of them; deduplication happens
         // only for pseudo rules.
         for (SecurityIntelligenceDNS dns : rule.getDnsObjects()) {
            dnsList.add(dns.getUuid());
         }
         dnsRuleEOData.setSourceNetworks(createSourceNetworkData(rule));
         dnsRuleEOData.setSourceZones(createSourceZonesData(rule));
         dnsRuleEOData.setDnsLists(dnsList);
         dnsRuleEODataList.add(dnsRuleEOData);
      }
      return dnsRuleEODataList;
   }

   /**
    * Create source network EO (element object) for DNS policy from DNS rule model.
    *
    * @param dnsRule DNS rule need to be converted
    * @return SourceNetworkEOData
    */
   private SourceNetworkEOData createSourceNetworkData(DNSRule dnsRule) {
      SourceNetworkEOData sourceNetworkEOData = new SourceNetworkEOData();
      SortedSet<Network> sourceNetworks = dnsRule.getSourceNetworks();
      // Only network objects and groups are copied; any other Network subtype is dropped, and
      // literals always stay empty.
      for (Network network : sourceNetworks) {
         if (network instanceof NetworkObject) {
            sourceNetworkEOData.getObjects().add(((NetworkObject) network).getUuid());
         } else if (network instanceof NetworkObjectGroup) {
            sourceNetworkEOData.getGroups().add(((NetworkObjectGroup) network).getUuid());
         }
      }
      return sourceNetworkEOData;
   }

   /**
    * Create source zone EO (element object) for DNS policy from DNS rule model.
    *
    * @param dnsRule DNS rule need to be converted
    * @return List<String>
    */
   private List<String> createSourceZonesData(DNSRule dnsRule) {
      SortedSet<ZoneBase> sourceZones = dnsRule.getSourceZones();
      // Zone UUIDs keep the sorted order of the source set.
      return sourceZones.stream().map(IdEntity::getUuid).collect(Collectors.toList());
   }

   /**
    * Create and set the list of corresponding pseudo rules, one for each unique DNS list.
    *
    * @param rules DNS rules of the policy
    */
   private void updatePseudoRules(List<DNSRule> rules) {
      // The TreeSet relies on the natural ordering of SecurityIntelligenceDNS, so feeds that
      // compare equal collapse into one pseudo rule even when referenced by several rules.
      SortedSet<SecurityIntelligenceDNS> uniqueFeeds = new TreeSet<>();
      for (DNSRule rule : rules) {
         uniqueFeeds.addAll(rule.getDnsObjects());
      }

      List<PseudoRuleEOData> pseudoRules = new ArrayList<>();
      Iterator<SecurityIntelligenceDNS> iterator = uniqueFeeds.iterator();
      int index = 0;
      while (iterator.hasNext()) {
         SecurityIntelligenceDNS feedObject = iterator.next();
         // Pseudo rule numbers start at 1 and follow the sorted feed order, not rule order, e.g.
         // three distinct feeds give 1, 2 and 3.
         pseudoRules.add(new PseudoRuleEOData(++index, feedObject.getName(), feedObject.getUuid(), PseudoRuleEOData.DNS_TYPE));
      }
      setPseudoRules(pseudoRules);
   }

   /**
    * DNS rule object for DNS policy.
    */
   static class DNSRuleEOData implements SqliteObjectData {
      /**
       * The id of DNS rules.
       */
      private int id;

      /**
       * The order of all DNS rules.
       */
      private int idx;

      /**
       * The name of DNS rules.
       */
      private String name;

      /**
       * The actions when DNS rules are hit. Take "block" action as an example.
       */
      private String action;

      /**
       * The source zones contained in DNS rules.
       * <!-- JSON example: "source_zones":[] -->
       */
      private List<String> sourceZones;

      /**
       * The source networks contained in DNS rules.
       * <!-- JSON example: "source_networks": {"literals": [], "groups": [], "objects": []} -->
       */
      private SourceNetworkEOData sourceNetworks;

      /**
       * The security intelligence DNS lists related to DNS rules.
       */
      private List<String> dnsLists;

      public String getAction() {
         return action;
      }

      public void setAction(String action) {
         this.action = action;
      }

      public List<String> getDnsLists() {
         return dnsLists;
      }

      public void setDnsLists(List<String> dnsLists) {
         this.dnsLists = dnsLists;
      }

      public int getId() {
         return id;
      }

      public void setId(int id) {
         this.id = id;
      }

      public int getIdx() {
         return idx;
      }

      public void setIdx(int idx) {
         this.idx = idx;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public SourceNetworkEOData getSourceNetworks() {
         return sourceNetworks;
      }

      public void setSourceNetworks(SourceNetworkEOData sourceNetworks) {
         this.sourceNetworks = sourceNetworks;
      }

      public List<String> getSourceZones() {
         return sourceZones;
      }

      public void setSourceZones(List<String> sourceZones) {
         this.sourceZones = sourceZones;
      }
   }

   /**
    * Source network object for DNS policy.
    * All fields are required.
    */
   static class SourceNetworkEOData implements SqliteObjectData {
      /**
       * Config UUIDs of network object groups.
       */
      private List<String> groups = Lists.newArrayList();

      /**
       * Literal networks.
       */
      private List<String> literals = Lists.newArrayList();

      /**
       * Config UUIDs of network objects.
       */
      private List<String> objects = Lists.newArrayList();

      public SourceNetworkEOData() {}

      public List<String> getGroups() {
         return groups;
      }

      public void setGroups(List<String> groups) {
         this.groups = groups;
      }

      public List<String> getLiterals() {
         return literals;
      }

      public void setLiterals(List<String> literals) {
         this.literals = literals;
      }

      public List<String> getObjects() {
         return objects;
      }

      public void setObjects(List<String> objects) {
         this.objects = objects;
      }

   }

}
