/*
 * Replaces the production provider under the dev, cloudmgr and test profiles. The inherited
 * getEntityObject still runs both passes, but these overrides fill the object from injected
 * properties and constants and never read files or run commands.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({ "dev", "cloudmgr", "test" })
@CacheableSystemInformation
public class MockedFtdSystemInformationProvider extends FTDSystemInformationProvider {

    // Public and static, so every instance reports the same version and any class can change it.
    public static String softwareVersion = "6.2.0-200";

    // Declared apart from the superclass's private fields of the same names and injected
    // independently of them.
    @Value("${ipCommand}")
    public String ipCommand;

    @Value("${confFile.location}")
    public String imsConfFile;

    @Value("${vdbConfFile.location}")
    public String vdbFile;

    @Value("${sysinfo.platformModel}")
    public String platformModel;

    @Value("${sysinfo.modelNumber}")
    public String modelNumber;

    @Value("${sysinfo.modelId}")
    public String modelId;

    @Value("${cisco.deploy.test.dir:./test_dir}")
    String testDirString;

    @Value("${deviceSettingsBootstrap.ipv4Address}")
    String ipv4;

    @Override
    public FTDSystemInformation buildSystemInformationStaticData() {
        FTDSystemInformation ftdSystemInformation = new FTDSystemInformation();
        ftdSystemInformation.setPlatformModel(platformModel);
        ftdSystemInformation.setSoftwareVersion(softwareVersion);
        ftdSystemInformation.setModelId(modelId);
        ftdSystemInformation.setModelNumber(modelNumber);
        ftdSystemInformation.setApplianceUuid("NGFW Onbox");
        ftdSystemInformation.setManagementInterfaceName("br1");
        return ftdSystemInformation;
    }

    // Sets a fixed uptime constant and an empty IPv6 string. Chassis serial, FXOS version and
    // patch history stay unset.
    @Override
    public FTDSystemInformation buildSystemInfoNonStaticData(FTDSystemInformation ftdSystemInformation) {
        ftdSystemInformation.setIpv4(ipv4);
        ftdSystemInformation.setIpv6("");
        ftdSystemInformation.setSystemUptime(1490650164070L);
        ftdSystemInformation.setCurrentTime(DateTime.now().getMillis());
        return ftdSystemInformation;
    }
}
