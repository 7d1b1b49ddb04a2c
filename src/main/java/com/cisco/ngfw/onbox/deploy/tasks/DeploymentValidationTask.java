/*
 * Runs every injected OnDeploymentValidator against the shared deployment context and gathers all
 * their violations into one list. Each validator runs even when an earlier one has already
 * reported problems, so the user sees all violations at once. If any were found, the task fails
 * with a single DeploymentException that carries the whole list.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.validators.OnDeploymentValidator;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeploymentValidationTask extends FTDDeploymentTask {

    private final Collection<OnDeploymentValidator> onDeploymentValidators;

    @Autowired
    public DeploymentValidationTask(final Collection<OnDeploymentValidator> onDeploymentValidators) {
        this.onDeploymentValidators = onDeploymentValidators;
    }

    @Override
    public void execute() throws DeploymentException {
        // Each validator returns a collection of MessageData for this context, and these are
        // flattened in the injection order. With no validators, or none reporting anything, the
        // list is empty and execute returns normally.
        List<MessageData> violations = onDeploymentValidators
                .stream()
                .map(v -> v.validate(context))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        if(CollectionUtils.isNotEmpty(violations)) {
            throw new DeploymentException(violations);
        }
    }
}
