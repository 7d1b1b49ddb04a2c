/*
 * Checks IP address text typed as a range ("start-end") or a pool ("start-end/mask or prefix"),
 * and resolves hostnames. Each check returns a list of message keys, and an empty list means the
 * value is valid. validateIPRange and validateIPPool parse the text with IpAddressRangeData or
 * IpAddressPoolData, rebuild a "start-end" string and pass it to validateIPAddressRange. Only when
 * that finds nothing do they go on to the checks for equal ends, IPv4-compatible or mapped IPv6
 * forms and, for pools, a shared masked prefix. Most violations are logged through addViolation as
 * they are recorded.
 */
package com.cisco.ngfw.onbox.utils.ipaddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation helpers for IP address ranges (start-end) and pools (start-end/mask or prefix length).
 */
public class IPAddressRangeAndPoolUtils {

    /**
     * Shared by every static method here; each rejected value is logged at error level, not only
     * thrown or returned.
     */
    private static Logger logger = LoggerFactory.getLogger(IPAddressRangeAndPoolUtils.class);

    /**
     * Validate a single address or a start-end address range.
     *
     * @param value - Range value to validate.
     * @return List of constraintViolations. If the list is empty, value is valid.
     */
    public static List<String> validateIPAddressRange(String value) {
        // Callers get this list back, and validateIPRange and validateIPPool append their own
        // later checks to it.
        List<String> constraintViolationTemplates = new ArrayList<>();

        // If this is a defined range.
        String[] parts = value.split("-");

        // If this is not a range and just an address, validate the IP address.
        if (parts.length != 2) {
            try {
                IPAddress ipAddress = new IPAddress(value);
                // The legality check takes the address family from the parsed object, so an IPv4
                // and an IPv6 literal are each judged by their own rules.
                if (!IPAddress.isLegalIPAddress(value, ipAddress.isIPV6())) {
                    addViolation("Network range is invalid", constraintViolationTemplates,
                            "VAL.invalidRange");
                }
            } catch (NumberFormatException nfe) {
                // Address is invalid, not parsable by IPAddress.
                logger.error("Network range is invalid");
                // This path logs by itself and adds the key directly, so the message differs from
                // the one addViolation would log.
                constraintViolationTemplates.add("VAL.invalidRange");
            }
            return constraintViolationTemplates;
        }

        // Start and end are validated in order with early returns, so a bad range yields at most
        // one start or end key and skips the type and order checks.
        IPAddress startIP = null;
        IPAddress endIP = null;

        try {
            startIP = new IPAddress(parts[0]);
            if (!IPAddress.isLegalIPAddress(parts[0], true)) {
                addViolation("Network range is invalid", constraintViolationTemplates,
                        "VAL.RangeInvalidStart");
                return constraintViolationTemplates;
            }
        } catch (NumberFormatException nfe) {
            addViolation("Start IP address in the range is invalid.", constraintViolationTemplates,
                    "VAL.RangeInvalidStart");
            return constraintViolationTemplates;
        }

        try {
            endIP = new IPAddress(parts[1]);
            if (!IPAddress.isLegalIPAddress(parts[1], true)) {
                addViolation("Network rage is invalid", constraintViolationTemplates,
                        "VAL.RangeInvalidEnd");
                return constraintViolationTemplates;
            }
        } catch (NumberFormatException nfe) {
            addViolation("End IP address in the range is invalid.", constraintViolationTemplates,
                    "VAL.RangeInvalidEnd");
            return constraintViolationTemplates;
        }

        // The family is compared first, and the else-if means lessThan only runs on addresses of
        // the same family. At most one of these two keys is added.
        if (startIP.isIPV6() != endIP.isIPV6()) {
            addViolation("Range start and end IP addresses are not the same IP type.", constraintViolationTemplates,
                    "VAL.incompatibleStartEndAddress");
        } else if (endIP.lessThan(startIP)) {
            addViolation("Invalid Range. End IP address is less than the start IP address.",
                    constraintViolationTemplates, "VAL.invalidRangeBadOrder");
        }
        return constraintViolationTemplates;
    }
    /**
     * Validate ipv4 and ipv6 ranges.
     * @param value range text.
     * @return violations if any.
     */
    public static List<String> validateIPRange(String value) {
        List<String> constraintViolationTemplates = new ArrayList<>();

        // Range object does not allow mask
        if (value.contains("/")) {
            addViolation("Network range object does not allow subnet mask/prefix", constraintViolationTemplates,
                    "VAL.prefixNotAllowed");
            return constraintViolationTemplates;
        }

        IpAddressRangeData data = new IpAddressRangeData(value);
        if (!data.hasValidFormat()) {
            addViolation("Network range is invalid.", constraintViolationTemplates,
                    "VAL.invalidRange");
            return constraintViolationTemplates;
        }

        String startEndIp = data.getStartIpValue() + "-" + data.getEndIpValue();
        constraintViolationTemplates = validateIPAddressRange(startEndIp);
        if (constraintViolationTemplates.size() > 0) {
            return constraintViolationTemplates;
        }

        // The addresses are parsed again because validateIPAddressRange returns only keys, not the
        // IPAddress objects. Reaching this line means both parsed there without a violation.
        IPAddress startIP = new IPAddress(data.getStartIpValue());
        IPAddress endIP = new IPAddress(data.getEndIpValue());

        // Range object cannot specify a single address as a range
        if (endIP.equals(startIP)) {
            addViolation("Network range object cannot specify a single address as a range.",
                    constraintViolationTemplates, "VAL.useHostForSingleAddress");
        }

        // Appends to the same list, so a range can report a single-address key and IPv6 form keys
        // together.
        isValidIpV4CompatibleMappedV6Address(constraintViolationTemplates, startIP, endIP);

        return constraintViolationTemplates;
    }

