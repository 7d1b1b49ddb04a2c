/*
 * Generates flex config commands: create renders an object's deploy lines, delete renders its
 * negate lines, and update emits the delete output followed by the create output. Each path
 * reloads the object from the repository by uuid before resolving it, create from committed state
 * and delete from deployed state. Checked resolution errors are logged and rethrown as
 * IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FlexConfigObjectCliGeneratorHelper is a helper class that generates the CliCommand scattered in the flexConfig objects.
 */

public class FlexConfigObjectCliGeneratorHelper implements CliGenerator<FlexConfigObject> {
    private static Logger logger = LoggerFactory.getLogger(FlexConfigObjectCliGeneratorHelper.class);

    private CrudFlexConfigObjectLineResolver flexConfigObjectLineResolver = new CrudFlexConfigObjectLineResolver();

    @Override
    public List<CliCommand> generateCreateCliCommands(
            FlexConfigObject newObject, DeltaGenContext context) {
        try {
            // Reloads the committed object with numRefLevels(-1) and resolves it with
            // needsDeployedEntity false, so entity variables keep their committed values.
            newObject = context.getConfigurationEntityRepository().getObjectByUuid(FlexConfigObject.class, newObject.getUuid(), RepositoryParam.internal().numRefLevels(-1));
            return flexConfigObjectLineResolver.resolveCliLines(newObject, context, false);
        } catch (FlexConfigLineParser.InvalidFlexLineException | CrudFlexConfigObjectLineResolver.FlexConfigVariableExtractionException e) {
            logger.error("Error processing deploying FlexConfigObject " + newObject.getName(), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(
            FlexConfigObject updatingObject, FlexConfigObject deployedObject, DeltaGenContext context) {
        // The deployed object's negate commands are built first and passed ahead of the create
        // commands, so the old lines are undone before the new ones are applied.
        List<CliCommand> negateCommands = generateDeleteCliCommands(deployedObject, context);
        List<CliCommand> createCommands = generateCreateCliCommands(updatingObject, context);
        return concatCommands(negateCommands, createCommands);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(
            FlexConfigObject deployedObject, DeltaGenContext context) {
        // The check reads the negate lines of the object passed in, before any reload; with none,
        // delete yields nothing and an update only re-applies the new lines.
        if (deployedObject.getNegateLines() != null && !deployedObject.getNegateLines().isEmpty()) {
            try {
                deployedObject = context.getConfigurationEntityRepository().getDeployedObjectByUuid(
                        FlexConfigObject.class, deployedObject.getUuid(), RepositoryParam.internal().numRefLevels(-1));
                // needsDeployedEntity true makes entity variables be fetched through the context
                // as deployed originals, so the negation is built from the same entities as the
                // earlier deployment.
                return flexConfigObjectLineResolver.resolveNegateCliLines(deployedObject, context, true);
            } catch (FlexConfigLineParser.InvalidFlexLineException | CrudFlexConfigObjectLineResolver.FlexConfigVariableExtractionException e) {
                logger.error("Error processing deployed FlexConfigObject " + deployedObject.getName(), e);
                throw new IllegalStateException(e);
            }
        } else {
            logger.warn("Here is the case when {} FlexConfigObject that has null or empty negateLines. Hence, " +
                    "FullCliDeploymentInspector should trigger full deployment.", deployedObject.getName());
            return Collections.emptyList();
        }
    }
}
