/*
 * Spring-managed, transactional component whose setUp method currently does nothing.
 */
package com.cisco.ngfw.onbox;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class Bootstrap {

    public void setUp() throws Exception {
    }
}
