package com.cisco.smx.ssl;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.util.IPAddressUtil;

/**
 * 
 * Matches hostnames and IP literals against the names presented by an X.509 certificate.<ol>
 * <li>Names are taken from the first {@code CN} element of the {@code subject} and from the dNSName and
 * iPAddress entries of the {@code subjectAltName} field.</li>
 * <li>Names that are IPv4 or IPv6 literals are compared as IP addresses with a target given as an IP literal.</li>
 * <li>Names starting with {@code *.} are wildcards; the wildcard stands for exactly one leading label of the
 * hostname.</li>
 * <li>All other names must match the hostname exactly, ignoring case.</li>
 * </ol>
 */
public class X509CertificateHostnameMatcher {
    static final String mClazz = X509CertificateHostnameMatcher.class.getName();
    private static Logger logger = LoggerFactory.getLogger(X509CertificateHostnameMatcher.class);
    /**
     * Codes 2 and 7 are the subjectAltName types for dNSName and iPAddress as returned by
     * getSubjectAlternativeNames.
     */
    static final int SUBJECT_ALT_NAME_TYPE_DNS_NAME = 2;
    static final int SUBJECT_ALT_NAME_TYPE_IP_ADDRESS = 7;
    final X509Certificate mCertificate;
    final List<String> mCertificateNames;
    final List<String> mWildcardRegExpressions;
    final List<InetAddress> mInetAddresses;

    /**
     * Creates a {@code X509CertificateHostnameMatcher} to match a provided {@code Certificate}.
     * @param certificate the certificate of interest.
     * @throws CertificateParsingException if the certificate presents any invalid (unparsable) fields.
     */
    public X509CertificateHostnameMatcher(X509Certificate certificate) throws CertificateParsingException {
        mCertificate = certificate;
        if (certificate == null) {
            throw new IllegalArgumentException();
        }
        mCertificateNames = new LinkedList<String>();
        mWildcardRegExpressions = new LinkedList<String>();
        mInetAddresses = new LinkedList<InetAddress>();
        try {
            // Process the DirName CNs first.
            X500Principal subject = certificate.getSubjectX500Principal();
            if (subject != null) {
                LdapName ldapDN = new LdapName(subject.getName());
                // Only the first CN found in the parsed RDN list is used; the break stops the scan
                // even when its value is not a String.
                for (Rdn rdn : ldapDN.getRdns()) {
                    if ("CN".equalsIgnoreCase(rdn.getType())) {
                        if (rdn.getValue() instanceof String)  // Only accept a String directory value.
                            addNameFromCertificate((String) rdn.getValue());
                        break;
                    }
                }
            }
        } catch (InvalidNameException e) {
            throw new CertificateParsingException("Certificate subject is not a valid (RFC 2253) name string");
        }
        // Only dNSName and iPAddress entries are used; skip the rest.
        Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
        if (subjectAlternativeNames != null) {
            // Non-String values, such as byte-encoded names, are skipped and not rejected.
            for (List<?> altName : certificate.getSubjectAlternativeNames()) {
                if (altName.size() > 1) {
                    Object nameType = altName.get(0);
                    if (nameType instanceof Integer) {
                        int nameTypeCode = ((Integer) nameType).intValue();
                        if (nameTypeCode == SUBJECT_ALT_NAME_TYPE_DNS_NAME || nameTypeCode == SUBJECT_ALT_NAME_TYPE_IP_ADDRESS) {
                            Object name = altName.get(1);
                            if (name instanceof String) {
                                addNameFromCertificate((String) name);
                            }
                        }
                    }
                }
            }
        }
    }

    private void addNameFromCertificate(String name) throws CertificateParsingException {
        try {
            // IP literals are stored as addresses so differently written forms of the same IPv6
            // address still compare equal.
            if (IPAddressUtil.isIPv4LiteralAddress(name)) {
                mInetAddresses.add(InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV4(name)));
            } else if (IPAddressUtil.isIPv6LiteralAddress(name)) {
                mInetAddresses.add(InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV6(name)));
            } else if (name.startsWith("*.")) {
                // "*.example.com" becomes a regex needing one label of letters, digits or hyphens,
                // starting with a letter or digit, before ".example.com"; the rest is quoted
                // literally.
                mWildcardRegExpressions.add("\\p{Alnum}(\\p{Alnum}|-)*\\." + Pattern.quote(name.substring(2)));
            } else {
                mCertificateNames.add(name);
            }
        } catch (UnknownHostException ex) {
            throw new CertificateParsingException("Invalid IP address value in certificate");
        }

    }

    /**
     * Determines if at least one of a certificate's names or inet addresses provides an exact or wildcard match
     * to a specified target hostname.
     * @param nameOrIPAddress either the hostname of interest, or IP literal in dotted quad or IPv6 hex format
     * @return true if a match is found; otherwise false.
     */
    public boolean matches(String nameOrIPAddress) {

        InetAddress addr = null;
        if (IPAddressUtil.isIPv4LiteralAddress(nameOrIPAddress)) {
            try {
                addr = InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV4(nameOrIPAddress));
            } catch (UnknownHostException ex) {
                addr = null;
            }
        } else if (IPAddressUtil.isIPv6LiteralAddress(nameOrIPAddress)) {
            try {
                addr = InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV6(nameOrIPAddress));
            } catch (UnknownHostException ex) {
                addr = null;
            }
        } else {
            try {
                 // Hostnames are turned to ASCII (punycode) so international names compare against
                 // certificate names in that form.
                 nameOrIPAddress = IDN.toASCII(nameOrIPAddress, 0);
            } catch (IllegalArgumentException ex) {
                // A name that IDN cannot convert never matches.
                logger.info(mClazz, new Object[]{"The string \"", nameOrIPAddress, "\" cannot be used as an internationalized domain name", null});
                return false;
            }
        }
        // If the target was given as an IP literal, accept a direct match with an IP address
        // found in the certificate.
        if (addr != null) {
            // IP targets match only certificate IP entries here, but still fall through to the
            // name checks below as text.
            for (InetAddress certAddr : mInetAddresses) {
                if (certAddr.equals(addr)) {
                    return true;
                }
            }
        }
        for (String certificateName : mCertificateNames) {
            if (nameOrIPAddress.equalsIgnoreCase(certificateName)) {
                return true;
            }
        }
        // Accept names matching one of the wildcard entries.
        for (String wildcardRegex : mWildcardRegExpressions) {
            // The wildcard regex matches exactly one leading label followed by the rest of the name.
            if (Pattern.compile(wildcardRegex, Pattern.CASE_INSENSITIVE).
                matcher(nameOrIPAddress).matches()) {
                return true;
            }
        }
        return false;
    }

}
