/*
 * Seeds the default file-inspection configuration: two system-defined file policies with one
 * malware rule each, a restart counter entity and two global file lists, all under fixed UUIDs.
 * bootstrapEntities runs the policy step and then the list step inside one transaction. The policy
 * step first fills the shared fileCategoriesSet with categories whose ids are 1 to 8, and every
 * rule built afterwards reads that set. On an upgrade (deltaBootstrap true) it also posts a delete
 * request for four canned policy UUIDs through PJBCommunicator, then deletes or keeps two older
 * canned policies depending on whether they are referenced or hold rules.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.FileList;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategory;
import com.cisco.ngfw.onbox.models.filepolicy.enums.ApplicationProtocols;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileDirection;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.javers.common.collections.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Declares a dependency on FileTypeAndCategoryBootstrap, because the rules built here need
 * FileTypeCategory entities to exist; if categories 1 or 5 are missing on the upgrade path, an
 * NGFWApplicationException is thrown.
 */
@BootstrapComponent(name = "FilePolicyBootstrap", timeUnit = 2L, description = "Installing default File policies and File lists", requires = {"FileTypeAndCategoryBootstrap"})
public class FilePolicyBootstrap extends EntityBootstrap {

    // Several messages passed to this logger use SLF4J placeholders, filled in argument order:
    // policy name first, then UUID.
    private static final Logger LOGGER = LoggerFactory.getLogger(FilePolicyBootstrap.class);

    // Name and type strings given to the two global FileList entities; each name is paired with
    // the type constant right below it.
    private static final String CLEAN_LIST_NAME = "Clean-List";

    private static final String CLEAN_LIST_TYPE = "Whitelist";

    private static final String DETECTION_LIST_NAME = "Custom-Detection-List";

    private static final String DETECTION_LIST_TYPE = "Blacklist";

    // Template for policies written with create; it takes two arguments, the policy name and then
    // its UUID.
    private static final String CREATED_LOGGER_MESSAGE = "Bootstrap file policy with name: {} and with UUID: {}  created";

    // Template for policies written with update on the upgrade path, with the same two arguments
    // in the same order.
    private static final String UPADTED_LOGGER_MESSAGE = "Bootstrap file policy with name: {} and with UUID: {} updated after upgrade";

    // Request context for all repository calls made here: an empty user name and an INTERNAL
    // source. Several methods build an identical local copy instead of using this field.
    private final RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    // Categories with ids 1 to 8, filled in createFilePolicies and read by every rule builder. A
    // TreeSet keeps them ordered and drops entries that compare as equal. The set is never
    // cleared, so a second call on the same instance adds to it.
    private SortedSet<FileTypeCategory> fileCategoriesSet = new TreeSet<>();

    // Stores and reads FileRule entities contained in a FilePolicy, keyed by the policy UUID.
    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    // Handles top-level entities here: policies, lists, categories and the restart counter.
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    // Used only to send the canned-policy delete request, as JSON, to a named remote method.
    @Autowired
    private PJBCommunicator pjbCommunicator;

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Policies run first so that categories are loaded and the restart counter exists before
        // the lists are seeded; the two steps share no data, but both run in the same transaction.
        createFilePolicies(deltaBootstrap);

