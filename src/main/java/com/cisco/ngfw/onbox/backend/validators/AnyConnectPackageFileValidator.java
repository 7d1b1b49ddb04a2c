/*
 * Validates uploaded AnyConnect package files by checking that the file exists in the staging
 * directory and is a zip archive whose headinfo.txt entry names the package's platform. The
 * constructor fills a shared map from platform type to the identifier searched for.
 * validatePackage reduces the outcome to a three-state code and emits at most one message. The
 * DiskFileObjectValidator hooks send content checks to validatePackage and require the .pkg
 * extension.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile.PackagePlatformType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AnyConnectPackageFileValidator extends DiskFileObjectValidator<AnyConnectPackageFile>  {
	/**
	 * Staging directory where uploaded package files are looked up by their disk file name.
	 */
	@Value("${DiskFileObject.location}")
	private String stagingPath;
			
    private static final String headInfoFile = "headinfo.txt";
    private static final String fileNameField = "name";

	public AnyConnectPackageFileValidator() {
		super();
		platformMap.put(PackagePlatformType.LINUX, "linux-64");
		platformMap.put(PackagePlatformType.WINDOWS, "win");
		platformMap.put(PackagePlatformType.MACOS, "mac-intel");
	}
	
	/**
	 * Static, so every instance shares it; each construction writes the same three entries again.
	 */
	private static Map<PackagePlatformType, String> platformMap = new EnumMap<PackagePlatformType, String>(PackagePlatformType.class);
		
    private static final Logger logger = LoggerFactory.getLogger(AnyConnectPackageFileValidator.class);

    public void validatePackage(AnyConnectPackageFile entity, List<MessageData> constraintViolations) {
        PackagePlatformType platform = entity.getPlatformType();
        
		File stagingDir = new File(stagingPath);
		File packageFullPath = new File(stagingDir, entity.getDiskFileName());
		
		// Only states 0 and 1 produce a message; reaching 2 requires a matching header entry.
		int validity = 0;  //0 no file, 1 file present, 2 file validated
		
    	logger.debug("checking for this file -- "  + packageFullPath);
		if (packageFullPath.exists()) {
			validity = 1;
			// A platform with no map entry yields null, which makes the contains call below throw;
			// the catch then leaves the state at 1, so the package is reported invalid.
			String deviceId = platformMap.get(platform);
        	logger.debug("checking platform for "  + packageFullPath);
			
			//find header file and validate.  Quit as soon as one good entry found.
			// the platform id is searched for anywhere in the first 1K of the header file
			try {
				FileInputStream fin = new FileInputStream(packageFullPath);
				BufferedInputStream bin = new BufferedInputStream(fin);
				ZipInputStream zin = new ZipInputStream(bin);
				
                ZipEntry ze = null;
				// Entries are scanned in archive order, and only one named exactly headinfo.txt is
				// read.
				while ((ze = zin.getNextEntry()) != null) {
					if (ze.getName().equals(headInfoFile)) {
						byte [] buffer = new byte [1024];
						// A single read call fills at most 1024 bytes, and unfilled slots stay
						// zero; the buffer is decoded as US-ASCII and searched for the platform
						// identifier anywhere in it.
						zin.read(buffer);
						zin.close();
						if (new String(buffer, "US-ASCII").contains(deviceId)) {
				        	logger.debug("file verified good -- "  + packageFullPath);
							validity = 2; // validated
							break;
						}
					}
				}
				
			}
			catch (Exception e) {
	        	// Any failure, such as a file that is not a zip archive, is only logged, so the
	        	// state stays at 1 and the package is reported invalid.
	        	logger.error("error reading pkg file "  + packageFullPath);
			}
		}
		
		//generic error handling
		switch (validity) {
		// Both messages point at the name field and pass the entity name as their argument.
		case 0:
	    	MessageData violationData = new MessageData("VAL.AnyConnACPkgMissing", fileNameField, 
	    			entity, new String [] {entity.getName()});
	    	constraintViolations.add(violationData);
			break;
		case 1:
	    	violationData = new MessageData("VAL.AnyConnACPkgInvalid", fileNameField, 
	    			entity, new String [] {entity.getName()});
	    	constraintViolations.add(violationData);
			break;
		default:
        	logger.debug("file passed validation - "  + entity.getName());
		}

    }
		
	/**
	* Check the file content by calling helper function
	*/
	@Override
	protected void checkDiskFileContent(ActionType action, AnyConnectPackageFile entity, List<MessageData> messages,
			ValidationContext context) {
	
		validatePackage(entity, messages);
		
	}

	
	/**
	* Check the filename has file extension .pkg
	*/
	@Override
	protected String getExpectedFileExtension(AnyConnectPackageFile entity, List<MessageData> messages) {
		// Every package file must carry the same extension, whatever its platform.
		return ".pkg";
	}

}
