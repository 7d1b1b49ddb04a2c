/*
 * Adds to DefaultEntry a list of service literals that starts empty.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

public class ServicesEntry extends DefaultEntry
{
    private List<ServiceLiteral> literals;

    {
        // Runs on every construction, so getLiterals stays non-null unless setLiterals passes
        // null.
        literals=new ArrayList<>();
    }

    public List<ServiceLiteral> getLiterals()
    {
        return this.literals;
    }

    public void setLiterals(List<ServiceLiteral> literals)
    {
        this.literals=literals;
    }
}
