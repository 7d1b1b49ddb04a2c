/*
 * Builds the query description for an smxevent-backed report from a parsed XML data descriptor. It
 * resolves each placeholder id first through the caller's params map and then through the
 * ReportCatalog singleton. The params constructor fills the inherited fields, groupedBy,
 * sortFields and constraints lists along with defaultCount and reportType, while the other
 * constructor hands everything to the superclass. getDetailed and getQueryParams both end in
 * getCompositeReportQuery, which passes the collected lists to a new CompositeReportQueryData, so
 * the lists must be filled before either call.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDataDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlQuerySmxEvent;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlSmxEventConstraint;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlSmxEventConstraints;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlSmxEventFieldsField;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlSortFieldsSortField;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFReportConfigDescriptor extends DataDescriptor {
	private Class<SFReportConfigDescriptor> clazz = SFReportConfigDescriptor.class;
	private static Logger logger = LoggerFactory.getLogger(SFReportConfigDescriptor.class);

	public SFReportConfigDescriptor(XmlDataDescriptor reportData, Map<String, String> params, String reportConfigName) {
		 this.reportConfigName = reportConfigName;
		 
		 XmlQuerySmxEvent smxNode = reportData.query.smxEvent;
		 this.defaultCount = smxNode.defaultCount;
		 this.reportType = smxNode.reportType;
		 
		 // The default-report flag is set only when the descriptor names a placeholder and params
		 // holds that key; any value other than exactly "true" (case-sensitive) makes it false,
		 // and a missing key leaves the inherited value untouched.
		 if (smxNode.isDefaultReport != null) {
			 String isDefaultStr = Utils.getFormattedFieldId(smxNode.isDefaultReport.isDefault);
			 if (isDefaultStr != null && params.containsKey(isDefaultStr))
				isDefaultReportInACompositeReport = "true".equals(params.get(isDefaultStr));   
		 }
		 
    	 // fieldId is reused by the three lookup loops below: each XML id is first turned into a
    	 // params key with Utils.getFormattedFieldId, and the params value found under that key is
    	 // the catalog id.
    	 List<XmlSmxEventFieldsField> fields = smxNode.fields.fields;
    	 String fieldId = "";
		 ReportCatalog reportCatalog = ReportCatalog.getInstance();
         CatalogFieldDef catalogField = null;
    	 if (fields != null) {
    		for (XmlSmxEventFieldsField field : fields) {
    			fieldId = Utils.getFormattedFieldId(field.fieldId);
         		// A field whose catalog id is unknown is logged and skipped, so the resulting list
         		// can be shorter than the XML list.
         		catalogField =  reportCatalog.getFieldDef(params.get(fieldId));
         		if (catalogField == null) {
        			logger.error(clazz.getName(), "Cannot find field definition in report catalog: " + params.get(fieldId));
        			continue;
         		}
        		this.fields.add(catalogField);
        	}
    	 }
 
    	 List<String> values = smxNode.groupedBy.values;
    	 List<CatalogFieldDef> catalogFields = null;
    	 if (values != null) {
    		for (String value : values) {
    			fieldId = Utils.getFormattedFieldId(value);
         		// One grouped-by id can map to several catalog definitions; each non-null one is
         		// added in order, and null entries are logged with their index and skipped.
         		catalogFields =  reportCatalog.getFieldDefs(params.get(fieldId));
                for (int i = 0 ; i < catalogFields.size(); i++) {
                    catalogField = catalogFields.get(i);
                    if (catalogField == null) {
                        logger.error(clazz.getName(), "Cannot find field definition in report catalog: " + params.get(fieldId) + ", "+ String.valueOf(i) );
                        continue;
                    }
					groupedBy.add(catalogField);
                }
     		}
    	 }
    	 CatalogSortField catalogSortField = null; 
    	 
    	 // Sort fields are optional in the XML; unknown sort ids are dropped in the same way as
    	 // unknown fields.
    	 if (smxNode.sortFields!=null) {
    		 List<XmlSortFieldsSortField> sortFields = smxNode.sortFields.sortField;
    		 for (XmlSortFieldsSortField sortField : sortFields){
    			 fieldId = Utils.getFormattedFieldId(sortField.sortFieldId);
    			 catalogSortField = reportCatalog.getSortField(params.get(fieldId));
    			 if (catalogSortField == null) {
    	 			logger.error(clazz.getName(), "Cannot find field definition in report catalog: " + params.get(fieldId));
    	   			continue;
    			 } 
    			 this.sortFields.add(catalogSortField);
    		 }
    	 }
    	 
         // Report constraints
         if (smxNode.constraints != null) {
        	 XmlSmxEventConstraints reportConstraints = smxNode.constraints;
             ReportConstraint constraint = null;
             String name = "";
             // Unlike fields, a constraint is never dropped: its name is replaced by the params
             // value when one exists for the formatted key, otherwise the raw XML name is kept, so
             // a name "X" with no params entry yields a constraint named "X".
             for (XmlSmxEventConstraint c : reportConstraints.constraint) {
             	 name = c.name;         	 
             	 if ( params != null && params.get(Utils.getFormattedFieldId(c.name)) != null)
             		 name = params.get(Utils.getFormattedFieldId(c.name));
            	 constraint = new ReportConstraint(name, c.fieldType, c.include, c.type, c.op);
            	 constraints.add(constraint);
             }
         }
	}

	/**
	 * Delegates to the DataDescriptor constructor that takes a fetch handler and report id; no
	 * fields, sort fields or constraints are resolved here.
	 */
	public SFReportConfigDescriptor(XmlDataDescriptor reportData, String fetchHandler, String reportConfigName, String reportId) {
		super(reportData, fetchHandler, reportConfigName, reportId);
	}
	
	@Override
	public CompositeReportQueryData getQueryParams(Map<String, String> reportInputs, String format) {
		return getCompositeReportQuery(reportInputs, format);

	}

	/**
	 * Returns null when no config name is set; otherwise it returns the same composite query as
	 * getQueryParams.
	 */
	@Override
	public CompositeReportQueryData getDetailed(Map<String, String> reportInputs, String format) {
		if (this.reportConfigName == null) {
			return null;
		}
		return getQueryParams(reportInputs, format);
	}

	public CompositeReportQueryData getCompositeReportQuery(Map<String, String> reportInputs, String format) {
		// totalsSupported is fixed at true and goes to both the query constructor and
		// addReportData; the query gets a single report-data entry keyed by the config name, using
		// recordRange from the superclass.
		boolean totalsSupported = true;
		CompositeReportQueryData compositeQuery = new CompositeReportQueryData(this.reportConfigName, this.groupedBy, reportInputs, totalsSupported, this.reportType);
		
		compositeQuery.addReportData(this.reportConfigName, this.fields, this.constraints, this.sortFields,
						 this.recordRange, this.groupedBy, totalsSupported, format, this.defaultCount);
		return compositeQuery;
	}

	public String getReportConfigName() {
		return reportConfigName;
	}

	public void setReportConfigName(String reportConfigName) {
		this.reportConfigName = reportConfigName;
	}
}
