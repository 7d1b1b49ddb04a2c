/*
 * @Valid makes validation descend into links; a null links field is skipped, not rejected.
 */
package com.cisco.ngfw.onbox.models.meta;

import javax.validation.Valid;

/**
 * A reference to related items that are not embedded: only their links are given.
 */
public class LinksReference {

    @Valid
    private Links links;

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }
}
