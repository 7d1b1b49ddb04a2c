package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates CDO token.
 *
 */
final class CdoToken {

    /**
     * A valid token is exactly 32 characters long; the length check runs before the character
     * check.
     */
    private static final int VALID_TOKEN_LENGTH = 32;
    /**
     * Matches any character that is not a hex digit, so a single find() is enough to reject the
     * token.
     */
    private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[^A-Fa-f0-9]");

    private CdoToken() {
    }

    /**
     * Validates the given value.
     *
     * @param token the value to validate
     * @return the list of validation messages containing violations of
     * constraints; empty list if not constraint violated.
     */
    static List<MessageData> validateValue(final String token) {
        // A null token throws NullPointerException instead of producing a message, so callers must
        // screen out null or blank tokens first.
        Preconditions.checkNotNull(token);

        final List<MessageData> messages = Lists.newArrayList();

        // Length and character errors never both appear: a wrong-length token reports only its
        // length, even if it also holds non-hex characters.
        if (!hasValidLength(token)) {
            messages.add(new MessageData("VAL.authTokenNotEqual32"));
        }
        else if (hasInvalidCharacters(token)) {
            messages.add(new MessageData("VAL.authTokenContainSpecialChar"));
        }

        return messages;
    }

    private static boolean hasInvalidCharacters(final String token) {
        final Matcher matcher = INVALID_CHARS_PATTERN.matcher(token);
        return matcher.find();
    }

    private static boolean hasValidLength(final String token) {
        return token.length() == VALID_TOKEN_LENGTH;
    }
}
