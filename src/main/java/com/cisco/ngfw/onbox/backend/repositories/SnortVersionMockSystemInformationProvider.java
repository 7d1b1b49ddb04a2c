/*
 * Replaces the production Snort version provider in the dev, cloudmgr and test profiles. It
 * returns a fixed version and UUID and a package path under the configured test directory.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.SnortVersion;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "cloudmgr", "test"})
public class SnortVersionMockSystemInformationProvider extends SnortVersionSystemInformationProvider {

    // Falls back to ./test_dir when the property is unset, which gives a package path of
    // ./test_dir/snortPack.
    @Value("${cisco.deploy.test.dir:./test_dir}")
    String testDirString;

    @Override
    public SnortVersion getEntityObject() {
        SnortVersion snortVersion = new SnortVersion();
        snortVersion.setSnortVersion("1.1-1");
        snortVersion.setSnortPackage(testDirString + "/snortPack");
        snortVersion.setUuid("00000003-0000-0000-0000-000000000003");
        return snortVersion;
    }
}
