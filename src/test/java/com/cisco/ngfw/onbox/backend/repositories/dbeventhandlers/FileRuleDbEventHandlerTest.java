/*
 * Drives the file rule handler's step that runs before a rule is created inside a file policy. The
 * handler is built in a small Spring context, so its injected repositories are wired the same way
 * the application wires them. The rule uses the malware cloud lookup action, and the check covers
 * both rule sets the policy keeps.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.FilePolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class FileRuleDbEventHandlerTest {

    /** A stored policy saved before the snort-restart set existed reads back with that set null. */
    @Test
    void addingARuleToAPolicyWithoutARestartSetStartsTheSet() {
        FilePolicy policy = new FilePolicy();
        policy.setUuid("file-policy");
        policy.setSnortRestartCapableFileRules(null);
        FileRule rule = new FileRule();
        rule.setUuid("file-rule");
        rule.setRuleAction(FileRuleActionType.MALWARE_CLOUD_LOOKUP);

        // try-with-resources closes the context after the call; the policy object outlives the
        // context and is checked afterwards.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            // No restart counter is stored, so only the policy's own sets are updated.
            ctx.registerBean(ConfigurationEntityRepository.class, () -> (ConfigurationEntityRepository) Proxy.newProxyInstance(
                    ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[]{ConfigurationEntityRepository.class},
                    (p, method, args) -> null));
            // Registered by class, so the context itself constructs the file policy repository,
            // and any configuration repository it depends on is met by the proxy above.
            ctx.registerBean(FilePolicyRepository.class);
            ctx.registerBean(FileRuleDbEventHandler.class);
            // refresh has to come after every registerBean call; beans cannot be fetched from the
            // context before it.
            ctx.refresh();

            ctx.getBean(FileRuleDbEventHandler.class).beforeContainerDbWriteEvent(policy, rule,
                    new DbEventParams(DbEventParams.DbEventType.CREATE_CONTAINED), new RepositoryParam());
        }
        // The restart set starts out empty, since this malware cloud lookup rule is not put in it.
        // The rule's uuid does join the malware-license set.
        assertEquals(Collections.emptySet(), policy.getSnortRestartCapableFileRules());
        assertEquals(Collections.singleton("file-rule"), policy.getMalwareLicenseCapableRules());
    }
}
