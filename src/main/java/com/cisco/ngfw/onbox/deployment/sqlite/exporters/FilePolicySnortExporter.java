/*
 * Serializes a file policy together with its file rules into the JSON exported for Snort, with
 * FileMalwarePolicyEOData as the data class. The rules are read through a ContainedCrudIterable
 * over the injected ContainerEntityRepository with the policy as container, and both are bundled
 * in FileMalwarePolicyWrapper, whose getters give the JSON its filePolicy and fileRules fields.
 * Before serializing, id mixins for file types and categories are registered on the inherited
 * objectMapper.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ContainedCrudIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.FileMalwarePolicyEOData;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.filepolicy.FileType;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategory;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategoryIdMixin;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeIdMixin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilePolicySnortExporter extends BasePolicyObjectSnortExporter<FilePolicy> {

    private final ContainerEntityRepository containerEntityRepository;

    @Autowired
    public FilePolicySnortExporter(ContainerEntityRepository containerEntityRepository) {
        this.containerEntityRepository = containerEntityRepository;
    }

    @Override
    protected String serializeEntityToJson(FilePolicy configEntity, DeltaGenContext context) {
        // Rules are looked up with the policy as their container, so only this policy's rules end
        // up in the output.
        Iterable<FileRule> fileRules = new ContainedCrudIterable(containerEntityRepository, configEntity);
        FileMalwarePolicyWrapper wrapper = new FileMalwarePolicyWrapper(configEntity, fileRules);
        //serialize file types and categories through their id mixins
        objectMapper.addMixIn(FileType.class, FileTypeIdMixin.class);
        objectMapper.addMixIn(FileTypeCategory.class, FileTypeCategoryIdMixin.class);
        return serializeObjectToJson(wrapper);
    }

    protected Class<?> getEODataClass() {
        return FileMalwarePolicyEOData.class;
    }

    //File policy together with its rules
    public static class FileMalwarePolicyWrapper {

        private FilePolicy filePolicy;
        private Iterable<FileRule> fileRules;

        public FileMalwarePolicyWrapper(FilePolicy filePolicy, Iterable<FileRule> fileRules) {
            this.filePolicy = filePolicy;
            this.fileRules = fileRules;
        }

        public FilePolicy getFilePolicy() {
            return filePolicy;
        }

        public void setFilePolicy(FilePolicy fileMalwarePolicy) {
            this.filePolicy = fileMalwarePolicy;
        }

        public Iterable<FileRule> getFileRules() {
            return fileRules;
        }

        public void setFileRules(Iterable<FileRule> fileRules) {
            this.fileRules = fileRules;
        }
    }

}
