/*
 * Holds one shared catalog of field definitions, field groups, sort fields and sort groups, each
 * looked up by string id. initializeCatalog unmarshals a classpath XML resource with JAXB and
 * wraps each entry in a Catalog* object. Calling it again with another file merges that file's
 * entries into the same four maps. The lookup methods return null for an id that has not been
 * loaded, so the catalog must be initialized before it is read.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.catalog.XmlReportFieldsCatalog;
import com.google.common.io.Resources;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCatalog {

   private static final String clazz = ReportCatalog.class.getName();
/** logger */
   private static Logger logger = LoggerFactory
      .getLogger(ReportCatalog.class);
    
   /**
    * Each map is keyed by the id read from the XML entry. A later put with the same id replaces
    * the earlier definition, so on duplicates the last loaded file wins.
    */
   private Map<String, CatalogFieldDef> fieldDefs = new HashMap<String, CatalogFieldDef>();
   private Map<String, CatalogFieldGroup> fieldGroupDefs = new HashMap<String, CatalogFieldGroup>();
   private Map<String, CatalogSortField> sortFieldDefs = new HashMap<String, CatalogSortField>();
   private Map<String, CatalogSortGroup> sortGroupDefs = new HashMap<String, CatalogSortGroup>();
   private static ReportCatalog instance = null;
	private File file;

   private ReportCatalog() {
      fieldDefs = new HashMap<String, CatalogFieldDef>();
      fieldGroupDefs = new HashMap<String, CatalogFieldGroup>();
		sortFieldDefs = new HashMap<String, CatalogSortField>();
      sortGroupDefs = new HashMap<String, CatalogSortGroup>();
   }
	
   /**
    * Creates the shared instance on first use through the synchronized initInstance, which checks
    * for null again so that only one catalog is created.
    */
   public static ReportCatalog getInstance() {
      if (instance == null) {
         ReportCatalog.initInstance();
      }
      return instance;
   }
	
   public static synchronized void initInstance() {
      if (instance == null) {
         instance = new ReportCatalog();
      }
   }
	
   /**
	 * Loads the  xml containing the description of the catalog that contain all the fields, groups and subgroups.
	 */
   public void initializeCatalog(String xmlfile2) {
   	// Input arguments is a valid xml file and containg the  description of the catalog
	   int i = 0;
	   // Resources.getResource throws IllegalArgumentException when the resource is missing. Like
	   // any RuntimeException it is rethrown to the caller. Checked failures such as JAXBException
	   // are only logged, and the method returns normally.
	   try {
    		//Create JAXBContext to handle classes XmlReportFieldsCatalog that contains the fields description.
        	JAXBContext jcontext = JAXBContext
            .newInstance(XmlReportFieldsCatalog.class);
        	Unmarshaller junmarshaller = jcontext.createUnmarshaller();
         URL resourceUrl = Resources.getResource(xmlfile2);
         XmlReportFieldsCatalog root = (XmlReportFieldsCatalog) junmarshaller.unmarshal(resourceUrl);
         CatalogFieldDef rce;
         // Field definitions and field groups are required sections. If either is absent,
         // root.fieldDefs or root.fieldGroupDefs is null and the NullPointerException propagates
         // through the RuntimeException branch.
         for (i = 0; i < root.fieldDefs.fieldDefs.size(); i++) {
             rce = new CatalogFieldDef(root.fieldDefs.fieldDefs.get(i));
             fieldDefs.put(root.fieldDefs.fieldDefs.get(i).fieldDefId.value, rce);
         }
         logger.debug(clazz, "ReportCatalog finished reading FieldDefs.");

         CatalogFieldGroup rcfg;
         for (i = 0; i < root.fieldGroupDefs.fieldGroupDefs.size(); i++) {
             rcfg = new CatalogFieldGroup(root.fieldGroupDefs.fieldGroupDefs.get(i));
             fieldGroupDefs.put(root.fieldGroupDefs.fieldGroupDefs.get(i).fieldGroupId, rcfg);
         }
         logger.debug(clazz, "ReportCatalog finished reading FieldGroups.");

         // Sort fields and sort groups are optional; a null section is skipped and leaves its map
         // unchanged.
         if(root.sortFieldDefs != null) {
	         for (i = 0; i < root.sortFieldDefs.sortFieldDefs.size(); i++) {
	             CatalogSortField rcsf = new CatalogSortField(root.sortFieldDefs.sortFieldDefs.get(i));
	             sortFieldDefs.put(root.sortFieldDefs.sortFieldDefs.get(i).sortFieldId, rcsf);
	         }
         }
         logger.debug(clazz, "ReportCatalog finished reading SortFields.");
         if(root.sortGroupDefs != null) {
             CatalogSortGroup rcsg;
	         for (i = 0; i < root.sortGroupDefs.sortGroupDefs.size(); i++) {
	             rcsg = new CatalogSortGroup(root.sortGroupDefs.sortGroupDefs.get(i));
	             sortGroupDefs.put(root.sortGroupDefs.sortGroupDefs.get(i).sortGroupId, rcsg);
	         }
         }
         logger.debug(clazz, "ReportCatalog finished reading SortGroups.");
      } catch (RuntimeException re) {
         throw re;
      } catch (Exception e) {
         logger.error(e.getMessage());
      }
	}

   public CatalogFieldDef getFieldDef(String id) {
      return fieldDefs.get(id);
   }

   /**
    * Splits a comma-separated id list and trims each token, so "a, b" looks up "a" and then "b".
    * The result keeps the input order and holds null wherever an id is unknown. ids must not be
    * null.
    */
   public List<CatalogFieldDef> getFieldDefs(String ids) {
      List<CatalogFieldDef> fieldDefList = new ArrayList<CatalogFieldDef>();
      String[] idTokens = ids.split(",");
      for (String id: idTokens) {
         fieldDefList.add(this.getFieldDef(id.trim()));
      }
      return fieldDefList;
   }

   public CatalogFieldGroup getFieldGroup(String id) {
      return fieldGroupDefs.get(id);
   }

   public CatalogSortField getSortField(String id) {
      return sortFieldDefs.get(id);
   }

   public CatalogSortGroup getSortGroup(String id) {
      return sortGroupDefs.get(id);
   }
}
