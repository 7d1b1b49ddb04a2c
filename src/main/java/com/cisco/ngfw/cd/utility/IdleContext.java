/*
 * Context subtype with no fields or methods of its own.
 */
package com.cisco.ngfw.cd.utility;

public class IdleContext  extends Context
{
}
