package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * base class for any validator that is derived from DiskFileObject model that is class that maps to the rows in config db
 * related to some content that is stored on a file on the disk. Our convention here is that object model (row in config db)
 * must have 'diskFileName' field that points to the file that should be on disk. The file itself must fulfil
 * to the model semantic (content validation). Thus, this class defines abstract experts/services needed to validate the data
 * for any model object that is going to be derived from disk file object.
 *
 * @param <T> the type of the managed entity for which this validator is designed.
 */
public abstract class DiskFileObjectValidator<T extends DiskFileObject> extends ConfigEntityValidator<T> {

    @Value("${DiskFileObject.location}")
    protected String rootDir;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> messages = new ArrayList<>();
        checkObjectFields(action, entity, context, messages);
        return messages;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> messages = new ArrayList<>();
        checkObjectFields(action, entity, context, messages);
        return messages;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        return null;
    }

    /**
     * Content is checked only after the file is known to exist, so subclasses can assume that a
     * file named by diskFileName is present under rootDir.
     */
    protected void checkObjectFields(ActionType action, T entity, ValidationContext context, List<MessageData> messages) {

        checkNameField(action, entity, messages, context);
        boolean fileExists = checkFileExists(action, entity, messages);
        if (fileExists) {
            checkDiskFileContent(action, entity, messages, context);
        }
    }

    private void checkNameField(ActionType action, T entity, List<MessageData> messages, ValidationContext context) {
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), messages);
        // A duplicate-name lookup runs only while no violations are recorded, so a
        // reserved-keyword error is not followed by a duplicate error. A null uuid becomes "" so
        // that no stored object is excluded from the duplicate check.
        if (messages.isEmpty()) {
            messages.addAll(commonRules.checkForDuplicateName(DiskFileObject.class, entity.getName(),
                    entity.getUuid() == null ? "" : entity.getUuid(), context));
        }

        if (StringUtils.isEmpty(entity.getDiskFileName())) {
            return;
        }

        String expectedExt = getExpectedFileExtension(entity, messages);
        if (expectedExt != null) {
            // The comparison ignores case in the file name, so subclasses must return the expected
            // extension in lower case, for example ".xml".
            if (!entity.getDiskFileName().toLowerCase().endsWith(expectedExt)) {
                MessageData violationData = new MessageData("VAL.diskFileNameIncorrectExt", "diskFileName", entity,
                        new String[] { expectedExt, entity.getDiskFileName() });
                messages.add(violationData);
            }
        }
    }

    protected boolean checkFileExists(ActionType action, T entity, List<MessageData> messages) {

        String fileName = entity.getDiskFileName();
        if (StringUtils.isEmpty(fileName)) {
            MessageData violationData = new MessageData("VAL.diskFileNameIsEmpty", "diskFileName", entity);
            messages.add(violationData);
            return false;
        }

        // The file is looked up only under rootDir. A name that escapes it is reported as not
        // found instead of being resolved elsewhere.
        if (isWithinRootDir(fileName)) {
            File dir = new File(this.rootDir);
            File file = new File(dir, fileName);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        MessageData violationData = new MessageData("VAL.diskFileNotFound", "diskFileName", entity, new String[] { fileName });
        messages.add(violationData);
        return false;
    }

    /**
     * Accepts only relative paths that stay inside the root after normalization. For example
     * "a/../b.txt" becomes "b.txt" and is accepted, while "../x" and "/etc/x" are rejected. A
     * string the platform cannot parse as a path counts as outside.
     */
    private static boolean isWithinRootDir(String fileName) {
        try {
            Path relative = Paths.get(fileName).normalize();
            return relative.getRoot() == null && !relative.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Called only when the file exists; violations go into messages.
     */
    protected abstract void checkDiskFileContent(ActionType action, T entity, List<MessageData> messages, ValidationContext context);

    /**
     * Returning null skips the extension check.
     */
    protected abstract String getExpectedFileExtension(T entity, List<MessageData> messages);
}
