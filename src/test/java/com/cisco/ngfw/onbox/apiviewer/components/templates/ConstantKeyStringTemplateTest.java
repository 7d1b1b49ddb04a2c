package com.cisco.ngfw.onbox.apiviewer.components.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ConstantKeyStringTemplateTest {

    /**
     * A value holding a dollar sign or a backslash is put in as it stands.
     */
    @Test
    void valueIsRenderedLiterally() {
        ConstantKeyStringTemplate template = new ConstantKeyStringTemplate("Path: {{@path@}}.");

        assertEquals("Path: $HOME\\bin.",
                template.render(Collections.singletonMap("@path@", "$HOME\\bin")));
    }
}
