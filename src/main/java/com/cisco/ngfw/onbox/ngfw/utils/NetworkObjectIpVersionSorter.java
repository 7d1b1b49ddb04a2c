package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * IPV4, IPV6 and FQDN list result and dedup + sort of list for each is here.
 * IPV4: - subtype is Host - subtype is Range, where start range is IPV4 - subtype is Network;
 * Currently, no rules around inclusion in case of overlap is considered. Sort is just ascending
 * order. IPV6: same as IPV4 except ipv6.
 *
 * FQDN - dedup via methods over uuid. The result obj holds lists for each of three entities.
 */
public class NetworkObjectIpVersionSorter {
  /**
   * Each list stays null until dedupAndSortByIpVersion fills it, so a result built any other way
   * returns null from all three getters.
   */
  public static class NetworkObjectIpVersionResult {
    private List<NetworkObject> ipv4Objects = null;
    private List<NetworkObject> ipv6Objects = null;
    private List<NetworkObject> fqdnObjects = null;

    public List<NetworkObject> getIpv4Objects() {
      return ipv4Objects;
    }

    public List<NetworkObject> getIpv6Objects() {
      return ipv6Objects;
    }

    public List<NetworkObject> getFqdnObjects() {
      return fqdnObjects;
    }
  }

  /**
   * Duplicate uuids keep only the first occurrence. Each bucket is a TreeSet, so objects that
   * compare equal are also collapsed, and the output order is the natural ordering of
   * NetworkObject.
   */
  public static NetworkObjectIpVersionResult
  dedupAndSortByIpVersion(Collection<NetworkObject> networkObjects) {
    // A null input is treated as empty and yields three empty lists, not nulls.
    if (networkObjects == null) {
      networkObjects = new ArrayList<>(0);
    }
    // sorted sets
    SortedSet<NetworkObject> ipv4s = new TreeSet<>();
    SortedSet<NetworkObject> ipv6s = new TreeSet<>();
    SortedSet<NetworkObject> fqdns = new TreeSet<>();
    Set<String> uuidsSeen = new HashSet<>(networkObjects.size());

    // bin objs by protocol
    for (NetworkObject nwo : networkObjects) {
      // dedup via uuid
      if (uuidsSeen.contains(nwo.getUuid())) {
        // A later object with an already seen uuid is dropped even if its subtype or value
        // differs.
        continue;
      }
      uuidsSeen.add(nwo.getUuid());

      IPAddress ipAddr = null;
      if (nwo.getSubType() == NetworkObjectType.FQDN) {
        fqdns.add(nwo);
      }
      // Icky!!! building an IP address obj for just type is heavy BUT
      // realistically both IPV4 + IPV6 may be in list; so essentially
      // have to parse everything anyway
      else if (nwo.getSubType() == NetworkObjectType.RANGE) {
        String[] toks = nwo.getValue().split("-");
        ipAddr = new IPAddress(toks[0]);
      } else {
        ipAddr = NetworkObjectUtils.getIPAddress(nwo);
      }

      // bin by ip protocol
      if (ipAddr != null) {
        if (ipAddr.isIPV6()) {
          ipv6s.add(nwo);
        } else {
          ipv4s.add(nwo);
        }
      }
    }

    // convert to lists
    NetworkObjectIpVersionResult result = new NetworkObjectIpVersionResult();
    result.ipv4Objects = new ArrayList<>(ipv4s);
    result.ipv6Objects = new ArrayList<>(ipv6s);
    result.fqdnObjects = new ArrayList<>(fqdns);

    return result;
  }
}