        createFileLists();
    }

    // The check is on the total FileList count: exactly two means the lists are present and
    // nothing is created; any other count, including zero, leads to both lists being created under
    // their fixed UUIDs.
    private void createFileLists() {
        // First check if user has already bootstrapped the global list

        if (configurationEntityRepository.getAll(FileList.class, repositoryParam).getCount() == 2) {
            // Reached only when the count is exactly two.
            LOGGER.info("The global clean list and custom detection list is already bootstrapped ");
            return;
        }

        // Create a clean list
        FileList cleanList = new FileList();
        cleanList.setName(CLEAN_LIST_NAME);
        cleanList.setType(CLEAN_LIST_TYPE);
        // A fixed UUID lets later runs and other code find this list without searching by name.
        cleanList.setUuid("00000008-0000-0000-0000-000000000001");
        configurationEntityRepository.create(FileList.class, cleanList, repositoryParam);

        // Now create a detection list
        FileList customDetectionList = new FileList();
        customDetectionList.setName(DETECTION_LIST_NAME);
        customDetectionList.setType(DETECTION_LIST_TYPE);
        // Differs from the clean list UUID in its first group, so the two lists never share an
        // identifier.
        customDetectionList.setUuid("00000009-0000-0000-0000-000000000001");
        configurationEntityRepository.create(FileList.class, customDetectionList, repositoryParam);

    }

    /***
     *
     * This method is invoked from both Bootstrap action and from Upgrade action
     *
     * Bootstrap action is indicated by deltaBootstrap = false and upgrade by an action deltaBootstrap = true
     *
     * If deltaBootstrap is false, create the default file policies if and only if the database is empty of file policies
     *
     * If deltaBootstrap is true, the bootstrapped file policies must exist Block Malware in All and Malware Cloud Lookup. Create if they dont exist.
     * For Block all Office and other pdf, Converto to normal File Policies if they are referred in Access rules or delete
     *
     * @param deltaBootstrap true if this call is from upgrade
     */

    private void createFilePolicies(boolean deltaBootstrap) throws NGFWApplicationException {

        // Loads all policies with no sort and -1 paging arguments; only the count is used here, to
        // decide whether the seeding step runs.
        EntityList<FilePolicy> entityList = configurationEntityRepository.getAll(FilePolicy.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, repositoryParam);

        // Skips only a fresh bootstrap that finds at least one policy. Example: a first install
        // with 0 policies continues, and an upgrade continues even with 12 policies present.
        if (null != entityList && 0 < entityList.getCount() && !deltaBootstrap) {
            // The count is joined to "file" without a space, so the log reads like "3file
            // policies".
            LOGGER.info("Skipping Bootstrapping the File Policy objects as its already present and its not an upgrade flow. Already there are " + entityList.getCount() + "file policies");
        }
        else {

            LOGGER.info("Starting to create system defined bootstrap File Policies and in case of upgrade flow normal File Policies for other referred canned file policies");

            // Reads every category; the loop below keeps only those inside the id range.
            Collection<FileTypeCategory> fileCategoriesCollection = configurationEntityRepository.getAllObjectsOfType(FileTypeCategory.class, repositoryParam);
            LOGGER.info("File type categories for adding to the file rules have been fetched");

            for (FileTypeCategory fileCategory : fileCategoriesCollection) {
                // Inclusive range check: ids 1 and 8 are kept, while 0 and 9 are dropped.
                if (fileCategory.getFileTypeCategoryId() >= 1 && fileCategory.getFileTypeCategoryId() <= 8)
                    fileCategoriesSet.add(fileCategory);
            }
            // Create the FilePolicySnortRestartCounter entity if it is missing
            createFilePolicySnortRestartEntity();

            //Now create block malware fp and cloud lookup fp if not already created
            createOrUpdateBlockMalwareFilePolicy(deltaBootstrap);
            // The cloud lookup policy is handled after the block policy; both follow the same
            // create-or-update pattern and share the same category set.
            createOrUpdateCloudLookUpFilePolicy(deltaBootstrap);

            // The remote delete and the handling of the two older canned policies run only on
            // upgrade.
            if (deltaBootstrap) {

                // Sent before the older canned policies are deleted or converted locally. A
                // failure here is caught and logged inside the call, so the upgrade still goes on.
                deleteCannedPolicyEOData();
                //Now create other canned file polices if not already created
                createOrUpdateOtherDefaultCannedPolicy(deltaBootstrap);
            }


            LOGGER.info("Bootstrap create/update of file policies are complete");
        }

    }

    /**
     * Deletes the EO data of the canned file policies on the Perl side
     */

    private void deleteCannedPolicyEOData() {

        try {
            // Jackson turns the UUID array into a JSON array string; pretty printing changes only
            // whitespace.
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
            // Lists both system policy UUIDs handled below together with the two older canned
            // UUIDs handled in createOrUpdateOtherDefaultCannedPolicy.
            String[] cannedFilePolicyUuids = new String[]{"bf8b32a2-7f47-11e5-b36f-4ad0763818b0", "83a906d8-ebf2-4594-b34d-4f88516e7650", "f6def727-09f7-45af-a97f-4d1891881341", "82bf1a45-ff53-4560-98ce-efbc24f98cbb"};
            String parameters = ow.writeValueAsString(cannedFilePolicyUuids);
            // Sends the JSON string as the parameters of the named remote method and returns its
            // reply as text.
            String response = pjbCommunicator.post("SF::Files::FilePolicy::deleteCannedFilePolicies", parameters);

            // A null or empty reply is not treated as an error; it only means the success message
            // is not logged.
            if (response != null && response.length() > 0)
                LOGGER.info("Removed the canned file polices EO ");
        } catch (Exception ex) {
            // Every exception is caught here, so a failed remote call never stops the bootstrap.
            LOGGER.error("Exception occurred while deleting file policies on Perl ", ex.getMessage());
        }
    }

    /**
     * Create a block  malware in All type file policy
     */

    private void createOrUpdateBlockMalwareFilePolicy(boolean deltaBootstrap) throws NGFWApplicationException {

        // Local copy with the same settings as the class field of the same name.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Both lookups happen before any write, so the rule list shows what existed before this
        // run.
        FilePolicy blockMalwareFilePolicy = configurationEntityRepository.getObjectByUuid(FilePolicy.class, "bf8b32a2-7f47-11e5-b36f-4ad0763818b0", repositoryParam);
        EntityList<FileRule> fileRulesList = containerEntityRepository.getAll(FilePolicy.class, "bf8b32a2-7f47-11e5-b36f-4ad0763818b0", repositoryParam);

        // A null lookup means the policy is not stored yet; in that case a new object is built and
        // all fields below are set on it.
        boolean isNewPolicy = null == blockMalwareFilePolicy;
        if (isNewPolicy)
            blockMalwareFilePolicy = new FilePolicy();

        // Every field is written on every run, so an upgrade also resets an existing policy's
        // name, description and archive settings to these values.
        blockMalwareFilePolicy.setName("Block Malware All");
        blockMalwareFilePolicy.setDescription("Block Malware in all file categories");
        blockMalwareFilePolicy.setUuid("bf8b32a2-7f47-11e5-b36f-4ad0763818b0");
        blockMalwareFilePolicy.setMaxArchiveDepth(2);
        blockMalwareFilePolicy.setBlockEncryptedArchives(false);
        blockMalwareFilePolicy.setInspectArchives(false);
        blockMalwareFilePolicy.setIsSystemDefined(Boolean.TRUE);
        blockMalwareFilePolicy.setEnableCleanList(Boolean.TRUE);
        // Turns on use of the two global lists created in createFileLists for this policy.
        blockMalwareFilePolicy.setEnableCustomDetectionList(Boolean.TRUE);

        // A fresh bootstrap always creates the policy; an upgrade creates it when the lookup
        // returned null and a new object was built, and updates it otherwise.
        if (!deltaBootstrap || isNewPolicy) {
            configurationEntityRepository.create(FilePolicy.class, blockMalwareFilePolicy, repositoryParam);
            LOGGER.info(CREATED_LOGGER_MESSAGE, blockMalwareFilePolicy.getName(), blockMalwareFilePolicy.getUuid());
        } else {
            configurationEntityRepository.update(FilePolicy.class, blockMalwareFilePolicy, repositoryParam);
            LOGGER.info(UPADTED_LOGGER_MESSAGE, blockMalwareFilePolicy.getName(), blockMalwareFilePolicy.getUuid());
        }

        // Existing rules are kept unchanged, and no extra rule is added. Only an empty or missing
        // rule list leads to the default rule.
        if (null != fileRulesList && fileRulesList.getEntities().size() > 0) {
            LOGGER.info("File rules exist . Hence, not creating them ");
            return;
        }

        // Now creating a rule for file policy just created
        FileRule blockMalware = new FileRule();
        blockMalware.setName("Block Malware All");
        blockMalware.setDescription("Block Malware in all file categories");
        blockMalware.setApplicationProtocols(ApplicationProtocols.ANY);
        blockMalware.setDirectionOfTransfer(FileDirection.ANY);
        blockMalware.setRuleAction(FileRuleActionType.MALWARE_BLOCK);
        // Shares the same set instance with the cloud lookup rule and with the malware rules of
        // the canned policies.
        blockMalware.setFileTypeCategories(fileCategoriesSet);
        blockMalware.setReset(true);
        blockMalware.setIsSystemDefined(true);
        // Adds the rule under the policy UUID; the policy itself was written just above, so the
        // container exists.
        containerEntityRepository.createContained(FileRule.class, blockMalwareFilePolicy.getUuid(), blockMalware, -1, repositoryParam);

        LOGGER.info("File rule: " + blockMalware.getName() + " created for bootstrap file policy : " + blockMalwareFilePolicy.getName());
    }


    /**
     * Create a malware cloud lookup type file policy
     */

    private void createOrUpdateCloudLookUpFilePolicy(boolean deltaBootstrap) throws NGFWApplicationException {

        // Same settings as the class-level RepositoryParam.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // As in the block policy method, the rules are read before the policy might be created.
        FilePolicy cloudLookUpFilePolicy = configurationEntityRepository.getObjectByUuid(FilePolicy.class, "83a906d8-ebf2-4594-b34d-4f88516e7650", repositoryParam);
        EntityList<FileRule> fileRulesList = containerEntityRepository.getAll(FilePolicy.class, "83a906d8-ebf2-4594-b34d-4f88516e7650", repositoryParam);


        boolean isNewPolicy = null == cloudLookUpFilePolicy;
        if (isNewPolicy) {
            cloudLookUpFilePolicy = new FilePolicy();
        }

        cloudLookUpFilePolicy.setName("Malware Cloud Lookup - No Block");
        cloudLookUpFilePolicy.setDescription("Malware Cloud Lookup in all file categories");
        cloudLookUpFilePolicy.setUuid("83a906d8-ebf2-4594-b34d-4f88516e7650");
        cloudLookUpFilePolicy.setMaxArchiveDepth(2);
        cloudLookUpFilePolicy.setBlockEncryptedArchives(false);
        cloudLookUpFilePolicy.setInspectArchives(false);
        // Unlike the block policy, the clean list and custom detection list flags are not set
        // here.
        cloudLookUpFilePolicy.setIsSystemDefined(Boolean.TRUE);

        // As with the block policy, upgrade creates a missing policy and updates an existing one.
        if (!deltaBootstrap || isNewPolicy) {
            configurationEntityRepository.create(FilePolicy.class, cloudLookUpFilePolicy, repositoryParam);
            LOGGER.info(CREATED_LOGGER_MESSAGE, cloudLookUpFilePolicy.getName(), cloudLookUpFilePolicy.getUuid());
        } else {
            configurationEntityRepository.update(FilePolicy.class, cloudLookUpFilePolicy, repositoryParam);
            LOGGER.info(UPADTED_LOGGER_MESSAGE, cloudLookUpFilePolicy.getName(), cloudLookUpFilePolicy.getUuid());
        }


        // Now creating a rule for file policy just created

        if (null != fileRulesList && fileRulesList.getEntities().size() > 0) {
            LOGGER.info("File rules exist . Hence, not creating them .");
            return;
        }

        // Built only when the policy has no rules. Unlike the block rule, reset is not set.
        FileRule cloudLookUp = new FileRule();
        cloudLookUp.setName("Malware Cloud Lookup - No Block");
        cloudLookUp.setDescription("Malware Cloud Lookup in all file categories");
        cloudLookUp.setApplicationProtocols(ApplicationProtocols.ANY);
        cloudLookUp.setDirectionOfTransfer(FileDirection.ANY);
        cloudLookUp.setRuleAction(FileRuleActionType.MALWARE_CLOUD_LOOKUP);
        cloudLookUp.setFileTypeCategories(fileCategoriesSet);
        cloudLookUp.setIsSystemDefined(true);

        containerEntityRepository.createContained(FileRule.class, cloudLookUpFilePolicy.getUuid(), cloudLookUp, -1, repositoryParam);
        // Both placeholders in this message use the rule name.
        LOGGER.info("File rule: " + cloudLookUp.getName() + " created for bootstrap file policy  : " + cloudLookUp.getName());

    }

    /**
     * If the given canned file policy is in use, create block office / office and pdf file rules depending on the id
     * else delete them
     */
    private void createOrUpdateOtherDefaultCannedPolicy(boolean deltaBootstrap) throws NGFWApplicationException {

        LOGGER.info("Verify and create block office documents & block office documents with pdf if referred in Access rule else delete them");

        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Only these two UUIDs are checked; both also appear in the remote delete request.
        List<String> otherCannedFilePoliciesUuids = Arrays.asList("f6def727-09f7-45af-a97f-4d1891881341", "82bf1a45-ff53-4560-98ce-efbc24f98cbb");

        for (String uuid : otherCannedFilePoliciesUuids) {

            FilePolicy otherCannedPolicy = configurationEntityRepository.getObjectByUuid(FilePolicy.class, uuid, repositoryParam);

            // A policy that is not stored is skipped; nothing is created for it.
            if (null == otherCannedPolicy)
                continue;

            EntityList<FileRule> fileRulesList = containerEntityRepository.getAll(FilePolicy.class, uuid, repositoryParam);


            // Deletes only when both are true: nothing refers to the policy and it has no rules.
            // Example: unreferenced with 0 rules is deleted; referenced with 0 rules gets new
            // rules; unreferenced with 3 rules is kept and converted.
            if (!isActiveCannedFilePolicy(otherCannedPolicy.getNodeId()) && (null == fileRulesList || fileRulesList.getEntities().size() == 0)) {
                LOGGER.info("Deleting the Canned File Policy with uuid " + uuid + " and name " + otherCannedPolicy.getName() + " as its not been referred");
                configurationEntityRepository.delete(FilePolicy.class, uuid, repositoryParam);
                continue;
            }

            // convert existing to non system defined
            otherCannedPolicy.setIsSystemDefined(false);
            configurationEntityRepository.update(FilePolicy.class,otherCannedPolicy,repositoryParam);

            // When rules already exist, none are added; only rules still marked as system defined
            // are changed and saved again.
            if (fileRulesList != null && fileRulesList.getEntities().size() > 0) {

                LOGGER.info("There are already " + fileRulesList.getEntities().size() + " file rules for " + otherCannedPolicy.getName() + " filepolicy.Hence , not creating ");

                for (FileRule fileRule : fileRulesList.getEntities()) {
                    // Boolean.TRUE.equals treats a null flag as false, so such rules are left as
                    // they are.
                    if (Boolean.TRUE.equals(fileRule.getIsSystemDefined())) {
                        LOGGER.info("Converting the existing fileRule : " + fileRule.getName() + " to non-system defined object ");
                        fileRule.setIsSystemDefined(false);
                        containerEntityRepository.updateContained(FileRule.class, otherCannedPolicy.getUuid(), fileRule, -1, repositoryParam);
                    }
                }
                continue;
            }


            // Only this UUID gets the extra upload rule for category 5; the other canned policy
            // gets only the two rules created below.
            if("f6def727-09f7-45af-a97f-4d1891881341".equals(uuid)) {
                // Now creating a rule for file policy just created
                FileRule blockPdfRule = new FileRule();
                // Rule names start with the policy name, so rules of the two canned policies do
                // not share a name.
                blockPdfRule.setName(otherCannedPolicy.getName() + "_" + "Block PDF files");
                blockPdfRule.setDescription("Block all PDF files");
                blockPdfRule.setRuleAction(FileRuleActionType.BLOCK_FILES);
                blockPdfRule.setDirectionOfTransfer(FileDirection.UPLOAD);
                blockPdfRule.setApplicationProtocols(ApplicationProtocols.ANY);
                Optional<FileTypeCategory> fileTypes = fileCategoriesSet.stream().filter((fileType) -> fileType.getFileTypeCategoryId() == 5).findFirst();
                // Category 5 must have passed the 1 to 8 filter; if not, the exception is thrown
                // before any rule is written for this policy.
                if (!fileTypes.isPresent()) {
                    throw new NGFWApplicationException(new ApplicationException(new MessageData("GENERAL.fileTypeAndCategoryNotFound", new String[]{"5"})));
                }
                LOGGER.info("File Type Category with id 5 exists");
                Set<FileTypeCategory> fileTypeCategorySet = Sets.asSet(fileTypes.get());
                // A new one-entry TreeSet, so this rule does not share the set that holds all
                // categories.
                blockPdfRule.setFileTypeCategories(new TreeSet<>(fileTypeCategorySet));
                blockPdfRule.setReset(true);
                blockPdfRule.setIsSystemDefined(false);
                containerEntityRepository.createContained(FileRule.class, otherCannedPolicy.getUuid(), blockPdfRule, -1, repositoryParam);
            }

            // Need to create a malware block rule for all categories
            FileRule blockMalware = new FileRule();
            blockMalware.setName(otherCannedPolicy.getName() + "_" + "Block Malware All");
            blockMalware.setDescription("Block Malware in all file categories");
            blockMalware.setApplicationProtocols(ApplicationProtocols.ANY);
            blockMalware.setDirectionOfTransfer(FileDirection.ANY);
            blockMalware.setRuleAction(FileRuleActionType.MALWARE_BLOCK);
            blockMalware.setFileTypeCategories(fileCategoriesSet);
            blockMalware.setReset(true);
            blockMalware.setIsSystemDefined(false);
            containerEntityRepository.createContained(FileRule.class, otherCannedPolicy.getUuid(), blockMalware, -1, repositoryParam);

            FileRule blockOfficeDocumentRule = new FileRule();
            blockOfficeDocumentRule.setName(otherCannedPolicy.getName() + "_" + "BlockOfficeDocumentsUpload_BlockMalwareOthers");
            blockOfficeDocumentRule.setDescription("Block Office Documents");
            blockOfficeDocumentRule.setApplicationProtocols(ApplicationProtocols.ANY);
            blockOfficeDocumentRule.setDirectionOfTransfer(FileDirection.UPLOAD);
            blockOfficeDocumentRule.setRuleAction(FileRuleActionType.BLOCK_FILES);
            // Same lookup as for category 5, here for id 1; if it is missing the exception below
            // is thrown after the malware rule for this policy was already written.
            Optional<FileTypeCategory> fileTypes = fileCategoriesSet.stream().filter((fileType) -> fileType.getFileTypeCategoryId() == 1).findFirst();
            if (fileTypes.isPresent()) {
                LOGGER.info("File Type Category with id 1 exists");
                Set<FileTypeCategory> fileTypeCategorySet = Sets.asSet(fileTypes.get());
                // A separate single-entry set, so this rule's categories are not tied to
                // fileCategoriesSet.
                blockOfficeDocumentRule.setFileTypeCategories(new TreeSet<>(fileTypeCategorySet));
                blockOfficeDocumentRule.setReset(true);
                blockOfficeDocumentRule.setIsSystemDefined(false);
                containerEntityRepository.createContained(FileRule.class, otherCannedPolicy.getUuid(), blockOfficeDocumentRule, -1, repositoryParam);
            } else {
                throw new NGFWApplicationException(new ApplicationException(new MessageData("GENERAL.fileTypeAndCategoryNotFound", new String[]{"1"})));
            }
        }
    }

    /**
     * Returns true if the given canned file policy is in use
     *
     * @param nodeId id of the canned file policy
     */

    private boolean isActiveCannedFilePolicy(long nodeId) {
        // Any incoming relationship to the policy node counts as use, whatever the source type,
        // since ConfigEntity is passed as the class.
        Collection<Map<String, Object>> resultSets = configurationEntityRepository.getIncomingRelationshipsSourcesForTargets(ConfigEntity.class, Sets.asSet(nodeId), repositoryParam);
        // An empty result means no entity refers to the policy.
        return !resultSets.isEmpty();
    }

    // Creates the counter under a fixed UUID only when the lookup finds none, so repeated
    // bootstrap or upgrade runs leave an existing counter unchanged.
    private void createFilePolicySnortRestartEntity(){
        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        FilePolicySnortRestartCounter filePolicySnortRestartCounter = configurationEntityRepository.getObjectByUuid(FilePolicySnortRestartCounter.class, "00000007-0000-0000-0000-000000000001", repositoryParam);
        if (filePolicySnortRestartCounter == null){
            LOGGER.info("Creating new FilePolicySnortRestartCounter Config Entity Object");
            filePolicySnortRestartCounter = new FilePolicySnortRestartCounter();
            filePolicySnortRestartCounter.setUuid("00000007-0000-0000-0000-000000000001");
            configurationEntityRepository.create(FilePolicySnortRestartCounter.class, filePolicySnortRestartCounter, repositoryParam);
            LOGGER.info("SNORT RESTART IS "+ filePolicySnortRestartCounter.toString());
        }
    }
}
