/*
 * Supplies a fixed table that maps alias names to the model classes they stand for. Each entry's
 * values are either Class objects or the names of other aliases, so one alias such as "vpn"
 * reaches its classes through "s2svpn" and "ravpn". The table is built once, when the class loads,
 * in an instance initializer of an anonymous LinkedHashMap subclass. getAliasDefinitions hands out
 * that same map to every caller.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

public class IdEntityModelClassAliasesModelsImpl  implements IdEntityModelClassAliases {
	 // alias name followed by [ model class name[, ...] | other alias names ]
    private static final Map<String, Object[]> MODEL_CLASS_ALIAS_DEF = new LinkedHashMap<String, Object[]>() {
	{
        // The entries from here through "certificate" each map one alias to exactly one model
        // class.
        put("network",   new Object[]{NetworkObjectBase.class});
        put("port",      new Object[]{PortObjectBase.class});
        put("url",       new Object[]{URLObjectBase.class});
        put("ikepolicy", new Object[]{IkePolicyBase.class});
        put("ikeproposal", new Object[]{IkeProposalBase.class});
        put("identitysource", new Object[]{IdentitySourceBase.class});
        put("certificate", new Object[]{CertificateBase.class});
        
        // This array mixes String alias names with Class objects, which is why the map's values
        // are typed Object[]. Anyone reading the table has to test each element's type before
        // using it.
        put("object",    new Object[]{
                             "network", "port", "securityzone", "applicationfilter", 
                             "url", "geolocation", "syslogserver", "ikepolicy", "ikeproposal",
                             "anyconnectclientprofile", "identitysource", User.class, "certificate",
                             Secret.class, DNSServerGroup.class, CustomLoggingList.class, 
                             SLAMonitor.class
                         });

        // Maps the alias to a single class, like the entries at the top of the table.
        put("interface", new Object[]{AddressableNetworkInterface.class});

        // These IKE classes are listed directly rather than through the "ikepolicy" and
        // "ikeproposal" aliases. As a result, this entry does not depend on those two entries.
        put("s2svpn", new Object[]{IkePolicyBase.class, 
        		                  IkeProposalBase.class, SToSConnectionProfile.class});
        put("ravpn", new Object[]{DAPXml.class, HostScanPackageFile.class, LdapAttributeMap.class, RaVpn.class, RaVpnConnectionProfile.class, RaVpnGroupPolicy.class});
        // Holds only alias names; fully expanded, it covers the three s2svpn classes plus the six
        // ravpn classes, nine in all.
        put("vpn", new Object[]{"s2svpn", "ravpn"});       
    }};
    
	@Override
	public Map<String, Object[]> getAliasDefinitions() {
		// Returns the shared static map itself, not a copy, so a change made by one caller is seen
		// by every later caller. Because the map is a LinkedHashMap, iteration follows the
		// insertion order above.
		return MODEL_CLASS_ALIAS_DEF;

	}
}