    /**
     * Runs the four checks independently with no early return, so one call can add up to four
     * keys. For example, a start that is both IPv4-compatible and IPv4-mapped gets two keys.
     */
    private static void isValidIpV4CompatibleMappedV6Address(
            List<String> constraintViolationTemplates,
            IPAddress startIP, IPAddress endIP) {
        // IPv4 compatible IPv6 addresses are not allowed
        if (startIP.isV4CompatibleV6Address()) {
            addViolation("Incompatible start IPv6 address, the range is invalid.", constraintViolationTemplates,
                    "VAL.invalidV6StartCompatible");
        }

        // IPv4 mapped IPv6 addresses are not allowed
        if (startIP.isV4MappedV6Address()) {
            addViolation("Incompatible start IPv6 address, the range is invalid.", constraintViolationTemplates,
                    "VAL.invalidV6StartMapped");
        }

        if (endIP.isV4CompatibleV6Address()) {
            addViolation("Incompatible end IPv6 address, the range is invalid.", constraintViolationTemplates,
                    "VAL.invalidV6EndCompatible");
        }

        if (endIP.isV4MappedV6Address()) {
            addViolation("Incompatible end IPv6 address, the range is invalid.", constraintViolationTemplates,
                    "VAL.invalidV6EndMapped");
        }
    }

    /**
     * Validate if the supplied value is a valid ipv4 or ipv6 Pool.
     *
     * @param value
     *            ip pool value
     * @return list of constraint violations.
     */
    @SuppressWarnings({ "checkstyle:nestedifdepth" })
    public static List<String> validateIPPool(String value) {
        List<String> constraintViolationTemplates = new ArrayList<>();

        // Parsing splits off the text after "/" first, then splits the rest on "-", so a pool
        // without a mask still parses. Whether the mask is required is decided later, per family.
        IpAddressPoolData data = new IpAddressPoolData(value);
        if (!data.hasValidFormat()) {
            addViolation("Network range is invalid", constraintViolationTemplates,
                    "VAL.invalidRange");
            return constraintViolationTemplates;
        }

        String startEndIp = data.getStartIpValue() + "-" + data.getEndIpValue();
        constraintViolationTemplates = validateIPAddressRange(startEndIp);
        if (constraintViolationTemplates.size() > 0) {
            return constraintViolationTemplates;
        }

        IPAddress startIP = new IPAddress(data.getStartIpValue());
        IPAddress endIP = new IPAddress(data.getEndIpValue());

        isValidIpV4CompatibleMappedV6Address(constraintViolationTemplates, startIP, endIP);

        // Network range object cannot specify a single address as a range (Same for pools).
        if (endIP.equals(startIP)) {
            addViolation("Network range object cannot specify a single address as a range.",
                    constraintViolationTemplates, "VAL.useHostForSingleAddress");
        }

        // Only the start's family is checked, because validateIPAddressRange already rejected
        // ranges whose ends differ in family.
        if (startIP.isIPV6()) {
            checkIpv6Prefix(startIP, endIP, data, constraintViolationTemplates);
        } else {
            checkIpv4Prefix(startIP, endIP, data, constraintViolationTemplates);
        }
        return constraintViolationTemplates;
    }

