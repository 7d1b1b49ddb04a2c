package com.cisco.ngfw.onbox.backend.services;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class UserSessionsEntityServiceTest {

    /** The session id of user 7 at 10.0.0.1, netmap 0, no VPN session, as the session list gives it. */
    private static final String SESSION = Base64.getEncoder().encodeToString("7-0A000001-0-0".getBytes(StandardCharsets.UTF_8));

    /**
     * post returns the same answer whatever function is called, so one service instance stands for
     * one reply from the library.
     */
    private static UserSessionsEntityService serviceAnswering(String answer) {
        UserSessionsEntityService service = new UserSessionsEntityService();
        service.setCommunicator(new PJBCommunicator() {
            public boolean login() {
                return false;
            }

            public boolean logout() {
                return false;
            }

            public String post(String functionName, String functionParameters) {
                return answer;
            }
        });
        return service;
    }

    @Test
    void nonVpnLogoutFailsOnThePerlLibrarysErrorAnswer() {
        // An answer with status 0 passes. Status 1 with a message must fail with
        // couldNotLogoutUser.
        assertDoesNotThrow(() -> serviceAnswering("{\"data\":0,\"status\":0}").logOutUser(SESSION));
        ApplicationException failed = assertThrows(ApplicationException.class,
                () -> serviceAnswering("{\"data\":{\"message\":\"no session of user 7 at 0A000001|0\"},\"status\":1}").logOutUser(SESSION));
        assertEquals("USERSESSION.couldNotLogoutUser", failed.getAllMessages().get(0).getMessageTemplate());
    }
}
