/*
 * Deploys the DAP XML content of the DAPXml entity as dap.xml, staged at /tmp/dap.xml and placed
 * at /mnt/disk0/dap.xml. collect passes DAPXml.class to the inherited collect. getDeployParams
 * fixes the name and paths and supplies the decoded content.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.codec.Base64;
import org.springframework.stereotype.Component;

@Component
public class DAPXmlFileCollector extends SingletonFileCollector<DAPXml> {
    private static final String FILE_NAME = "dap.xml";
    private static final String SRC_PATH = "/tmp/dap.xml";
    private static final String DEST_PATH = "/mnt/disk0/dap.xml";

    public DAPXmlFileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public LinaFileCollector.FileContainer collect() {
        return collect(DAPXml.class);
    }

    @Override
    VPNFileDeployParams getDeployParams(DAPXml entity) {
        // A null entity still yields the same name and paths, only with null content.
        String fileContent = entity != null ? getDapXml(entity) : null;
        return new VPNFileDeployParams(FILE_NAME, SRC_PATH, DEST_PATH, fileContent);
    }

    private String getDapXml(DAPXml dap) {
        // The stored config is Base64; an empty or null value gives null content instead of
        // decoding.
        return StringUtils.isNotEmpty(dap.getDapXmlConfig()) ? Base64.decodeToString(dap.getDapXmlConfig()) : null;
    }
}
