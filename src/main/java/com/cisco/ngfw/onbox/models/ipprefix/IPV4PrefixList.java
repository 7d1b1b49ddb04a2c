/*
 * Prefix list registered as the "IPV4 Prefix List" template under Objects.
 */
package com.cisco.ngfw.onbox.models.ipprefix;

import com.cisco.ngfw.onbox.annotations.Template;

@Template(name = "IPV4 Prefix List", category = "Objects")
public class IPV4PrefixList extends IPPrefixListBase {
}
