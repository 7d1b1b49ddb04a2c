package com.cisco.ngfw.cd.workflow;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.api.WorkflowHelper;
import com.cisco.ngfw.cd.utility.Phases;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the workflow configuration file: each workflow element names, in order, the phases (the
 * constants of Phases) that a deployment of that kind runs. Every getPhases call makes new phase
 * instances, since a phase keeps the context of the run it belongs to.
 *
 * <pre>
 * &lt;workflows&gt;
 *   &lt;workflow name="STANDALONE_NORMAL"&gt;
 *     &lt;phase&gt;INIT&lt;/phase&gt;
 *     ...
 *   &lt;/workflow&gt;
 * &lt;/workflows&gt;
 * </pre>
 */
public class WorkflowHelperImpl implements WorkflowHelper {
    private static Logger logger = Logger.getLogger(WorkflowHelperImpl.class);

    private final Map<String, List<Phases>> workflowToPhases = new LinkedHashMap<String, List<Phases>>();
    private final Map<String, String> phaseClassToNameMap = new HashMap<String, String>();

    public WorkflowHelperImpl(String workflowConfigFile) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(workflowConfigFile));
            NodeList workflows = doc.getElementsByTagName("workflow");
            for (int i = 0; i < workflows.getLength(); i++) {
                Element workflow = (Element) workflows.item(i);
                List<Phases> phases = new ArrayList<Phases>();
                NodeList phaseNodes = workflow.getElementsByTagName("phase");
                for (int j = 0; j < phaseNodes.getLength(); j++) {
                    Phases phase = Phases.valueOf(phaseNodes.item(j).getTextContent().trim());
                    phases.add(phase);
                    phaseClassToNameMap.put(phase.getPhase().getClass().getName(), phase.name());
                }
                workflowToPhases.put(workflow.getAttribute("name"), phases);
            }
            logger.info("Loaded workflows " + workflowToPhases.keySet() + " from " + workflowConfigFile);
        } catch (Exception e) {
            logger.error("Unable to read the workflow configuration " + workflowConfigFile, e);
        }
    }

    /**
     * An unknown workflow has no phases: the caller finds an empty list and runs nothing.
     */
    @Override
    public List<Phase> getPhases(String workFlow) {
        List<Phase> phaseList = new ArrayList<Phase>();
        List<Phases> phases = workflowToPhases.get(workFlow);
        if (phases == null) {
            logger.error("No workflow named " + workFlow + " is configured");
            return phaseList;
        }
        for (Phases phase : phases) {
            phaseList.add(phase.getPhase());
        }
        return phaseList;
    }

    public Map<String, String> getPhaseClassToNameMap() {
        return phaseClassToNameMap;
    }
}
