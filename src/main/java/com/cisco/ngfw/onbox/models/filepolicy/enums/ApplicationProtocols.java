/*
 * Three mail protocols plus ANY, which FileRule uses as its default.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

/**
 * The application protocol a file rule inspects.
 */
public enum ApplicationProtocols {
    ANY,
    SMTP,
    IMAP,
    POP3
}
