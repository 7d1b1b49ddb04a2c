/*
 * Imports intrusion rule classifications from a rule-update package directory and reconciles them
 * with the stored classifications. processFiles is the entry point. parseFile reads each file
 * under the package's RuleClassification subdirectory through processFile, which maps a parsed
 * Perl-hash model onto an IPSRuleClassification. On a fresh install every parsed classification is
 * created. Otherwise stored ones are matched by UUID, missing ones are created with ordinals
 * continuing after the highest stored one, and renamed or force-upgraded ones are rewritten
 * through updateRuleClassification, which also pushes the change to the Snort data exporter; the
 * returned map is keyed by classification name.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.deployment.sqlite.SnortDataExporterHandler;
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

    private static final long RULE_CLASS_WRITE_TIMEOUT = 3600000L;

    private static Logger logger = LoggerFactory.getLogger(IPSRuleClassificationProcessor.class);

    /**
     * Lowest ordinal handed out: parseFile numbers files upward from it, and getMaxOrdinal never
     * returns less than it. Defaults to 10 when the property is unset.
     */
    @Value("${sruImporter.ruleClassificationOrdinal.start:10}")
    public int ordinalStart;

    private final SystemDefinedConfigEntityService sysDefConfigEntityService;
    private final PerlHashParser perlHashParser;
    private final SnortDataExporterHandler snortDataExporterHandler;
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public IPSRuleClassificationProcessor(
            SystemDefinedConfigEntityService sysDefConfigEntityService, PerlHashParser perlHashParser,
            SnortDataExporterHandler snortDataExporterHandler,
            ConfigurationEntityRepository configurationEntityRepository) {
        this.sysDefConfigEntityService = sysDefConfigEntityService;
        this.perlHashParser = perlHashParser;
        this.snortDataExporterHandler = snortDataExporterHandler;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Returns each classification from the package, keyed by name, holding the created, updated or
     * unchanged persisted object. Stored classifications whose UUID is absent from the package are
     * neither touched nor put in the map. A missing RuleClassification directory or an unreadable
     * file surfaces as an ApplicationException from parseFile.
     */
    @Transactional
    @WriteLock(timeout = RULE_CLASS_WRITE_TIMEOUT)
    public Map<String, IPSRuleClassification> processFiles(File policyObjectsDir, SRUUpdateType updateType)
            throws NGFWApplicationException {

        final ServiceParam param = (ServiceParam) ((ServiceParam) new ServiceParam()
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL)).numRefLevels(0);
        final Map<String, IPSRuleClassification> ruleClassificationMap = new HashMap<>();

        // On a fresh install the ordinals assigned by parseFile (ordinalStart, ordinalStart+1,
        // ...) are kept as parsed.
        if (updateType == SRUUpdateType.FRESH_INSTALL) {
            logger.info("Parsing RuleClassification directory for FRESH_INSTALL");
            List<IPSRuleClassification> ruleClassList = parseFile(policyObjectsDir);
            for (IPSRuleClassification ruleClassification : ruleClassList) {
                ruleClassificationMap.put(ruleClassification.getName(), sysDefConfigEntityService
                        .create(IPSRuleClassification.class, ruleClassification, param));
            }
        } else {
            final EntityList<IPSRuleClassification> ruleClassificationfromDB =
                    sysDefConfigEntityService.getAll(IPSRuleClassification.class, param);
            logger.info("Parsing RuleClassification directory for Rule Update type: " + updateType);
            final List<IPSRuleClassification> ruleClassListfromPackage = parseFile(policyObjectsDir);
            Map<String, IPSRuleClassification> ruleClassMapfromDB = new HashMap<>();
            for (IPSRuleClassification ruleClass : ruleClassificationfromDB.getEntities()) {
                // Keyed by UUID because the name can differ between package and store (the rename
                // branch below); the UUID is what links a packaged classification to its stored
                // one.
                ruleClassMapfromDB.put(ruleClass.getUuid(), ruleClass);
            }
            // Next ordinal for new classifications: one past the highest stored ordinal, except
            // when that maximum equals ordinalStart, where no increment is made. With ordinalStart
            // 10, stored ordinals 10..14 give 15, while no stored rows (or all at or below 10)
            // give 10.
            Integer ordinal = getMaxOrdinal(ruleClassMapfromDB);
            if (ordinal != ordinalStart) {
                ordinal = ordinal + 1;
            }

            // For every RuleClassification parsed from latest RuleUpdate package
            for (IPSRuleClassification ruleClassFromPkg : ruleClassListfromPackage) {
                IPSRuleClassification ruleClassFromDB = ruleClassMapfromDB.get(ruleClassFromPkg.getUuid());
                // If RuleClassification from latest package is not found in deployment,
                // create a new RuleClassification
                if (null == ruleClassFromDB) {
                    // Replaces the parse-time ordinal, which counted from ordinalStart and does
                    // not follow the stored ordinals.
                    ruleClassFromPkg.setOrdinal(ordinal);
                    logger.info("Going to create " + ruleClassFromPkg.getName() + " from latest package");
                    ruleClassificationMap.put(ruleClassFromPkg.getName(), sysDefConfigEntityService
                            .create(IPSRuleClassification.class, ruleClassFromPkg, param));
                    // Only newly created classifications consume an ordinal; matched ones keep
                    // their stored ordinal.
                    ordinal = ordinal + 1;
                    continue;
                }

                // If forced upgrade or if old RuleClassification is renamed, then update the
                // RuleClassification in deployment with latest one.
                if (updateType == SRUUpdateType.FORCED_UPGRADE ||
                        !ruleClassFromPkg.getName().equals(ruleClassFromDB.getName())) {
                    logger.info("The Rule Classification {} is updated with latest Rule Update package",
                            ruleClassFromPkg.getName());
                    // The result map is keyed by the name from the package, which
                    // updateRuleClassification copies onto the stored object, so the key matches
                    // the new name.
                    ruleClassificationMap.put(ruleClassFromPkg.getName(),
                            updateRuleClassification(ruleClassFromDB, ruleClassFromPkg));
                } else {
                    // Same UUID and same name on a non-forced update: the stored object is
                    // returned as is, with no write.
                    ruleClassificationMap.put(ruleClassFromDB.getName(), ruleClassFromDB);
                }
            }
        }
        return ruleClassificationMap;
    }

    /**
     * Ordinals follow the order File.listFiles returns, which Java does not guarantee. Entries
     * that are not regular files are skipped without using up an ordinal, and an IOException from
     * any file aborts the whole parse.
     */
    @Transactional
    private List<IPSRuleClassification> parseFile(File policyObjectsDir) throws NGFWApplicationException {
        List<IPSRuleClassification> ruleClassList = new ArrayList<>();
        File classificationDir = new File(policyObjectsDir.getAbsolutePath() + "/RuleClassification");
        if (!classificationDir.exists()) {
            logger.error("Unable to find intrusion rule classifications in " + classificationDir.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }

        try {
            Integer ordinal = ordinalStart;
            for (File ruleClassificationFile : classificationDir.listFiles()) {
                if (!ruleClassificationFile.isFile()) {
                    logger.error("Found unusable file in RuleClassifications directory, skipping");
                    continue;
                }
                IPSRuleClassification ruleClassification = processFile(ruleClassificationFile.toURI(), ordinal);
                ruleClassList.add(ruleClassification);
                ordinal = ordinal + 1;
            }
        } catch (IOException ioe) {
            logger.error("Error parsing RuleClassifications ", ioe);
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }
        return ruleClassList;
    }

    /**
     * The UUID and revision come from the top level of the parsed model, and the name, priority
     * and description from its data section. The given ordinal is stored unchanged, and nothing is
     * persisted here.
     */
    @Transactional
    public IPSRuleClassification processFile(URI filePath, Integer ordinal)
            throws IOException, NGFWApplicationException {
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
     * Copies only name, priority, revision and description from the package object, so the stored
     * UUID and ordinal survive. The saved entity is then reported to the Snort exporter so the
     * deployment data reflects the change.
     */
    private IPSRuleClassification updateRuleClassification(IPSRuleClassification ruleClassFromDB,
            IPSRuleClassification ruleClassFromPkg) throws NGFWApplicationException {
        // Unlike the param in processFiles, this one sets no numRefLevels.
        final ServiceParam param =
                (ServiceParam) new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        ruleClassFromDB.setName(ruleClassFromPkg.getName());
        ruleClassFromDB.setPriority(ruleClassFromPkg.getPriority());
        ruleClassFromDB.setRevision(ruleClassFromPkg.getRevision());
        ruleClassFromDB.setDescription(ruleClassFromPkg.getDescription());
        final IPSRuleClassification savedRule =
                sysDefConfigEntityService.update(IPSRuleClassification.class, ruleClassFromDB, param);
        persistDeploymentConfigOnUpdate(savedRule, param);

        return savedRule;
    }

    /**
     * Wraps the saved entity in a delta-generation context and hands it to the exporter's update
     * hook. It is called after update returns, so the exporter sees the object update produced.
     */
    private void persistDeploymentConfigOnUpdate(IPSRuleClassification savedRule, ServiceParam param) {
        final CrudDeltaGenContext crudDeltaGenContext =
                new CrudDeltaGenContext(savedRule, configurationEntityRepository, param);
        snortDataExporterHandler.onUpdate(IPSRuleClassification.class, savedRule, crudDeltaGenContext);
    }

    /**
     * Highest ordinal among the stored classifications, floored at ordinalStart; an empty map
     * yields ordinalStart.
     */
    private Integer getMaxOrdinal(Map<String, IPSRuleClassification> ruleClassMap) {
        Integer ordinal = ordinalStart;
        for (IPSRuleClassification value : ruleClassMap.values()) {
            if (ordinal < value.getOrdinal()) {
                ordinal = value.getOrdinal();
            }
        }
        return ordinal;
    }
}
