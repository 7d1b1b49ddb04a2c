/*
 * Serves the CLI auto-complete data as a read-only operational entity. getEntity reads a bundled
 * resource as one UTF-8 string into a fresh CommandAutoComplete, while createEntity always logs
 * and throws. The resource location comes from the overridable getCLIAutoCompleteFile, so a
 * subclass can swap the source and keep the same read path.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.pjb.models.access.ActionType;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CommandAutoComplete;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandAutoCompleteRepository extends OperationalEntityRepository<CommandAutoComplete> {
    private static Logger logger = LoggerFactory.getLogger(com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository.class);

    private static final String CLIAUTOCOMPLETEFILE = "cliAutoComplete.json";

    @Override
    public CommandAutoComplete getEntity(String uuid, RepositoryParam<?> param) {

        // The uuid and param are ignored, and each call rereads the whole resource, so no content
        // is held between calls.
        URL cliAutoCompleteFile = getCLIAutoCompleteFile();

        CommandAutoComplete commandAutoComplete = new CommandAutoComplete();

        try {
            String autoCompleteTrie =
                    Resources.asCharSource(cliAutoCompleteFile, StandardCharsets.UTF_8).read();
            commandAutoComplete.setAutoCompleteCommands(autoCompleteTrie);
        }  catch (IOException e) {
            logger.error("Unable to read " + CLIAUTOCOMPLETEFILE + " file.");
        }

        return commandAutoComplete;
    }

    /**
     * The name has no leading slash, so Class.getResource resolves it in this class's package.
     */
    protected URL getCLIAutoCompleteFile() {
        return com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository.class
                                 .getResource(CLIAUTOCOMPLETEFILE);
    }
    @Override
    public CommandAutoComplete createEntity(@NotNull Class<CommandAutoComplete> entityClass,
                                            @NotNull CommandAutoComplete newObject, @NotNull RepositoryParam param) {
        logger.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException(new MessageData("VAL.invalidAction", ActionType.CREATE));
    }
}
