/*
 * Builds single lines of device CLI text for service object groups from port object models. It
 * covers group header lines naming the group and its UDP or TCP protocol, port-object lines for
 * one port or a hyphenated range, and ICMPv4 or ICMPv6 service-object lines. Each delete builder
 * returns its create counterpart's text prefixed with "no ", so removal text is generated by the
 * same rules as creation text. isPortFieldEqual compares two port strings so that ranges are
 * matched by their trimmed ends.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.utils;

import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

public class PortObjectDeltaCliUtils {

   private static final String WHITESPACE = " ";

   /**
    * The result is the header line prefixed with "no "; for example, a UDP object named web gives
    * "no object-group service web udp".
    */
   public static String generateDeleteLine(GenericPortObject object) {

      StringBuilder sb = new StringBuilder("no").append(WHITESPACE);
      String headerLine = generateHeaderLine(object);
      sb.append(headerLine);

      return sb.toString();
   }

   public static String generateHeaderLine(GenericPortObject object) {

      StringBuilder sb = new StringBuilder();

      sb.append("object-group service").append(WHITESPACE);
      sb.append(object.getName());

      // Objects that are neither UDP nor TCP get no protocol suffix, which leaves just
      // "object-group service <name>".
      if (object instanceof UDPPortObject) {
         // For port object group, it is either UDP or TCP.
         sb.append(WHITESPACE).append("udp");
      } else if (object instanceof TCPPortObject) {
         sb.append(WHITESPACE).append("tcp");
      }

      return sb.toString();
   }

   public static String generateCliForPortObject(String port) {

      StringBuilder sb = new StringBuilder();
      // The port is split on hyphens. "80" yields one part and gives "port-object eq 80". "1000 -
      // 2000" yields two parts, and after trimming gives "port-object range 1000 2000".
      String[] parts = port.split("\\-");

      if (parts.length == 1) {
         sb.append("port-object eq").append(WHITESPACE);
         sb.append(port.trim());
      } else {
         sb.append("port-object range").append(WHITESPACE);
         sb.append(parts[0].trim()).append(WHITESPACE).append(parts[1].trim());
      }

      return sb.toString();
   }

   /**
    * Builds the create line for the same port string and prefixes it with "no ", so the same
    * single-port or range rules apply.
    */
   public static String generateDeleteLineForPortObject(String port) {

      StringBuilder sb = new StringBuilder();
      sb.append("no").append(WHITESPACE);
      sb.append(generateCliForPortObject(port));

      return sb.toString();
   }

   /**
    * With type ANY only "service-object icmp" is written. A specific type appends its type value,
    * and a code is appended only when it is non-null and not ANY_IPV4, so a code never appears
    * without a type. Objects of other kinds yield an empty string.
    */
   public static String generateIcmpLine(GenericPortObject object) {

      StringBuilder sb = new StringBuilder();

      if (object instanceof ICMPv4PortObject) {

         ICMPv4PortObject icmpv4PortObject = (ICMPv4PortObject) object;

         sb.append("service-object").append(WHITESPACE);
         sb.append("icmp");

         ICMPv4Types icmpv4Type = icmpv4PortObject.getIcmpv4Type();
         ICMPv4Codes icmpv4Code = icmpv4PortObject.getIcmpv4Code();
         if (icmpv4Type != ICMPv4Types.ANY) {
            sb.append(WHITESPACE);
            sb.append(icmpv4Type.getType());
            if (icmpv4Code != null && icmpv4Code != ICMPv4Codes.ANY_IPV4) {
               sb.append(WHITESPACE).append(icmpv4Code.getCode());
            }
         }
      } else if (object instanceof ICMPv6PortObject) {
         sb.append("service-object").append(WHITESPACE);
         sb.append("icmp6");

         ICMPv6PortObject icmpv6PortObject = (ICMPv6PortObject) object;
         ICMPv6Types icmpv6Type = icmpv6PortObject.getIcmpv6Type();
         ICMPv6Codes icmpv6Code = icmpv6PortObject.getIcmpv6Code();

         // Mirrors the ICMPv4 branch with icmp6: the type is skipped for ANY, and the code is
         // skipped when it is null or ANY_IPV6.
         if (icmpv6Type != ICMPv6Types.ANY) {
            sb.append(WHITESPACE);
            sb.append(icmpv6Type.getType());
            if (icmpv6Code != null && icmpv6Code != ICMPv6Codes.ANY_IPV6) {
               sb.append(WHITESPACE).append(icmpv6Code.getCode());
            }
         }
      }

      return sb.toString();
   }

   /**
    * Regenerates the ICMP line from the object and prefixes "no ", so the removed line matches the
    * one the create path would emit.
    */
   public static String generateIcmpDeleteLine(GenericPortObject object) {
      StringBuilder sb = new StringBuilder();
      sb.append("no").append(WHITESPACE);
      String perviousCli = generateIcmpLine(object);
      sb.append(perviousCli);
      return sb.toString();
   }

   /**
    * When both values are ranges, each endpoint is trimmed and compared on its own, so "10-20"
    * equals "10 - 20". In every other case, including a single port against a range, the whole
    * untrimmed strings are compared.
    */
   public static boolean isPortFieldEqual(String deployingObjectPort, String deployedObjectPort) {

      String[] deployingPorts = deployingObjectPort.split("\\-");
      String[] deployedPorts = deployedObjectPort.split("\\-");

      if (deployingPorts.length == 2 && deployedPorts.length == 2) {
         return GenericDeployingObjectCli.equalStrings(deployedPorts[0].trim(),
                                                       deployingPorts[0].trim(),
                                                       false)
                  && GenericDeployingObjectCli.equalStrings(deployedPorts[1].trim(),
                           deployingPorts[1].trim(), false);
      } else {
         return GenericDeployingObjectCli.equalStrings(deployingObjectPort, deployedObjectPort,
                  false);
      }
   }
}
