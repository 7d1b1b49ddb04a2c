/*
 * Adds nothing to ObjectData; it only gives certificate data its own type.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

public class WebUICertificateData extends ObjectData {
}
