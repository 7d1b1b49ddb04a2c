/*
 * Builds placeholder AnyConnect package archives in a staging directory. Each archive is a ZIP
 * named after the requested package, and its only entry, headinfo.txt, holds a device-id line
 * chosen from words in the filename. Spring injects the DiskFileObject.location property through
 * setStagingPath, which writes static fields, so every static helper shares that path. If
 * injection has not run, the helpers fall back to ./diskfiles. createAllPkgs and deleteAllPkgs
 * apply the single-package create and delete steps to each name in a list.
 */
package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AnyConnectDummyPkgUtils {

    /**
     * Maps each platform to the device-id value written into headinfo.txt. The map starts empty
     * and is filled by initPlatformMap on the first createDummyPkg call.
     */
    private static Map<AnyConnectPackageFile.PackagePlatformType, String> platformMap = new EnumMap<>(AnyConnectPackageFile.PackagePlatformType.class);

    private static void initPlatformMap() {
        platformMap.put(AnyConnectPackageFile.PackagePlatformType.LINUX, "linux-64");
        platformMap.put(AnyConnectPackageFile.PackagePlatformType.WINDOWS, "win");
        platformMap.put(AnyConnectPackageFile.PackagePlatformType.MACOS, "mac-intel");
    }

    //
    // Name of the headinfo meta-data file placed inside each dummy package.
    //
    private static String headInfoFilename = "headinfo.txt";

    /**
     * These fields are static so the static helpers can read the value Spring injects into the
     * instance setter.
     */
    public static String stagingPath;
    public static File stagingRootDir = null;

    @Value("${DiskFileObject.location}")
    public void setStagingPath(String location) {
        stagingPath = location;
        stagingRootDir = new File(stagingPath);
    }

    /**
     * Matching ignores case, and "win" is tested first. A name containing both "win" and "linux"
     * maps to WINDOWS, and so does one containing "darwin". A name with neither word, such as
     * "pkg-x.pkg", maps to MACOS.
     */
    private static AnyConnectPackageFile.PackagePlatformType getPlatform(String pkgFilename) {
        AnyConnectPackageFile.PackagePlatformType platform;
        if (pkgFilename.toLowerCase().contains("win")) {
            platform = AnyConnectPackageFile.PackagePlatformType.WINDOWS;
        } else if (pkgFilename.toLowerCase().contains("linux")) {
            platform = AnyConnectPackageFile.PackagePlatformType.LINUX;
        }else{
            platform = AnyConnectPackageFile.PackagePlatformType.MACOS;
        }
        return platform;
    }

    //
    // Create a dummy package (a ZIP) in the staging directory that contains a small headinfo.txt file holding the
    // device-id meta-data. The device-id is Windows or Linux if that platform appears in the package filename,
    // otherwise macOS.
    //
    public static void createDummyPkg(String pkgFilename, AnyConnectPackageFile.PackagePlatformType folderOverride) {

        String deviceId;

        if (platformMap.isEmpty())
            initPlatformMap();

        AnyConnectPackageFile.PackagePlatformType platform = AnyConnectDummyPkgUtils.getPlatform(pkgFilename);

        deviceId = platformMap.get(platform);

        // Without Spring injection stagingPath is null, so a relative ./diskfiles under the
        // working directory is used.
        if (stagingPath == null) {
            stagingPath = "./diskfiles";
            stagingRootDir = new File(stagingPath);
        }
        // deleteOnExit on a directory removes it at JVM exit only if it is empty by then.
        if (!stagingRootDir.exists()) {
            stagingRootDir.mkdirs();
            stagingRootDir.deleteOnExit();
        }

        // This File resolves pkgFilename against the working directory, not stagingRootDir, and
        // deleteOnExit registers that path.
        File file = new File(pkgFilename);
        if (file.exists()) {
            AnyConnectDummyPkgUtils.deleteExistingPkg(pkgFilename);
        }
        file.deleteOnExit();

        // Uses the same precedence as getPlatform, with "win" checked before "linux".
        if (pkgFilename.toLowerCase().contains("win")) {
            deviceId = platformMap.get(AnyConnectPackageFile.PackagePlatformType.WINDOWS);
        } else if (pkgFilename.toLowerCase().contains("linux")) {
            deviceId = platformMap.get(AnyConnectPackageFile.PackagePlatformType.LINUX);
        } else {
            deviceId = platformMap.get(AnyConnectPackageFile.PackagePlatformType.MACOS);
        }

        try {
            // Writes one line, for example "device-id=win" for a Windows filename. A failure here
            // is only printed, and the zip step then fails when it opens the missing file.
            PrintWriter writer = new PrintWriter(new File(stagingRootDir, headInfoFilename), "US-ASCII");
            writer.println("device-id=" + deviceId);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // Create the package archive.
        //
        try {
            byte[] buffer = new byte[1024];

            // The archive is written to stagingRootDir/pkgFilename, replacing any existing file
            // there. Its single entry is headinfo.txt at the archive root.
            FileOutputStream fos = new FileOutputStream(new File(stagingRootDir, pkgFilename));
            ZipOutputStream zos = new ZipOutputStream(fos);
            ZipEntry ze = new ZipEntry(headInfoFilename);
            zos.putNextEntry(ze);
            FileInputStream in = new FileInputStream(new File(stagingRootDir, headInfoFilename));

            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            in.close();
            zos.closeEntry();
            zos.close();
            fos.close();

        } catch (Exception e) {
            // Errors are only printed, so callers get no signal that the package was not created.
            e.printStackTrace();
        } finally {
            //
            // The headinfo file has been copied into the archive, so remove the standalone copy.
            //
            File headInfo = new File(stagingRootDir, headInfoFilename);
            headInfo.delete();
        }


    }

    /**
     * Deletes stagingRootDir/pkgFilename if present, checking the same file on each pass of the
     * platform loop.
     */
    private static void deleteExistingPkg(String pkgFilename) {
        for (AnyConnectPackageFile.PackagePlatformType platform : AnyConnectPackageFile.PackagePlatformType.values()){
            File file = new File(stagingRootDir, pkgFilename);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Creates packages in list order, and each one replaces any earlier package with the same
     * name.
     */
    public static void createAllPkgs(String[] packageList) {
        for (String pkgFilename : packageList)
            createDummyPkg(pkgFilename, null);
    }

    /**
     * Removes each listed package from stagingRootDir and silently skips names that are not
     * present.
     */
    public static void deleteAllPkgs(String[] packageList) {
        for (String pkgFilename : packageList)
            deleteExistingPkg(pkgFilename);
    }

}
