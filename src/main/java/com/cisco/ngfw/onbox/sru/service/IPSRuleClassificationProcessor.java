package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.sru.parser.PerlHashParser;
import com.cisco.ngfw.onbox.sru.parser.models.RuleClassificationModel;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IPSRuleClassificationProcessor {

    // Lock timeout
    private final long RULE_CLASS_WRITE_TIMEOUT = 3600 * 1000; // 1 hour

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(IPSRuleClassificationProcessor.class);

    /**
     * ordinal starting number.
     */
    @Value("${sruImporter.ruleClassificationOrdinal.start:10}")
    public int ordinalStart;

    /**
     *  service to interact with SystemDefinedConfigurationEntityService.
     */
    @Autowired
    SystemDefinedConfigEntityService sysDefConfigEntityService;

    /**
     *  Perl hash parser object
     */
    @Autowired
    PerlHashParser perlHashParser;

    /**
     * Parse files in the package dir and create rule classification objects.
     * @param policyObjectsDir policy objects dir in the SRU package.
     * @param updateType update type
     * @throws NGFWApplicationException
     * @return ruleClassificationMap of the name and rule classification object
     */
    @Transactional
    @WriteLock(timeout = RULE_CLASS_WRITE_TIMEOUT)
    public Map< String, IPSRuleClassification> processFiles(File policyObjectsDir, SRUUpdateType updateType)
            throws NGFWApplicationException {

        // Server-side request parameters with zero reference levels, so entities are returned
        // without expanded references.
        ServiceParam param = new ServiceParam().fromClientRequest(false).numRefLevels(0);
        Map<String, IPSRuleClassification> ruleClassificationMap = new HashMap<>();

        // On a fresh install every parsed classification is created as-is, keeping the ordinals
        // given by parseFile.
        if (updateType == SRUUpdateType.FRESH_INSTALL)  {
            logger.info("Parsing RuleClassification directory for FRESH_INSTALL");
            List<IPSRuleClassification> ruleClassList = parseFile(policyObjectsDir);
            for(IPSRuleClassification ruleClassification : ruleClassList) {
               ruleClassificationMap.put(ruleClassification.getName(),
                        sysDefConfigEntityService.create(IPSRuleClassification.class, ruleClassification, param));
            }
            return ruleClassificationMap;
        }

        EntityList<IPSRuleClassification> ruleClassificationfromDB = sysDefConfigEntityService
                                                                       .getAll(IPSRuleClassification.class, param);
        logger.info("Parsing RuleClassification directory for Rule Update type: " + updateType);
        List<IPSRuleClassification> ruleClassListfromPackage = parseFile(policyObjectsDir);
        Map<String, IPSRuleClassification> ruleClassMapfromDB = new HashMap<>();
        for(IPSRuleClassification ruleClass : ruleClassificationfromDB.getEntities()) {
            ruleClassMapfromDB.put(ruleClass.getUuid(), ruleClass);
        }
        // When the highest stored ordinal is above ordinalStart, new entries start just after it.
        // When it equals ordinalStart, numbering starts at ordinalStart itself. For example, with
        // a stored maximum of 14 the next new entry gets 15; with only a single entry at 10 the
        // next also gets 10.
        Integer ordinal = getMaxOrdinal(ruleClassMapfromDB);
        // Integer compared with int is unboxed, so this compares values, not references.
        if(ordinal != ordinalStart){
            ordinal = ordinal +1 ;
        }
        for(IPSRuleClassification ruleClassFromPkg : ruleClassListfromPackage) {
            // Matching is by uuid, so a renamed classification updates its existing row instead of
            // being created again.
            IPSRuleClassification ruleClassFromDB = ruleClassMapfromDB.get(ruleClassFromPkg.getUuid());
            // If rule classification from package is not present in db, create a new entry for that
            if(null == ruleClassFromDB) {
                ruleClassFromPkg.setOrdinal(ordinal);
                logger.info("Going to create " + ruleClassFromPkg.getName() + " from latest package");
                ruleClassificationMap.put(ruleClassFromPkg.getName(),
                        sysDefConfigEntityService.create(IPSRuleClassification.class, ruleClassFromPkg, param));
                ordinal ++;
                continue;
            }

            // Unless it is a forced upgrade, skip updating when the names are the same
            if((updateType != SRUUpdateType.FORCED_UPGRADE)
                    && ruleClassFromPkg.getName().equals(ruleClassFromDB.getName())) {
                ruleClassificationMap.put(ruleClassFromDB.getName(), ruleClassFromDB);
                continue;
            }
            logger.info("The Rule Classification " + ruleClassFromPkg.getName() +
                                " is updated with latest Rule Update package");
            // The map is keyed by the package name, which UpdateRuleClassification copies onto the
            // stored object.
            ruleClassificationMap.put(ruleClassFromPkg.getName(), UpdateRuleClassification(ruleClassFromDB,
                    ruleClassFromPkg));
        }
        return ruleClassificationMap;
    }

    /**
     * parse the files and get the rule classifications list.
     * @param policyObjectsDir
     * @throws NGFWApplicationException
     * @return ruleClassList list of parsed rule classifications
     */
    @Transactional
    private List<IPSRuleClassification> parseFile(File policyObjectsDir) throws NGFWApplicationException {
        List <IPSRuleClassification> ruleClassList = new ArrayList<>();
        // Expects a RuleClassification subdirectory; its absence aborts the import.
        File classificationDir = new File(policyObjectsDir.getAbsolutePath() + "/RuleClassification");
        if (!classificationDir.exists()) {
            logger.error("Unable to find intrusion rule classifications in " + classificationDir.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError");
        }
        try {
            // Ordinals are assigned in listFiles order, which is not guaranteed to be sorted, so
            // on a fresh install numbering follows directory order.
            Integer ordinal = ordinalStart ;
            // listFiles returns null if the directory cannot be read, which would fail with an
            // exception here.
            for (File ruleClassificationFile: classificationDir.listFiles()) {
                if (!ruleClassificationFile.isFile()) {
                    logger.error("Found unusable file in RuleClassifications directory, skipping");
                    continue;
                }
                IPSRuleClassification ruleClassification =
                        processFile(ruleClassificationFile.toURI(), ordinal);
                ruleClassList.add(ruleClassification);
                ordinal ++;
            }
        } catch (IOException ioe) {
            logger.error("Error parsing RuleClassifications ", ioe);
            throw new ApplicationException("VAL.sruImportError");
        }
        return ruleClassList;
    }


    /**
     * File processor that parses the rule classification file and return the classification object.
     *
     * @param filePath file to be processed.
     * @throws IOException
     * @throws NGFWApplicationException
     * @return ruleClassification object.
     */
    @Transactional
    public IPSRuleClassification processFile(URI filePath, Integer ordinal)
            throws IOException,  NGFWApplicationException {

        // The parsed model must carry a data section; name, priority and description come from it,
        // while uuid and revision come from the top level.
        RuleClassificationModel packageModel = perlHashParser.parseFile(filePath, RuleClassificationModel.class);
        IPSRuleClassification ruleClassification = new IPSRuleClassification();
        ruleClassification.setOrdinal(ordinal);
        ruleClassification.setPriority(packageModel.getData().getPriority());
        ruleClassification.setDescription(packageModel.getData().getDescription());
        ruleClassification.setName(packageModel.getData().getName());
        ruleClassification.setUuid(packageModel.getUuid());
        ruleClassification.setRevision(packageModel.getRevision());
        return ruleClassification;
    }

    /**
     * Update the rule classification db entry with the values from the package.
     *
     * @param ruleClassFromDB  rule classification from db
     * @param ruleClassFromPkg rule classification from package
     * @throws NGFWApplicationException
     * @return IPSRuleClassification object
     */
    private IPSRuleClassification UpdateRuleClassification(IPSRuleClassification ruleClassFromDB,
                                                    IPSRuleClassification ruleClassFromPkg)
            throws NGFWApplicationException {
        // Uses default reference levels, unlike processFiles.
        ServiceParam param = new ServiceParam().fromClientRequest(false);
        ruleClassFromDB.setName(ruleClassFromPkg.getName());
        ruleClassFromDB.setPriority(ruleClassFromPkg.getPriority());
        ruleClassFromDB.setRevision(ruleClassFromPkg.getRevision());
        ruleClassFromDB.setDescription(ruleClassFromPkg.getDescription());
        return sysDefConfigEntityService.update(IPSRuleClassification.class, ruleClassFromDB,
                param);
    }

    /**
     * Searches through the existing rule classifications and returns the max ordinal.
     *
     * @param ruleClassMap  rule classification from db
     * @return ordinal - max ordinal number
     */
    private Integer getMaxOrdinal( Map<String, IPSRuleClassification> ruleClassMap){
        // Starts from ordinalStart, so an empty database yields ordinalStart.
        Integer ordinal = ordinalStart;
        for(IPSRuleClassification value : ruleClassMap.values()){
            if(ordinal < value.getOrdinal()) {
                ordinal = value.getOrdinal();
            }
        }
        return ordinal;
    }

}
