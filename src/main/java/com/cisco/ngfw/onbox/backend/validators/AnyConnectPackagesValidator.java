/*
 * Validates the single AnyConnect packages entity that groups package files. Creation fails if any
 * packages entity already exists in the requesting user's context or if no package files are
 * listed; update checks only for an empty list. When a related package file changes, each listed
 * file is resolved and counted by platform, and any platform with more than one file yields a
 * single violation. Each path returns a list, possibly empty, and never null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile.PackagePlatformType;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 *  AnyConnectPackages Validator.
 *
 */
@Component
public class AnyConnectPackagesValidator extends ConfigEntityValidator<AnyConnectPackages>
{
    @Override
    protected List<MessageData> validateCreate(ActionType action, AnyConnectPackages entity, ValidationContext context)
    {
    	Collection<AnyConnectPackages> packages = 
    			context.getAll(AnyConnectPackages.class, new ContextParam().userName(context.getParam().getUserName()));
		List<MessageData> messages = null;

		// Only one AnyConnectPackages instance may exist
		if (packages != null && packages.size() > 0) {
			messages = new ArrayList<MessageData>(1);
	        MessageData violationData = new MessageData("VAL.AnyConnExcessPackages", "", entity);
			messages.add(violationData);
		}

		if (entity.getPackageFiles() == null || entity.getPackageFiles().isEmpty()) {
	        if (messages == null) {
	        	messages = new ArrayList<MessageData>(1);
	        }
	        MessageData violationData = new MessageData("VAL.AnyConnEmptyPackages", "packageFiles", entity);
			messages.add(violationData);
		}

		// Returns a fresh empty list when neither rule fired, so callers never receive null.
		return ((messages == null)? new ArrayList<MessageData>(): messages);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, AnyConnectPackages entity, ValidationContext context)
    {
 		List<MessageData> messages = new ArrayList<MessageData>(1);

		// Update repeats only the empty-list rule, not the single-instance check.
		if (entity.getPackageFiles() == null || entity.getPackageFiles().isEmpty()) {
	        MessageData violationData = new MessageData("VAL.AnyConnEmptyPackages", "packageFiles", entity);
			messages.add(violationData);
		}

		return messages;
    }
  
    /**
     * Packages refer to AnyConnectPackageFiles; number allowed for one-of-each
     * type/platform is validated 
     */
    @Override
	protected List<MessageData> validateDependentChange(AnyConnectPackages entity, ConfigEntity target,
			String relName, int traversalDepth, ValidationContext context)
	{
		// The target, relation name and depth are ignored; every dependent change reruns the same
		// per-platform count.
		return validateOneOfEachPlatform(entity, context);
	}
	
    // Helper functions
    private List<MessageData> validateOneOfEachPlatform(AnyConnectPackages entity, ValidationContext context)
    {
    	List<MessageData> constraintViolations = new ArrayList<MessageData>();

    	if (entity.getPackageFiles() == null || entity.getPackageFiles().isEmpty()) {
    		// An empty list is reported by create and update, so it is not flagged twice here.
    		return constraintViolations; // others will handle this error
    	}		
    	
		EnumMap<PackagePlatformType, Integer> platformCount = new EnumMap<PackagePlatformType, Integer>(PackagePlatformType.class);
		// Every platform starts at zero, so the increment below always finds a count to add to.
		for (PackagePlatformType platform : PackagePlatformType.values()) {
			platformCount.put(platform, 0); // add to EnumMap to be counted
		}
		
		for (AnyConnectPackageFile packageFile : entity.getPackageFiles()) {
			// The listed reference is resolved to the full entity because its platform type is
			// needed for counting.
			packageFile = resolveReferencedEntity(AnyConnectPackageFile.class, packageFile, context);
			PackagePlatformType platform = packageFile.getPlatformType();
			platformCount.put(platform, platformCount.get(platform) + 1);
		}
		
		for (PackagePlatformType platform : PackagePlatformType.values()) {
			// Example: two WINDOWS files and one LINUX file give counts of 2 and 1, so one
			// VAL.AnyConnExcessFiles message is added and the loop stops.
			if (platformCount.get(platform) > 1) {
				MessageData violationData = new MessageData("VAL.AnyConnExcessFiles", "packages", entity);
				constraintViolations.add(violationData);
				break; // no need to go further
			}
		}
		
		return constraintViolations;
    }
    
}
