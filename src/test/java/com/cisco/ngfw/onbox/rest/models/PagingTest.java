package com.cisco.ngfw.onbox.rest.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.restlet.data.Reference;

class PagingTest {

    private static final String LIST = "http://127.0.0.1/api/fdm/v6/action/breakhastatus";
    /**
     * The list URL is both the reference and its base.
     */
    private static final Reference REF = new Reference(new Reference(LIST), LIST);

    /**
     * The HA and deployment lists ask for every item with their -1 defaults: one page from 0
     * holding all, without links; a page of a limit links on both sides.
     */
    @Test
    void negativeDefaultsGiveOnePageWithoutLinks() {
        // Limit -1 becomes the total, 3, and offset -1 becomes 0.
        Paging all = new Paging(REF, -1L, -1L, 3L, null, null);
        assertEquals(Arrays.asList(3L, 0L), Arrays.asList(all.getLimit(), all.getOffset()));
        assertEquals(Collections.emptyList(), all.getNext());
        assertEquals(Collections.emptyList(), all.getPrev());

        // Limit 10 at offset 10 of 25 gives a next page starting at 20, which is still below 25,
        // and a previous page at 0.
        Paging middle = new Paging(REF, 10L, 10L, 25L, null, null);
        assertEquals(Collections.singletonList(LIST + "?limit=10&offset=20"), middle.getNext());
        assertEquals(Collections.singletonList(LIST + "?limit=10&offset=0"), middle.getPrev());
    }
}
