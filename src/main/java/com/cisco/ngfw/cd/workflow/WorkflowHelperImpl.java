/*
 * Parses the XML once in the constructor into an ordered map from workflow name to phase entries,
 * plus a map from phase class name back to phase id. getPhases turns a workflow's entries into
 * phases, and isStopOnError finds an entry by the phase's class name. Both maps are filled only by
 * the constructor.
 */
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
 * Reads the workflow configuration file: each workflow element lists, in order, the phases (the
 * constants of Phases) that a deployment of that kind runs, and whether a failure of the phase ends
 * the workflow. Every getPhases call makes new phase instances, since a phase keeps the context of
 * the run it belongs to.
 *
 * <pre>
 * &lt;workflows&gt;
 *   &lt;workflow name="STANDALONE_NORMAL"&gt;
 *     &lt;phase id="INIT" stopOnError="true"/&gt;
 *     ...
 *   &lt;/workflow&gt;
 * &lt;/workflows&gt;
 * </pre>
 */
public class WorkflowHelperImpl implements WorkflowHelper {
    private static Logger logger = Logger.getLogger(WorkflowHelperImpl.class);

    /**
     * LinkedHashMap keeps workflows in file order, which the load log shows; a repeated workflow
     * name replaces the earlier list.
     */
    private final Map<String, List<PhaseDetails>> workflowToPhases = new LinkedHashMap<String, List<PhaseDetails>>();
    /**
     * When two ids resolve to the same phase class, the later id wins.
     */
    private final Map<String, String> phaseClassToNameMap = new HashMap<String, String>();

    public WorkflowHelperImpl(String workflowConfigFile) {
        try {
            // A missing or malformed file throws into the catch below and leaves both maps empty,
            // so every getPhases call then returns an empty list.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(workflowConfigFile));
            NodeList workflows = doc.getElementsByTagName("workflow");
            for (int i = 0; i < workflows.getLength(); i++) {
                Element workflow = (Element) workflows.item(i);
                List<PhaseDetails> phases = new ArrayList<PhaseDetails>();
                // getElementsByTagName finds phase elements at any depth under the workflow, in
                // document order.
                NodeList phaseNodes = workflow.getElementsByTagName("phase");
                for (int j = 0; j < phaseNodes.getLength(); j++) {
                    Element phaseNode = (Element) phaseNodes.item(j);
                    PhaseDetails phaseDetails = new PhaseDetails();
                    phaseDetails.setPhaseId(phaseNode.getAttribute("id"));
                    // valueOf throws for an id that is not a Phases constant and the catch stops
                    // loading; since a list is stored only after its loop ends, that workflow and
                    // every later one are missing while earlier ones stay.
                    phaseDetails.setPhaseClassName(Phases.valueOf(phaseDetails.getPhaseId()).getPhase().getClass().getName());
                    // Any value other than "true" in any letter case, or no attribute at all,
                    // gives false.
                    phaseDetails.setStopOnError(Boolean.parseBoolean(phaseNode.getAttribute("stopOnError")));
                    phases.add(phaseDetails);
                    phaseClassToNameMap.put(phaseDetails.getPhaseClassName(), phaseDetails.getPhaseId());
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
        List<PhaseDetails> phases = workflowToPhases.get(workFlow);
        if (phases == null) {
            logger.error("No workflow named " + workFlow + " is configured");
            return phaseList;
        }
        for (PhaseDetails phase : phases) {
            phaseList.add(Phases.valueOf(phase.getPhaseId()).getPhase());
        }
        return phaseList;
    }

    /**
     * False for a phase that the workflow does not list.
     */
    public boolean isStopOnError(String workFlow, String phaseClassName) {
        List<PhaseDetails> phases = workflowToPhases.get(workFlow);
        if (phases != null) {
            for (PhaseDetails phase : phases) {
                // Compares class names, so when a workflow lists the same phase class twice, the
                // first entry decides.
                if (phase.getPhaseClassName().equals(phaseClassName)) {
                    return phase.isStopOnError();
                }
            }
        }
        return false;
    }

    public Map<String, String> getPhaseClassToNameMap() {
        // The live map, not a copy.
        return phaseClassToNameMap;
    }
}
