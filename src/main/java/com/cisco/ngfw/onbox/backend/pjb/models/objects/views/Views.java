package com.cisco.ngfw.onbox.backend.pjb.models.objects.views;

/**
 * This class encapsulate all different views used by the backend package
 *
 */
public class Views {

    /**
     * Empty marker class; being nested and non-static, it can only be instantiated through a Views
     * instance.
     */
    public class DeleteParams {
    }
}
