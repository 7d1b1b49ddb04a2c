/*
 * Keeps the parent's read path but points it at the resource cliAutoCompleteMock, which has no
 * extension and is looked up in the parent class's package.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import java.net.URL;

public class CommandAutoCompleteRepositoryMockData extends  CommandAutoCompleteRepository {

    private static final String CLIAUTOCOMPLETEMOCKFILE = "cliAutoCompleteMock";

    @Override
    protected URL getCLIAutoCompleteFile() {
        return CommandAutoCompleteRepository.class
                            .getResource(CLIAUTOCOMPLETEMOCKFILE);
    }
}
