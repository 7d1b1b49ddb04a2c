/*
 * Deploys the host scan XML content of the same DAPXml entity as data.xml, staged at /tmp/data.xml
 * and placed at /mnt/disk0/sdesktop/data.xml. collect passes DAPXml.class to the inherited
 * collect. getDeployParams supplies fixed name and paths with the decoded content.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.codec.Base64;
import org.springframework.stereotype.Component;

@Component
public class HostScanXmlConfigFileCollector extends SingletonFileCollector<DAPXml> {

    private static final String FILE_NAME = "data.xml";
    private static final String SRC_PATH = "/tmp/data.xml";
    private static final String DEST_PATH = "/mnt/disk0/sdesktop/data.xml";

    public HostScanXmlConfigFileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public LinaFileCollector.FileContainer collect() {
        return collect(DAPXml.class);
    }

    @Override
    VPNFileDeployParams getDeployParams(DAPXml entity) {
        // A null entity keeps the fixed name and paths but has null content.
        String fileContent = entity != null ? getHostScanConfig(entity) : null;
        return new VPNFileDeployParams(FILE_NAME, SRC_PATH, DEST_PATH, fileContent);
    }

    private String getHostScanConfig(DAPXml config) {
        // The host scan config is stored Base64; empty or null gives null content rather than an
        // empty file body.
        return StringUtils.isNotEmpty(config.getHostScanXmlConfig()) ? Base64.decodeToString(config.getHostScanXmlConfig()) : null;
    }
}
