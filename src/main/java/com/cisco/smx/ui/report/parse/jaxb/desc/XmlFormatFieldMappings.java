/*
 * Binds a field-mappings element into lists of field and field_group entries, then resolves them
 * against the ReportCatalog singleton into ChartField or TableField objects. Both builders handle
 * direct fields first, in document order, then expand each group into its member fields in the
 * order the group lists them. Duplicates are kept. Only directly listed fields get the identifier
 * flag and attribute; fields reached through a group are built from the catalog definition alone.
 * The table builder can also remap every id through a parameter map before the lookup.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import com.cisco.smx.ui.report.descriptor.CatalogFieldDef;
import com.cisco.smx.ui.report.descriptor.CatalogFieldGroup;
import com.cisco.smx.ui.report.descriptor.ChartField;
import com.cisco.smx.ui.report.descriptor.ReportCatalog;
import com.cisco.smx.ui.report.descriptor.TableField;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlFormatFieldMappings
{
    /**
     * JAXB leaves each of these lists null, not empty, when the element has no children of that
     * name.
     */
    @XmlElement (name="field")
    public List<XmlFieldMappingsField> fields = null;

    @XmlElement (name="field_group")
    public List<XmlFieldMappingsFieldGroup> fieldGroups = null;



    /**
     * Fully qualified class name, used as the prefix of log messages.
     */
    private static final String clazz = XmlFormatFieldMappings.class.getName();
    private static Logger logger = LoggerFactory.getLogger(XmlFormatFieldMappings.class);


    public XmlFormatFieldMappings() {

    }

    /**
     * Returns a new list on each call. A field id with no catalog definition is skipped without
     * logging, and so is a group id the catalog does not know.
     */
    public List<ChartField> createChartReportFields()
    {
        List<ChartField> reportFields = new ArrayList<ChartField>();
        ReportCatalog reportCatalog = ReportCatalog.getInstance();

        /// Fields

        for (XmlFieldMappingsField field : fields) {
            CatalogFieldDef cfd = reportCatalog.getFieldDef(field.fieldId);
            if (cfd == null) {
                continue;   // TODO error message
            }

            ChartField cf = new ChartField(cfd);
            // Identifier settings come only from the XML entry, never from the catalog definition.
            cf.setIdentifier(field.identifier);
            cf.setIdentifierAttr(field.identifierAttr);
            reportFields.add(cf);
        }

        /// Field Groups 

        for (XmlFieldMappingsFieldGroup fieldGroup : fieldGroups) {
            CatalogFieldGroup cfg = reportCatalog.getFieldGroup(fieldGroup.fieldGroupId);
            if (cfg == null) {
                continue; // TODO error message
            }

            // Group members are added with the ChartField defaults, without identifier settings.
            for (String cfgField : cfg.getFields()) {
                CatalogFieldDef cfd = reportCatalog.getFieldDef(cfgField);
                ChartField cf = new ChartField(cfd);
                reportFields.add(cf);
            }
        }
        return reportFields;
    }

    /**
     * When params is non-null, it maps formatted forms of the XML ids to the ids actually looked
     * up. For a field entry with id a, the catalog is asked for
     * params.get(Utils.getFormattedFieldId(a)). When params is null, the XML ids are used as
     * written. A formatted id that has no key in params gives the lookup a null id.
     */
    public List<TableField> createTableReportFields(Map<String, String> params) {
        List<TableField> reportFields = new ArrayList<TableField>();
        ReportCatalog reportCatalog = ReportCatalog.getInstance();

        /// Fields

        for (XmlFieldMappingsField field : fields) {
            CatalogFieldDef cfd = null;
            if (params != null) {
                cfd = reportCatalog.getFieldDef(params.get(Utils.getFormattedFieldId(field.fieldId)));
            }
            else {
                cfd = reportCatalog.getFieldDef(field.fieldId);
            }

            // Only unresolved direct fields are logged; unresolved groups and group members below
            // are skipped silently.
            if (cfd == null) {
                logger.error("{}: Unable to find catalog field defintion for field: {}", clazz, field.fieldId);
                continue;
            }

            TableField cf = new TableField(cfd);
            cf.setIdentifier(field.identifier);
            // Substituted through params the same way as the field id, so identifierAttr also
            // needs an entry in params or it is set to null.
            if (params != null) {
                cf.setIdentifierAttr(params.get(Utils.getFormattedFieldId(field.identifierAttr)));
            }
            else {
                cf.setIdentifierAttr(field.identifierAttr); 
            }
            reportFields.add(cf);
        }

        /// Field Groups 

        for (XmlFieldMappingsFieldGroup fieldGroup : fieldGroups) {
            CatalogFieldGroup cfg = null;
            if (params != null) {
                cfg = reportCatalog.getFieldGroup(params.get(Utils.getFormattedFieldId(fieldGroup.fieldGroupId)));
            }
            else {
                cfg = reportCatalog.getFieldGroup(fieldGroup.fieldGroupId);
            }
            // A group the catalog does not resolve contributes no fields.
            if (cfg != null) {
                for (String cfgField : cfg.getFields()) {
                    CatalogFieldDef cfd = reportCatalog.getFieldDef(cfgField);
                    if (cfd == null) {
                        //TODO: this really should be an error
                        continue;
                    }
                    TableField cf = new TableField(cfd);
                    reportFields.add(cf);
                }
            }
        }
        return reportFields;
    }
}