    /**
     * For IPv6 the prefix length is mandatory. An absent or empty value gives the missing-prefix
     * key, and one that fails to parse gives the invalid-mask key.
     */
    private static void checkIpv6Prefix(IPAddress startIP,
            IPAddress endIP,
            IpAddressPoolData data,
            List<String> constraintViolationTemplates) {
        if (data.netmaskOrPrefixLength != null && !data.netmaskOrPrefixLength.isEmpty()) {
            IPMask ipMask = null;
            // Any exception from the constructor leaves ipMask null, which the check below reports
            // as an invalid subnet mask.
            try {
                // Parse the mask as an IPv6 prefix length.
                ipMask = new IPMask(data.netmaskOrPrefixLength, true);
            } catch (Exception ignored) {
                // intentionally ignored
            }

            if (ipMask == null) {
                addViolation("IPv6 pool is missing subnet mask", constraintViolationTemplates,
                        "VAL.invalidSubnetMask");
                return;
            }

            // Start and end must share the same prefix.
            IPAddress prefixStart = startIP.getBeginningAddress(ipMask);
            // Both ends are reduced by the same mask, and they belong to one pool only if the
            // results are equal.
            IPAddress prefixEnd = endIP.getBeginningAddress(ipMask);
            if (!prefixStart.equals(prefixEnd)) {
                // This key is added without the logging that addViolation would do.
                constraintViolationTemplates.add("VAL.ipPoolStartEndIpNotInSameSubnet");
            }
        } else {
            addViolation("IPv6 Pool missing prefix length", constraintViolationTemplates,
                    "VAL.ipv6PoolMissingPrefixLength");
        }
    }

    /**
     * Unlike the IPv6 check, an absent or empty mask adds nothing here, so an IPv4 pool given as
     * "start-end" alone passes this step.
     */
    private static void checkIpv4Prefix(IPAddress startIP,
            IPAddress endIP,
            IpAddressPoolData data,
            List<String> constraintViolationTemplates) {

        if (data.netmaskOrPrefixLength != null && !data.netmaskOrPrefixLength.isEmpty()) {
            IPMask ipMask = null;
            try {
                // The IPv4 mask text goes through parseSubnetMask, and any failure is turned into
                // a null mask.
                ipMask = IPMask.parseSubnetMask(data.netmaskOrPrefixLength);
            } catch (Exception ignored) {
                // intentionally ignored
            }
            if (ipMask == null) {
                addViolation("IPv4 pool invalid subnet mask", constraintViolationTemplates,
                        "VAL.invalidSubnetMask");

                return;
            }
            // The same prefix comparison as in the IPv6 path, using whatever mask parseSubnetMask
            // returned.
            IPAddress prefixStart = startIP.getBeginningAddress(ipMask);
            IPAddress prefixEnd = endIP.getBeginningAddress(ipMask);

            if (!prefixStart.equals(prefixEnd)) {
                addViolation("IPv4 pool start and end ip not in the same subnet", constraintViolationTemplates,
                        "VAL.ipPoolStartEndIpNotInSameSubnet");
            }
        }
    }

    /**
     * Encapsulates a range of two ip addresses split by a dash (ex. 192.168.0.1-192.168.0.10, ::f1-::ff)
     */
    public static class IpAddressRangeData {
        private String startIpValue = null;
        private String endIpValue = null;

        public IpAddressRangeData() {
        }

        public IpAddressRangeData(String value) {
            // Only text with exactly one inner dash fills the fields; otherwise both stay null and
            // hasValidFormat reports false.
            String[] toks = value.trim().split("-");
            if (toks.length == 2) {
                startIpValue = toks[0].trim();
                endIpValue = toks[1].trim();
            }
        }

        public boolean hasValidFormat() {
            return StringUtils.isNoneBlank(startIpValue, endIpValue);
        }

        public void setStartIpValue(String startIpValue) {
            this.startIpValue = startIpValue;
        }

        public String getStartIpValue() {
            return startIpValue;
        }

        public void setEndIpValue(String endIpValue) {
            this.endIpValue = endIpValue;
        }

