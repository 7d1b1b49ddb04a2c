/*
 * Checks that the command validator accepts a supported command and refuses an unsupported one
 * with a single not-supported message. The validator reads the cache that the command repository
 * fills in its setup. The test shares one cache instance between the two objects through their
 * private field named "cache", so repository.setup must run before any validation.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.CommandRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.cache.NGFWCacheImpl;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Command;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CommandValidatorTest {

    /**
     * Looks the field up on owner rather than on target's runtime class, so a "cache" field
     * inherited from a superclass is reached by passing that superclass. An owner that declares no
     * such field throws NoSuchFieldException.
     */
    private static void inject(Object target, Class<?> owner, Object cache) throws Exception {
        Field field = owner.getDeclaredField("cache");
        field.setAccessible(true);
        field.set(target, cache);
    }

    /**
     * Builds a command holding only the input text and an admin-role context, then runs create
     * validation. The result is reduced to message templates so tests compare plain strings; an
     * accepted command gives an empty list.
     */
    private static List<String> violations(CommandValidator validator, String input) {
        Command command = new Command();
        command.setCommandInput(input);
        OperationalEntityValidationContext context = new OperationalEntityValidationContext();
        context.setParam(new RepositoryParam().userRoleId("ROLE_ADMIN"));
        return validator.validateCreate(ActionType.CREATE, command, context).stream()
                .map(MessageData::getMessageTemplate).collect(Collectors.toList());
    }

    /**
     * With the command lists as they ship (the skip list empty), a supported command passes and
     * any other is refused as not supported.
     */
    @Test
    void shippedListsPassSupportedCommandsOnly() throws Exception {
        NGFWCache cache = new NGFWCacheImpl();
        CommandRepository repository = new CommandRepository();
        inject(repository, CommandRepository.class, cache);
        repository.setup();
        CommandValidator validator = new CommandValidator();
        inject(validator, CommandValidator.class, cache);

        assertEquals(Collections.emptyList(), violations(validator, "reboot"));
        assertEquals(Collections.singletonList("VAL.cliCommandNotSupported"), violations(validator, "configure terminal"));
    }
}
