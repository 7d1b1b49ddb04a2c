/*
 * Builds the default transaction manager as a chain of the injected manager plus one JDBC manager
 * per deployment data source, so one transaction spans them all.
 */
package com.cisco.ngfw.onbox.deployment.configurations;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeploymentDbDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.transaction.ChainedTransactionManager;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class DeploymentConfiguration {
    /**
     * Optional injection: with no DeploymentDbDataSource beans the empty list stays, and the chain
     * holds only firstManager.
     */
    @Autowired(required=false)
    List<DeploymentDbDataSource> dbDataSources = Collections.emptyList();

    @Bean
    @Primary
    PlatformTransactionManager platformTransactionManager(PlatformTransactionManager firstManager) {
        List<PlatformTransactionManager> transactionManagers = new ArrayList<>();
        // ChainedTransactionManager begins transactions in list order and commits in reverse, so
        // firstManager commits last.
        transactionManagers.add(firstManager);
        transactionManagers.addAll((dbDataSources.stream()
            .map(dbDS -> new DataSourceTransactionManager(dbDS.getDataSource()))
            .collect(Collectors.toList())));
        return new ChainedTransactionManager(transactionManagers.toArray(new PlatformTransactionManager[0]));
    }
}
