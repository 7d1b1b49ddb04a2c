/*
 * Builds and serves one shared map from report id or report name to ReportDescriptor, and does all
 * loading on the first getInstance call. Loading first fills ReportCatalog from two catalog XML
 * files. It then parses each standalone descriptor XML under xml_definitions. Finally, each
 * template XML under templates becomes one descriptor per JSON report definition registered for
 * that file. Templates go into the same map after the standalone files, so a template-derived
 * entry replaces an earlier one with the same key. After construction the map is only read,
 * through getReportDescriptor.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.common.util.HeapStatus;
import com.cisco.smx.ui.report.parse.gson.JsonReport;
import com.cisco.smx.ui.report.parse.gson.ReportJsonDataManager;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlCompositeReportDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlCustomReportDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDetailedReportDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlReportDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlTopNReportDescriptor;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDescriptorProvider {
    private static final String clazz = ReportDescriptorProvider.class.getName();
    private static Logger logger = LoggerFactory.getLogger(ReportDescriptorProvider.class);

    /**
     * Root classpath package for descriptor resources. The subpackage and catalog paths are
     * derived from it while the instance is built, so any change must happen before the first
     * getInstance call.
     */
    protected static String REPORT_DESCRIPTOR_PACKAGE = "report_descriptors";


    /**
     * volatile lets getInstance read the reference without locking and still see a fully
     * constructed provider. initInstance checks again under the lock, so only one provider is
     * built.
     */
    private static volatile ReportDescriptorProvider instance = null;
    private Map<String, ReportDescriptor> descriptorMap = null;

    private ReportDescriptorProvider() {
        descriptorMap = new HashMap<String, ReportDescriptor>();
        loadReportDescriptors();
    }

    public static ReportDescriptorProvider getInstance() {
        if (instance == null)
            initInstance();
        return instance;
    }

    private static synchronized void initInstance() {
        if (instance == null)
            instance = new ReportDescriptorProvider();
    }


    private void loadReportDescriptors() {
        HeapStatus heap_status =  HeapStatus.getHeapStatus();
        // Byte counts are divided by 1048576 to give megabytes, and the logged used figure is
        // total minus free. For example, 512 total and 200 free logs 312.
        double available_memory = ((double) heap_status.freeMemory()) / 1048576.0;//bytes to Mb
        double total_memory = ((double) heap_status.totalMemory()) / 1048576.0;//bytes to Mb
        DecimalFormat df = new DecimalFormat("#.##");
        logger.info(clazz, "Used heap memory before parsing descriptor files: " + 
        		df.format(total_memory - available_memory));

        String xmlDefDir = REPORT_DESCRIPTOR_PACKAGE + ".xml_definitions";
        String templateDir = REPORT_DESCRIPTOR_PACKAGE + ".templates";
        ReportCatalog reportCatalog = ReportCatalog.getInstance();
        // The computed-field catalog is loaded second into the same catalog, so an id present in
        // both files keeps the computed definition.
        reportCatalog.initializeCatalog(String.format("%s/reportFieldCatalog.xml",
            REPORT_DESCRIPTOR_PACKAGE));
        reportCatalog.initializeCatalog(String.format("%s/reportComputedFieldCatalog.xml",
            REPORT_DESCRIPTOR_PACKAGE));
        // Standalone definitions are loaded first, so templates loaded next may overwrite entries
        // with the same key.
        loadXmlsToString(xmlDefDir);

        // load report templates
        loadReportDescriptorsFromTemplates(templateDir);
        
        available_memory = ((double) heap_status.freeMemory()) / 1048576.0;//bytes to Mb
        total_memory = ((double) heap_status.totalMemory()) / 1048576.0;//bytes to Mb
        logger.info(clazz, "Used heap memory after parsing descriptor files: "
             + df.format(total_memory - available_memory));
    }

    /**
     * Scans the classpath under the given package for names ending in .xml and parses each one
     * into the descriptor map. Names containing Catalog.xml are skipped.
     */
    private void loadXmlsToString(String ReportDescriptorPackage) {
        Reflections reflections =
            new Reflections(ReportDescriptorPackage, new ResourcesScanner());
        Set<String> resources = reflections.getResources(Pattern.compile(".*\\.xml$"));

        for (String resource : resources) {
            if ( resource.contains("Catalog.xml") )
               continue;
            URL resourceUrl = getClass().getClassLoader().getResource(resource);
            loadStringToClasses(resourceUrl);
            logger.debug(clazz, "Provider loaded" + resource + " .");
        }
    }

    /**
     * The JAXB context lists all four descriptor root classes, so the XML root element selects the
     * concrete type. The report type string is then matched case-sensitively. CustomReport has no
     * branch here and, like any other unmatched type, is only logged. Any parse or construction
     * failure is logged and that file is skipped, so the remaining files still load.
     */
    private void loadStringToClasses(URL xmlURL) {
        ReportDescriptor ReportDescriptor = null;
        try {
            JAXBContext jcontext =
                JAXBContext.newInstance(XmlCompositeReportDescriptor.class,
                    XmlTopNReportDescriptor.class, XmlDetailedReportDescriptor.class, XmlCustomReportDescriptor.class);
            Unmarshaller junmarshaller = jcontext.createUnmarshaller();
            XmlReportDescriptor root = (XmlReportDescriptor) junmarshaller.unmarshal(xmlURL);

            if ("TopNReport".equals(root.getReportType())) {
                ReportDescriptor = new TopNReportDescriptor((XmlTopNReportDescriptor) root);
            } else if ("DetailedReport".equals(root.getReportType())) {
                ReportDescriptor =
                    new DetailReportDescriptor((XmlDetailedReportDescriptor) root);
            } else if ("CompositeReport".equals(root.getReportType())) {
                ReportDescriptor =
                    new CompositeReportDescriptor((XmlCompositeReportDescriptor) root);
            } else
                logger.info(clazz, "Unsupported descriptor type: " + root.getReportType());
            if (ReportDescriptor != null)
                loadClassesIntoMap(ReportDescriptor);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Parses the template without building a descriptor. It returns null on any failure so that
     * the caller can log and skip the template.
     */
    private XmlReportDescriptor loadTemplateString(URL xmlUrl) {
        XmlReportDescriptor root = null;
        try {
            JAXBContext jcontext =
                JAXBContext.newInstance(XmlCompositeReportDescriptor.class,
                    XmlTopNReportDescriptor.class, XmlDetailedReportDescriptor.class, XmlCustomReportDescriptor.class);
            Unmarshaller junmarshaller = jcontext.createUnmarshaller();
            root = (XmlReportDescriptor) junmarshaller.unmarshal(xmlUrl);
        } catch (Exception e) {
        	logger.error(e.getMessage());
            return null;
        }
        return root;
    }

    /**
     * Keys by getReportId, so when two files share an id, only the one processed last remains.
     */
    private void loadClassesIntoMap(ReportDescriptor rd) {
        descriptorMap.put(rd.getReportId(), rd);
    }


    private void loadReportDescriptorsFromTemplates(String templateDir) {
        Reflections reflections = new Reflections(templateDir, new ResourcesScanner());
        Set<String> resources = reflections.getResources(Pattern.compile(".*\\.xml$"));
        ReportJsonDataManager jsonDataManager = ReportJsonDataManager.getInstance();

        for (String resource : resources) {
            // Only resources whose path contains "template" are treated as templates.
            if (!resource.contains("template"))
                continue;
            XmlReportDescriptor desc;
            URL resourceUrl = getClass().getClassLoader().getResource(resource);
            try {
                desc = loadTemplateString(resourceUrl);
                if (desc == null)
                    logger.info(clazz, "unable to find descriptor type for template: "
                        + resource);
                else {
                    // JSON definitions are looked up by bare file name. For example,
                    // report_descriptors/templates/a.xml is looked up as a.xml.
                    String fileName = StringUtils.substringAfterLast(resource, "/");
                    List<JsonReport> definitions = jsonDataManager.getJsonReportsBySource(fileName);
                    if (definitions != null) {
                        for (JsonReport jsonReport : definitions) {
                            // Here type names are compared ignoring case, and CustomReport is
                            // supported, unlike for standalone files. Each JSON report yields its
                            // own descriptor, keyed by its report name and built from the same
                            // parsed template.
                            if ("TopNReport".equalsIgnoreCase(desc.getReportType())) {
                                descriptorMap.put(jsonReport.getReportName(),
                                    new TopNReportDescriptor(
                                        (XmlTopNReportDescriptor) desc, jsonReport));
                            } else if ("DetailedReport".equalsIgnoreCase(desc.getReportType())) {
                                descriptorMap.put(jsonReport.getReportName(),
                                    new DetailReportDescriptor(
                                        (XmlDetailedReportDescriptor) desc, jsonReport));
                            } else if ("CompositeReport".equalsIgnoreCase(desc.getReportType())) {
                                descriptorMap.put(jsonReport.getReportName(),
                                    new CompositeReportDescriptor(
                                        (XmlCompositeReportDescriptor) desc, jsonReport));
                            } else if ("CustomReport".equalsIgnoreCase(desc.getReportType())) {
                                descriptorMap.put(jsonReport.getReportName(),
                                    new CustomReportDescriptor(
                                        (XmlCustomReportDescriptor) desc, jsonReport));
                            }
                        }
                        // A file's definitions are removed from the manager once consumed. If a
                        // constructor throws, the catch below runs first and the definitions stay
                        // registered. A template with no definitions produces no descriptor.
                        jsonDataManager.deleteJsonReports(fileName);
                        logger.info(clazz, "Succesfully parsed template: " + resource
                            + "and json defintions of length: " + definitions.size());
                    }
                    logger.debug(clazz, "template loaded" + fileName);
                }
            } catch (Exception e) {
                logger.error(clazz, "unable to construct descriptor from template: "
                    + resource);
                logger.error(e.getMessage());
            }
        }
        logger.debug(clazz, "descriptorMap size: " + descriptorMap.keySet().size());
    }
    
    /**
     * Returns null for an unknown id.
     */
    public ReportDescriptor getReportDescriptor(String reportId) {
        return descriptorMap.get(reportId);
    }
}
