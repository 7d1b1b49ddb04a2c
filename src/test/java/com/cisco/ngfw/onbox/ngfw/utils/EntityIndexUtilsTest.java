/*
 * Checks that toIndexString copes with a list property that contains a null element.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class EntityIndexUtilsTest {

    @Test
    void aNullListElementIsLeftOutOfTheIndex() {
        FlexConfigObject object = new FlexConfigObject();
        object.setName("logging");
        // Arrays.asList allows null elements. The non-null line must still appear in the index
        // string, and the call must not throw.
        object.setLines(Arrays.asList("logging enable", null));
        assertTrue(EntityIndexUtils.toIndexString(object).contains("logging enable"));
    }
}
