/*
 * Checks the entries of IPv4 and IPv6 prefix lists and records problems as message keys in a
 * shared violation list instead of throwing. validate picks the IPv4 or IPv6 path from the list's
 * runtime type and checks each entry's "address/mask" text. It then runs the min/max prefix length
 * checks, then sequence uniqueness, then address uniqueness. Several steps read
 * violations.isEmpty() on that same list, so the call order decides which checks run, and a
 * violation already in the caller's list skips every gated check.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.constraintvalidators.IPValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/*
* For validating the entries of IPv4 and IPv6 prefix lists.
* */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("IPPrefixEntryValidator")
public class IPPrefixEntryValidator<T extends IPPrefixListBase> extends NestedEntityValidator<T> {

  private static Logger logger = LoggerFactory.getLogger(IPPrefixEntryValidator.class);

  /**
   * Upper bound for the address mask and for the min/max prefix lengths of IPv4 entries; the IPv6
   * bound below plays the same role.
   */
  private static final Integer IPV4_MAX_PREFIX_LENGTH = 32;
  private static final Integer IPV6_MAX_PREFIX_LENGTH = 128;

  private void validateIpv4(List<MessageData> constraintViolations, Tracer<IPPrefixEntry> entry) {
    StringTracer ipv4Tracer = entry.getString(IPPrefixEntry::getIpAddress);
    String ipv4 = ipv4Tracer.value();
    if (null != ipv4) {
      if(StringUtils.isNotBlank(ipv4)) {
        String[] ipv4Parts = ipv4.split("/");
        if(ipv4Parts.length != 2) {
          logger.error("Invalid IP address. Needs to have 2 parts (IP address and subnet mask)");
          addViolation(constraintViolations, "VAL.anyIPWithoutPrefix",  ipv4Tracer);
        } else{
          final boolean isLegalIPv4Address = IPAddress.isLegalIPv4Address(ipv4Parts[0]);
          if(!isLegalIPv4Address) {
            logger.error("IP address is not legal.");
            addViolation(constraintViolations, "VAL.invalidIpAddress",  ipv4Tracer);
          }
          try {
            // Masks 0 through 32 are accepted; a non-numeric mask such as "x" throws
            // NumberFormatException, which the catch turns into the same invalidSubnetMask key.
            int ipv4Mask = Integer.parseInt(ipv4Parts[1]);
            if (ipv4Mask < 0 || ipv4Mask > IPV4_MAX_PREFIX_LENGTH) {
              addViolation(constraintViolations, "VAL.invalidSubnetMask",  ipv4Tracer);
            }
          } catch (Exception ex) {
            logger.error("IP address subnet mask isn't valid");
            addViolation(constraintViolations, "VAL.invalidSubnetMask", ipv4Tracer);
          }
        }
      } else{
        logger.error("IP Address can't be blank");
        addViolation(constraintViolations, "VAL.invalidIpAddress", ipv4Tracer);
      }
    }
  }

  /**
   * Uses the same two-part split as the IPv4 path, but the checks are chained: IPValidator runs
   * only after IPV6Utils accepts the address, and the mask is parsed only after both accept it.
   */
  private void validateIpv6(List<MessageData> constraintViolations, Tracer<IPPrefixEntry> entry) {
    StringTracer ipv6Tracer = entry.getString(IPPrefixEntry::getIpAddress);
    String ipv6 = ipv6Tracer.value();
    if (null != ipv6) {
      if (StringUtils.isNotBlank(ipv6)) {
        String[] ipv6Parts = ipv6.split("/");
        if (ipv6Parts.length != 2) {
          logger.error("Invalid IP address. Needs to have 2 parts (IP address and subnet mask)");
          addViolation(constraintViolations, "VAL.anyIPWithoutPrefix",ipv6Tracer);
        } else {
          if(!IPV6Utils.isValidIPAddress(ipv6Parts[0])){
            addViolation(constraintViolations,"VAL.invalidIpAddress",ipv6Tracer);
          } else {
            IPValidator ipValidator = new IPValidator();
            // A non-null return is itself used as the violation's message key.
            String ipValidatorMessage = ipValidator.validateIPAddressField(ipv6Parts[0], false, false, false);
            if (null != ipValidatorMessage) {
              addViolation(constraintViolations, ipValidatorMessage, ipv6Tracer);
              constraintViolations.add(new MessageData(ipValidatorMessage, entry));
            } else {
              try {
                // Masks 0 through 128 are accepted; a non-numeric mask is caught below as
                // invalidSubnetMask.
                int ipv6Mask = Integer.parseInt(ipv6Parts[1]);
                if (ipv6Mask < 0 || ipv6Mask > IPV6_MAX_PREFIX_LENGTH) {
                  addViolation(constraintViolations, "VAL.invalidSubnetMask", ipv6Tracer);
                }
              } catch (Exception ex) {
                logger.error("IP address subnet mask isn't valid");
                addViolation(constraintViolations, "VAL.invalidSubnetMask", ipv6Tracer);
              }
            }
          }
        }
      } else {
        logger.error("IP Address can't be blank");
        addViolation(constraintViolations, "VAL.invalidIpAddress", ipv6Tracer);
      }
    }
  }

