/*
 * Prefix list registered as the "IPV6 Prefix List" template under Objects.
 */
package com.cisco.ngfw.onbox.models.ipprefix;

import com.cisco.ngfw.onbox.annotations.Template;

@Template(name = "IPV6 Prefix List", category = "Objects")
public class IPV6PrefixList extends IPPrefixListBase {
}
