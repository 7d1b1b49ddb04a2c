package com.cisco.ngfw.onbox.apiviewer.components.jsonschemas;

/**
 * TemplateFragment is a {@link Template} that holds only a portion of a larger template.
 */
public class TemplateFragment extends Template {



}