  private void validatePrefixLengths(List<MessageData> constraintViolations,
                                     Tracer<IPPrefixEntry> entry, Integer maxPrefixLengthConstant) {

    StringTracer ipAddressTracer  = entry.getString(IPPrefixEntry::getIpAddress);
    String ipAddress = ipAddressTracer.value();
    Integer ipvMaskLength = Integer.parseInt(ipAddress.split("/")[1]);

    IntegerTracer minPrefixLengthTracer = entry.getInteger(IPPrefixEntry::getMinPrefixLength);
    Integer minPrefixLength = minPrefixLengthTracer.value();

    IntegerTracer maxPrefixLengthTracer = entry.getInteger(IPPrefixEntry::getMaxPrefixLength);
    Integer maxPrefixLength = maxPrefixLengthTracer.value();
    if (null != minPrefixLength) {
      if(minPrefixLength < 1 || minPrefixLength > maxPrefixLengthConstant){
        addViolation(constraintViolations, "VAL.invalidSubnetMask", minPrefixLengthTracer);
        logger.error("Min Prefix value isn't valid");
      }
      if(minPrefixLength <= ipvMaskLength){
        addViolation(constraintViolations,"VAL.prefixGreaterThanMask",minPrefixLengthTracer,
            "minimum");
        logger.error("Min Prefix value should be greater than IP Address Mask");
      }
    }
    if(null != maxPrefixLength){
      if(maxPrefixLength < 1 || maxPrefixLength > maxPrefixLengthConstant){
        addViolation(constraintViolations, "VAL.invalidSubnetMask", maxPrefixLengthTracer);
        logger.error("Max Prefix value isn't valid");
      }
      if(null != minPrefixLength && minPrefixLength > maxPrefixLength) {
        addViolation(constraintViolations, "VAL.minPrefixLessThanMaxPrefix", maxPrefixLengthTracer);
        logger.error("Max Prefix Value should be greater than Min Prefix length");
      }
      if(maxPrefixLength <= ipvMaskLength) {
        addViolation(constraintViolations,"VAL.prefixGreaterThanMask",maxPrefixLengthTracer, "maximum");
        logger.error("Max Prefix value should be greater than IP address mask");
      }
    }
  }

  /**
   * Finds repeats with a HashSet of sequence values: add returns false for the second and later
   * copies, and only those get sequenceNumberNotUnique. For sequences 10, 20, 10, only the third
   * entry is flagged.
   */
  private void validateEntriesSequenceNumber(List<MessageData> constraintValidations,
      Tracer<? extends IPPrefixListBase> entryTracerList) {
    Set<Long> sequenceNumbers = new HashSet<>();
    TracerList<IPPrefixEntry> prefixEntriesTracer = entryTracerList.getList(IPPrefixListBase::getEntries);
    prefixEntriesTracer.forEach(e -> {
      if (!sequenceNumbers.add(e.getLong(IPPrefixEntry::getSequence).value())) {
        addViolation(constraintValidations,"VAL.sequenceNumberNotUnique", e.get(IPPrefixEntry::getSequence));
      }
    });
  }

  @Override
  public void validate(List<MessageData> violations, Tracer<T> ipPrefixListTracer,
                       ValidationContext context) {
    TracerList<IPPrefixEntry> entryList = ipPrefixListTracer.getList(IPPrefixListBase::getEntries);
    // Prefix lengths are only checked once all addresses are free of violations.
    if (ipPrefixListTracer.filter(t -> t instanceof IPV4PrefixList).isPresent()) {
      entryList.forEach(entryTracer -> this.validateIpv4(violations, entryTracer));
      entryList.forEach(entryTracer -> {
        // The gate rereads the shared list for each entry, so a prefix-length violation on one
        // entry also skips the checks for every later entry.
        if (violations.isEmpty()) {
          this.validatePrefixLengths(violations, entryTracer, IPV4_MAX_PREFIX_LENGTH);
        }
      });
    } else {
      entryList.forEach(entryTracer -> this.validateIpv6(violations, entryTracer));
      entryList.forEach(entryTracer -> {
        if (violations.isEmpty()) {
          this.validatePrefixLengths(violations, entryTracer, IPV6_MAX_PREFIX_LENGTH);
        }
      });
    }
    // Sequence uniqueness always runs, and any violation it adds also suppresses the address
    // uniqueness check that follows.
    validateEntriesSequenceNumber(violations, ipPrefixListTracer);
    validateUniqueAddresses(violations, ipPrefixListTracer);
  }

  /**
   * Returns early when any violation exists, so the split below only sees lists that passed the
   * earlier checks. Addresses are compared as joined text with the mask part kept as written. For
   * IPv6 lists, only the address part is rewritten through IPV6Utils before joining. Each later
   * duplicate gets prefixListIpAddressNotUnique.
   */
  private void validateUniqueAddresses(List<MessageData> violations, Tracer<T> ipPrefixListTracer){

    if(!violations.isEmpty()){
      return;
    }
    Set<String> ipAddressSet = new HashSet<>();
    TracerList<IPPrefixEntry> entries = ipPrefixListTracer.getList(IPPrefixListBase::getEntries);
    for(Tracer<IPPrefixEntry> entry : entries){
      StringTracer ipAddressTracer = entry.getString(IPPrefixEntry::getIpAddress);
      String[] ipAddressParts = ipAddressTracer.value().split("/");
      // Normalize IPv6 text so equivalent notations compare equal.
      ipPrefixListTracer.filter(IPV6PrefixList.class::isInstance)
          .ifPresent(t -> ipAddressParts[0] = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(ipAddressParts[0])));
      String ipAddress = String.join("/", ipAddressParts);
      if(!ipAddressSet.add(ipAddress)){
        logger.error("IP Address values across should be unique across other entries.");
        addViolation(violations, "VAL.prefixListIpAddressNotUnique", ipAddressTracer);
      }
    }
  }
}