        public String getEndIpValue() {
            return endIpValue;
        }

        public String getFormattedValue() {
            // Returns null instead of a partial string when either end is missing.
            return hasValidFormat() ? startIpValue + '-' + endIpValue : null;
        }
    }

    public static class IpAddressPoolData extends IpAddressRangeData {
        private String netmaskOrPrefixLength;

        public IpAddressPoolData(String value) {
            // A value with more than one "/" is not treated as having a mask. For example,
            // "a-b/24/x" leaves the mask null, and the dash split then sees "a" and "b/24/x".
            String[] toks = value.trim().split("/");
            String startEndIp = value.trim();
            if (toks.length == 2) {
                netmaskOrPrefixLength = toks[1].trim();
                startEndIp = toks[0].trim();
            }
            // Split on "-" is done on the part before the mask, so a mask containing dashes cannot
            // disturb the ends.
            toks = startEndIp.split("-");

            if (toks.length == 2) {
                setStartIpValue(toks[0].trim());
                setEndIpValue(toks[1].trim());
            }
        }

        /**
         * Builds pool data from parsed objects; the mask text is whatever IPMask.toString
         * produces.
         */
        public IpAddressPoolData(IPAddress startIp, IPAddress endIp, IPMask mask) {
            setStartIpValue(startIp.getIpString());
            setEndIpValue(endIp.getIpString());
            netmaskOrPrefixLength = mask.toString();
        }

        public String getNetmaskOrPrefixLength() {
            return netmaskOrPrefixLength;
        }

        @Override
        public String getFormattedValue() {
            // The mask suffix is added only when the mask is not blank, so pools without a mask
            // format exactly like ranges.
            if (StringUtils.isNotBlank(netmaskOrPrefixLength)) {
                return super.getFormattedValue() + "/" + netmaskOrPrefixLength;
            }
            return super.getFormattedValue();
        }
    }

    /**
     * Resolves with up to five lookups, pausing one second after each failure, including the last.
     * The method returns the first text address found, or throws once every attempt has failed.
     */
    public static String resolveHostnameToIP(String hostname) throws UnknownHostException, SecurityException {
        String resolvedIP = null;
        final int maxRetries = 5;
        int attempts = 0;
        Exception exToThrow = null;

        // attempts counts only failures, so a lookup that succeeds on the third try returns after
        // two one-second pauses.
        while (attempts < maxRetries) {
            try {
                InetAddress ia = InetAddress.getByName(hostname);

                resolvedIP = ia.getHostAddress();
            } catch (UnknownHostException | SecurityException ex) {
                attempts++;
                logger.error(String.format("Resolution Attempt %d of %d failed", attempts, maxRetries));
                logger.error(String.format("Unable to resolve hostname %s to an IP address. Exception is: ", hostname),
                        ex);

                // Wait 1 second and requery
                logger.error("Waiting for one second, then retrying");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt cuts the pause short, and the loop goes on to the next attempt.
                    e.printStackTrace();
                }

                // Use last exception to rethrow if we get too many
                exToThrow = ex;

                // And try again if allowed
                continue;
            }

            // If the query succeeds, break out of the loop
            break;
        }// end while

        // If we have a resolved IP, return it
        if (resolvedIP != null) {
            // The loop sets resolvedIP only on success, so null here means all five attempts
            // threw.
            return resolvedIP;
        }

        // If we got here, we did too many tries, and we should throw an exception.
        // Prefer to rethrow exToThrow if you can, especially if it was a
        // SecurityException.
        if (UnknownHostException.class.isAssignableFrom(exToThrow.getClass())) {
            // Only UnknownHostException and SecurityException are caught, so the last of them is
            // rethrown with its original type.
            throw (UnknownHostException) exToThrow;
        }
        if (SecurityException.class.isAssignableFrom(exToThrow.getClass())) {
            throw (SecurityException) exToThrow;
        }

        // If there's ever another exception, just throw an UnknownHostException
        throw new UnknownHostException(exToThrow.getMessage());
    }

    private static void addViolation(String loggerErrorMessage, List<String> constraintViolations,
            String violationMessage) {
        // A null or empty log message skips logging, but the key is added in every case.
        if (StringUtils.isNotEmpty(loggerErrorMessage)) {
            logger.error(loggerErrorMessage);
        }
        constraintViolations.add(violationMessage);
    }
}
