/*
 * Replaces the real build with fixed sample values plus model fields injected from sysinfo
 * properties, so no conf file, external command, repository lookup or uptime file is touched. Each
 * call returns a new object instead of the parent's cached one. Because the parent's private cache
 * is never filled, the inherited three-argument getEntity always sees it as null and falls through
 * to this class's getEntity.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SystemInformationRepositoryMockData extends SystemInformationRepository {

    /**
     * Follows the version-build form that the parent joins from SWVERSION and SWBUILD.
     */
    public static String SW_VERSION = "6.2.0-200";

    @Value("${ipCommand}")
    public String IP_COMMAND;

    @Value("${confFile.location}")
    public String IMS_CONF_FILE;

    @Value("${vdbConfFile.location}")
    public String VDB_FILE;

    @Value("${sysinfo.platformModel}")
    public String platformModel;

    @Value("${sysinfo.modelNumber}")
    public String modelNumber;

    @Value("${sysinfo.modelId}")
    public String modelId;

    /**
     * Defaults to ./test_dir when the property is absent, which makes the package path below
     * ./test_dir/snortPack.
     */
    @Value("${cisco.deploy.test.dir:./test_dir}")
    String testDirString;

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Override
    public SystemInformation getEntity(String uuid, RepositoryParam<?> param) {
        SystemInformation systemInformation = buildSystemInformation();
        return systemInformation;
    }

    @Override
    public SystemInformation buildSystemInformation() {

        SystemInformation systemInformation = new SystemInformation();

        VDBVersion vdbVersion = new VDBVersion();
        vdbVersion.setVdbCurrentVersion("vdbversion");
        vdbVersion.setLastSuccessVDBDate("2017-09-22 14:37:01Z");

        SRUVersion sruVersion = new SRUVersion();
        sruVersion.setSruVersion("sruversion");
        sruVersion.setLastSuccessSRUDate("2017-09-22 14:37:01Z");
        sruVersion.setSoMd5Checksum("sruchecksum");

        GeolocationVersion geolocationVersion = new GeolocationVersion();
        geolocationVersion.setGeolocationDbVersion("geoversion");
        geolocationVersion.setLastSuccessGeolocationDate("2017-09-22 14:37:01Z");

        SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = new SecurityIntelligenceFeedsInfo();
        securityIntelligenceFeedsInfo.setLastFeedsUpdateDate("lastupdate");

        systemInformation.setVdbVersion(vdbVersion);
        systemInformation.setSruVersion(sruVersion);
        systemInformation.setGeolocationVersion(geolocationVersion);
        systemInformation.setSecurityIntelligenceFeedsInfo(securityIntelligenceFeedsInfo);

        systemInformation.setIpv4("192.168.1.1");
        // An empty string, not null, stands for no IPv6 address here.
        systemInformation.setIpv6("");
        systemInformation.setPlatformModel(platformModel);

        systemInformation.setSoftwareVersion(SW_VERSION);
        systemInformation.setModelId(modelId);
        systemInformation.setModelNumber(modelNumber);
        systemInformation.setApplianceUuid("NGFW Onbox");
        systemInformation.setManagementInterfaceName("br1");
        systemInformation.setSerialNumber("JAD1234567");
        // A fixed epoch-millisecond value, matching the parent's use of this field as a restart
        // timestamp rather than a duration.
        systemInformation.setSystemUptime(1490650164070L);

        DatabaseInfo databaseInfo = new DatabaseInfo();
        databaseInfo.setFirewallConfigChecksum("1");
        systemInformation.setDatabaseInfo(databaseInfo);

        SnortVersion snortVersion = new SnortVersion();
        snortVersion.setSnortVersion("1.1-1");
        snortVersion.setSnortPackage(testDirString + "/snortPack");
        // Same uuid the parent uses when it looks up the SnortVersion entity.
        snortVersion.setUuid("00000003-0000-0000-0000-000000000003");
        systemInformation.setSnortVersion(snortVersion);

        return systemInformation;
    }

}
