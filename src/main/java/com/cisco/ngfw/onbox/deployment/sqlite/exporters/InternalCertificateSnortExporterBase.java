/*
 * Base for the internal certificate exporters. It holds the CertEncryptTool that subclasses reach
 * through encryptKey. It also implements OnDeploymentSnortExporter so that data is recalculated on
 * every deployment and nothing is copied from the previous one.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptTool;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalCertificateSnortExporterBase<T extends CertificateBase> extends BasePolicyObjectSnortExporter<T>
        implements OnDeploymentSnortExporter<T> {

    /**
     * Static and named after this base class, so every subclass logs under one logger name.
     */
    protected static Logger LOGGER = LoggerFactory.getLogger(InternalCertificateSnortExporterBase.class);
    private CertEncryptTool certEncryptTool;

    public InternalCertificateSnortExporterBase(CertEncryptTool certEncryptTool) {
        this.certEncryptTool = certEncryptTool;
    }

    /**
     * Returns true whatever the two entities are, so copying from the previous deployment is never
     * needed and that method does nothing.
     */
    @Override
    public boolean shouldDataBeRecalculated(T deployingEntity, T deployedEntity, DeltaGenContext context) {
        return true;
    }

    @Override
    public void copyDataFromPreviousDeployment(T entity, SnortDbOperations dbOperations) {
    }

    /**
     * JsonProcessingException is passed on; each shown subclass catches it and converts it to
     * ApplicationException.
     */
    protected EncryptionData encryptKey(String key) throws JsonProcessingException {
        return certEncryptTool.encryptKey(key);
    }
}
