/*
 * Keeps one VDBVersion object under a fixed UUID in step with the installed VDB on every
 * bootstrap, creating it when absent and refreshing it otherwise. updateVDBVersionObject fills in
 * the version, build and release date from a PJBCommunicator reply. It takes the AppId and NAVL
 * revisions from the vdb.conf file. It then returns the same object for bootstrapEntities to
 * create or update.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Class VDBVersionBootstrap will read a VDB file and initlaize/update internal VDB information.
 */
@BootstrapComponent(name = "VDBVersionBootstrap", timeUnit = 3, description = "Setting up VDB version")
public class VDBVersionBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(com.cisco.ngfw.onbox.bootstrap.VDBVersionBootstrap.class);

    /**
     * Group 1 captures everything after the equals sign, so the line CURRENT_APPID_VER=12 yields
     * 12.
     */
    private static final Pattern VDB_APP_ID_PATTERN = Pattern.compile("CURRENT_APPID_VER=(.*)");
    private static final Pattern VDB_NAVL_PATTERN = Pattern.compile("CURRENT_NAVL_VER=(.*)");
    /**
     * Fallbacks: a null JSON value becomes ZERO, and a missing or unmatched vdb.conf entry becomes
     * EMPTY.
     */
    private static final String ZERO = "0";
    private static final String EMPTY = "";

    //get current vdb first
    private static final String LOAD_VDB_VERSION = "SF::RNA::Vulnerabilities::GetVDBVersionMap";

    @Autowired
    private PJBCommunicator pjbCommunicator;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    /**
     * Path of the vdb.conf file, injected from the vdbConfFile.location property.
     */
    @Value("${vdbConfFile.location}")
    private String vdbConfFile;

    /**
     * Creates the VDBVersion object if missing, otherwise refreshes it from the installed VDB.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        VDBVersion vdbVersion = configurationEntityService
                .getObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", serviceParam);
        if (null != vdbVersion) {
            LOGGER.info("There is already a VDBVersion.");
            // Unlike a create-only bootstrap, an existing object is refreshed and written back on
            // every run rather than left as found.
            vdbVersion = updateVDBVersionObject(vdbVersion);
            configurationEntityService.update(VDBVersion.class, vdbVersion, serviceParam);
            LOGGER.info("Updated VDBVersion from package: " + vdbVersion.getVdbCurrentVersion()
                    + "-" + vdbVersion.getVdbCurrentBuild() + " Rel Date:" + vdbVersion.getVdbReleaseDate());
        } else {
            vdbVersion = new VDBVersion();
            // Must match the UUID looked up above, or each run would create a new object instead
            // of finding this one.
            vdbVersion.setUuid("00000003-0000-0000-0000-000000000002");
            vdbVersion = updateVDBVersionObject(vdbVersion);
            configurationEntityService.create(VDBVersion.class, vdbVersion, serviceParam);
            LOGGER.info("Initialized VDBVersion from package: " + vdbVersion.getVdbCurrentVersion()
                    + "-" + vdbVersion.getVdbCurrentBuild() + " Rel Date:" + vdbVersion.getVdbReleaseDate());
        }
    }

    /**
     * Update VDBVersion object
     *
     * @param vdbVersion the object to fill in
     * @return the updated object
     */
    public VDBVersion updateVDBVersionObject(VDBVersion vdbVersion) {

        // The reply is read as JSON with the version map under $.data.
        String returncode = pjbCommunicator.post(LOAD_VDB_VERSION, "");
        LOGGER.info(LOAD_VDB_VERSION + " Returned value: " + returncode);

        // On a null or empty reply the three version fields are not set here: an existing object
        // keeps its stored values, and a new one gets none from this method.
        if (returncode != null && returncode.length() > 0) {
            Object obj = JsonPath.parse(returncode).read("$.data.dev_version");
            // A null value becomes "0"; anything else goes through string concatenation, so a
            // number 300 becomes "300".
            String vdbCurrentVersion = (null == obj) ? ZERO : obj + "";

            obj = JsonPath.parse(returncode).read("$.data.dev_build");
            String vdbCurrentBuild = (null == obj) ? ZERO : obj + "";

            obj = JsonPath.parse(returncode).read("$.data.date");
            String vdbReleaseDate = (null == obj) ? ZERO : obj + "";

            vdbVersion.setVdbCurrentVersion(vdbCurrentVersion);
            vdbVersion.setVdbCurrentBuild(vdbCurrentBuild);
            vdbVersion.setVdbReleaseDate(vdbReleaseDate);

        } else {
            LOGGER.error("PJB call to fetch the VDB Version info was not successful.");
        }

        // Get the VDB App id and Navl version from the vdb.conf
        String vdbAppIDRevision = EMPTY;
        String vdbNavlRevision = EMPTY;

        final File file = new File(vdbConfFile);

        if(file.isFile()) {
            LOGGER.info("Updating VDB AppId/NAVL versions from: " + vdbConfFile);
            // The file is opened once per pattern, each search getting a new reader from
            // createFileReader.
            vdbAppIDRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true), VDB_APP_ID_PATTERN, 1);
            vdbNavlRevision = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(vdbConfFile, true), VDB_NAVL_PATTERN, 1);
        } else {
            LOGGER.error("Unable to find the vdb.conf file: " + vdbConfFile);
        }
        // A null from readText is stored as an empty string, the same value used when vdb.conf is
        // missing.
        vdbVersion.setAppIDRevision(vdbAppIDRevision == null ? EMPTY : vdbAppIDRevision);
        vdbVersion.setNavlRevision(vdbNavlRevision == null ? EMPTY : vdbNavlRevision);
        return vdbVersion;
    }
}
