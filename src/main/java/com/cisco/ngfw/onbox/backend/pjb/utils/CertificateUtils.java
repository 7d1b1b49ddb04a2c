package com.cisco.ngfw.onbox.backend.pjb.utils;

import static com.cisco.ngfw.onbox.utils.security.CertificateConversionTools.getCertificateValueKey;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.utils.security.CertificateAttribute;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;
import com.cisco.ngfw.onbox.utils.security.DistinguishedNameFilter;

import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data utils for retrieving values from certs/cert keys for internal and external CA certificates. 
 */
public class CertificateUtils {

    private static Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

    private static final String BEGIN = "--BEGIN";
    private static final String END = "--END";
    public static final String GMT_ZONE_ID = "GMT";
    public static final String DATE_FORMAT = "MMM dd HH:mm:ss yyyy VV";


    /**
     * Pull data from the internal certificate and populate the certificate object fields
     * 
     * @param certificateBase a java bean wrapper for a certificate object
     */
    public static void populateCertificate(CertificateBase certificateBase) {

        logger.debug("CertificateUtils - extracting Certificate");

        // A missing certificate returns quietly without changing the object, while an unparsable
        // one throws.
        if (null == certificateBase.getCert()) {
            logger.error("CertificateUtils - no certificate");
            return;
        }

        // note that this string is decrypted as part of this call
        String certificatePEM = CertificateToolBox.ensureCertIsDecrypted(certificateBase.getCert().getEncryptedString());

        // first, run the string through the parsing utility which reformats it for output
        String formattedCertificatePEM = CertificateToolBox.getCertPEMString(certificatePEM);

        // then, remove extraneous text outside of the certificate blocks
        boolean inCert = false;
        List<String> finalCertLines = new ArrayList<>();

        // Only lines from a BEGIN marker through the next END marker are kept, both marker lines
        // included. Text before, between or after blocks is dropped, and several blocks are all
        // kept.
        String[] certLines = formattedCertificatePEM.split("\n");
        for (String line : certLines) {
            // This is true only on the line that opened a block. It stops that line from being
            // added a second time below.
            boolean sameLine = false;

            // marker to ensure that the begin and end is not double-added to the same line
            // for extremely short certs
            if (!inCert && line.contains(BEGIN)) {
                inCert = true;
                finalCertLines.add(line);
                sameLine = true;
            }
            // first check to see if the cert END block is on this line and subtract the block, reset inCert
            // if it is, otherwise, check if we're in the cert and simply add the line if we are
            if (inCert && line.contains(END)) {
                // If BEGIN and END fall on the same line, the line was already added, and the
                // block closes right away.
                inCert = false;
                // do not add the line again if it has already been added as part of the beginning of the cert
                if (!sameLine) {
                    finalCertLines.add(line);
                }
            } else if (inCert && !sameLine) {
                finalCertLines.add(line);
            }
        }

        // check to see if there should be an empty newline at the end of the joined cert string
        boolean endsWithNewLine = false;
        // The result keeps a trailing newline exactly when the formatted input had one.
        if (formattedCertificatePEM.endsWith("\n")) {
            endsWithNewLine = true;
        }

        // regenerate the cert string with possible parsing errors cleaned up
        formattedCertificatePEM = String.join("\n", finalCertLines) + (endsWithNewLine ? "\n" : "");

        Map<String, String> valMap = null;
        Exception ex = null;

        // Any parsing exception is caught here, so a thrown error and an empty or null result lead
        // to the same ApplicationException below.
        try {
            valMap = CertificateToolBox.getCertificateValues(formattedCertificatePEM);
        }catch (Exception e) {
            ex = e;
        }
        
        if (null == ex && null != valMap && !valMap.isEmpty()) {
            populateCertValuesWithMap(valMap, certificateBase, formattedCertificatePEM);
            logger.debug("CertificateUtils - done extracting certificate data");
        } else {
            logger.error("CertificateUtils - no parsable certificate");
            throw new ApplicationException("Cannot parse certificate: " + certificateBase.getName());
        }
    }

    /**
     * Pull data from the internal certificate key and use this to populate the certificate object
     *  
     * @param certificateBase a java bean wrapper for a certificate object
     * @param keyString a String representing a key
     * @deprecated
     */
    @Deprecated
    public static void extractCertificateKey(CertificateBase certificateBase, String keyString) {
        logger.debug("CertificateUtils - extracting Certificate Key");
        // The key text is reformatted by the toolbox and stored as the private key. No check is
        // made that it matches the certificate.
        certificateBase.setPrivateKey(new EncryptedString(CertificateToolBox.getPrivateKeyPEMString(keyString)));
        logger.debug("CertificateUtils - done extracting Certificate Key");
    }

    /**
     * Pull data from a string representation of the certificate and populate the certificate object with values
     *  
     * @param name a String representing the External CA certificate name
     * @param certString a String representation of the certificate
     * @return an External CA certificate
     * @deprecated
     */
    @Deprecated
    public static ExternalCACertificate populateCertificate(String name, String certString) {
        logger.debug("CertificateUtils - extracting ExternalCACertificate from certificate string");

        ExternalCACertificate externalCACertificate = new ExternalCACertificate();
        // Unlike the CertificateBase overload, the string is parsed as given, with no decryption
        // or trimming of text outside the blocks.
        Map<String, String> valMap = CertificateToolBox.getCertificateValues(certString);
        populateCertValuesWithMap(valMap, externalCACertificate, certString);

        externalCACertificate.setName(name);
        logger.debug("CertificateUtils - done extracting ExternalCACertificate");
        return externalCACertificate;
    }

  
    /**
     * Pull data from the uploaded File and populate the certificate object with values
     *  
     * @param certificate a java bean wrapper for a certificate object
     * @param name the name to set on the certificate
     * @param inputStream the uploaded certificate file contents
     * @deprecated
     */
    @Deprecated
    public static void populateCertificate(CertificateBase certificate, String name, InputStream inputStream){
        logger.debug("CertificateUtils - extracting ExternalCACertificate from uploaded certificate file");
        // The stream is read by the toolbox here, and the text is parsed without block filtering.
        String certificatePEM = CertificateToolBox.getCertPEMString(inputStream);
        Map<String, String> valMap = CertificateToolBox.getCertificateValues(certificatePEM);
        populateCertValuesWithMap(valMap, certificate, certificatePEM);
        certificate.setName(name);
        logger.debug("CertificateUtils - done extracting ExternalCACertificate");
    }

    /**
     * Pull data from the certificate string and the map of certificate values populate the certificate object with values
     * @param valMap A String Map of keys and values extracted from the certificate
     * @param certificateBase certificate object wrapper 
     * @param certificatePEM unencrypted certificate string
     */
    private static void populateCertValuesWithMap(Map<String, String> valMap, CertificateBase certificateBase,
            String certificatePEM) {
        // This replaces the stored certificate with the PEM text it was given, unencrypted.
        certificateBase.setCert(new EncryptedString(certificatePEM));

        certificateBase.setIssuerCommonName(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.COMMON_NAME)));
        certificateBase.setIssuerLocality(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.CITY)));
        certificateBase.setIssuerOrganization(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.ORGANIZATION)));
        certificateBase.setIssuerOrganizationUnit(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.ORGANIZATION_UNIT)));
        certificateBase.setIssuerState(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.STATE)));
        certificateBase.setIssuerCountry(valMap.get(getCertificateValueKey(CertificateAttribute.ISSUER_DN, DistinguishedNameFilter.COUNTRY)));
        certificateBase.setSubjectCommonName(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.COMMON_NAME)));
        certificateBase.setSubjectLocality(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.CITY)));
        certificateBase.setSubjectOrganization(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.ORGANIZATION)));
        certificateBase.setSubjectOrganizationUnit(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.ORGANIZATION_UNIT)));
        certificateBase.setSubjectState(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.STATE)));
        certificateBase.setSubjectCountry(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, DistinguishedNameFilter.COUNTRY)));
        // A null filter selects the whole subject distinguished name rather than a single field.
        certificateBase.setSubjectDistinguishedName(valMap.get(getCertificateValueKey(CertificateAttribute.SUBJECT_DN, null)));
        
        // Start and end dates are stored as the strings from the map. calculateDaysUntilExpiry
        // expects the end date in DATE_FORMAT.
        certificateBase.setValidityStartDate(valMap.get(getCertificateValueKey(CertificateAttribute.START_DATE, null)));
        certificateBase.setValidityEndDate(valMap.get(getCertificateValueKey(CertificateAttribute.END_DATE, null)));
    }

    /**
     * Generate a subject distinguished name string for the certificate signing request
     * @param entity certificate object which may have the subject DN fields for the CSR
     * @return a string to be used for subject DN on the CSR
     */
    public static String generateSubjectDNString(CertificateBase entity) {
        StringBuilder subjectDN = new StringBuilder("");
        // The call order fixes the field order in the result: country first and common name last.
        // Blank fields are skipped.
        addSubjectDNString(subjectDN, DistinguishedNameFilter.COUNTRY.getCertDNField(), entity.getSubjectCountry());
        addSubjectDNString(subjectDN, DistinguishedNameFilter.STATE.getCertDNField(), entity.getSubjectState());
        addSubjectDNString(subjectDN, DistinguishedNameFilter.CITY.getCertDNField(), entity.getSubjectLocality());
        addSubjectDNString(subjectDN, DistinguishedNameFilter.ORGANIZATION.getCertDNField(), entity.getSubjectOrganization());
        addSubjectDNString(subjectDN, DistinguishedNameFilter.ORGANIZATION_UNIT.getCertDNField(), entity.getSubjectOrganizationUnit());
        addSubjectDNString(subjectDN, DistinguishedNameFilter.COMMON_NAME.getCertDNField(), entity.getSubjectCommonName());
        // If every subject field is blank, an empty string is returned.
        if (subjectDN.length() == 0) {
            return "";
        }
        return subjectDN.toString().trim().substring(0, subjectDN.length() - 1); // remove last trailing ","
    }
    
    private static void addSubjectDNString(StringBuilder subjectDN, String dnFilter, String value) {
        if (StringUtils.isNotBlank(value)) {
            // The field prefix from getCertDNField is followed directly by the value, and every
            // entry ends with a comma.
            subjectDN.append(dnFilter).append(value).append(',');
        }
     }
    
    /**
     * Gets the last element of a List
     * @param list A List of certificates
     * @return the last element in the List
     */
    private static ExternalCACertificate getLast(List<ExternalCACertificate> list) {
        // This is only called after an append in sortTrustChain, so the list is not empty there.
        if (list == null || list.size() == 0) {
            throw new IllegalArgumentException("List cannot be null or empty.");
        }

        return list.get(list.size() - 1);
    }

    /**
     * Compares the CertificateBase's common names.
     * @param certificate
     * @return true if the common names are equal, false otherwise.
     */
    public static boolean checkIfSelfSigned(CertificateBase certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("Certificate must not be null.");
        }

        // Only the common names are compared. Other subject and issuer fields play no part.
        return certificate.getIssuerCommonName().equals(certificate.getSubjectCommonName());
    }

    /**
     * Sort a Set of CAs given a leaf certificate.
     * @param leafCert A leaf certificate.
     * @param trustChain An unsorted trustchain, the size should be at least one certificate shorter than the full CA bundle.
     * @return The trustchain sorted in ascending order without the leaf cert.
     * @throws ApplicationException if a certificate is missing in the trustchain or there are extra certificate in the trustchain.
     */
    public static List<ExternalCACertificate> sortTrustChain(InternalCertificate leafCert, Set<ExternalCACertificate> trustChain) throws ApplicationException {
        // Work on a copy so that removing matched certificates never changes the caller's set.
        // Whatever is left in the copy after the walk is a certificate that is not on the path.
        Set<ExternalCACertificate> trustChainClone = new HashSet<ExternalCACertificate>(trustChain);
        List<ExternalCACertificate> sortedTrustChain = new ArrayList<ExternalCACertificate>();

        CertificateBase currentCertInChain = leafCert;
        // Walk up from the leaf, one issuer at a time, matching issuer common name to subject
        // common name. The walk stops at the first certificate whose issuer and subject common
        // names are equal, which is treated as the root.
        while (!currentCertInChain.getIssuerCommonName().equals(currentCertInChain.getSubjectCommonName())) {
            String currentIssuerName = currentCertInChain.getIssuerCommonName();

            Iterator<ExternalCACertificate> iterator = trustChainClone.iterator();
            boolean certFound = false;
            while (iterator.hasNext() &&!certFound) {
                ExternalCACertificate searchingCert = iterator.next();
                String searchingCertSubjectName = searchingCert.getSubjectCommonName(); 
                if (currentIssuerName.equals(searchingCertSubjectName)) {
                    // set certFound to true to exit while loop, otherwise it will find the same cert multiple times
                    certFound = true;
                    sortedTrustChain.add(searchingCert);
                    // Each matched certificate is removed so it can be used only once. Every step
                    // therefore either shrinks the copy or throws, so the outer loop always ends.
                    iterator.remove();
                }
            }

            // No certificate in the remaining set is named by the current issuer, so the chain
            // cannot be completed up to a self-issued root.
            if (!certFound) {
                throw new ApplicationException("VAL.missingCertificates", currentCertInChain.getIssuerCommonName());
            }
            // Continue from the certificate just appended, so the next search looks for its
            // issuer.
            currentCertInChain = getLast(sortedTrustChain);
        }

        // Leftover certificates were not needed to reach the root. They are reported as extras
        // instead of being silently dropped.
        if (!trustChainClone.isEmpty()) {
            String extraCerts = writeExtraCertSubjectNames(trustChainClone);

            throw new ApplicationException("VAL.extraCertificates", extraCerts);
        }

        // The order runs from the leaf's issuer up to the root, and the leaf itself is not
        // included. For example, a leaf issued by "Int", "Int" issued by "Root", and "Root" issued
        // by itself give [Int, Root].
        return sortedTrustChain;
    }

    /**
     * Calculate the days until the certificate expires
     * @param entity the certificate
     * @return the number of days until the certificate expires (defaults to -1)
     */
    public static long calculateDaysUntilExpiry(CertificateBase entity) {
    	// -1 is the sentinel for "no usable end date". It is also returned when the date cannot be
    	// parsed.
    	if (StringUtils.isBlank(entity.getValidityEndDate())) {
    		logger.info("Cannot generate a certificate with 0 days of validity, defaulting to 825 days");
    		return -1L;
    	}
        long daysUntilExpiry;
    	try {
			ZonedDateTime endZonedDateTime = CertificateUtils.getZonedDateTime(entity.getValidityEndDate(), ZoneId.of(CertificateUtils.GMT_ZONE_ID));
			ZonedDateTime currentZonedDateTime = ZonedDateTime.now(ZoneId.of(CertificateUtils.GMT_ZONE_ID));
			// Days are counted between calendar dates in GMT, so the time of day is ignored. An
			// end of 2 Jan 00:01 seen at 1 Jan 23:59 counts as 1 day. An end date in the past
			// gives a negative count.
			daysUntilExpiry = ChronoUnit.DAYS.between(currentZonedDateTime.toLocalDate(), endZonedDateTime.toLocalDate());
		} catch (DateTimeParseException e) {
			logger.error("Unable to parse validity end date, defaulting to 825 days " + e.getMessage());
			daysUntilExpiry = -1L;
		}
        return daysUntilExpiry;
    }

    /**
     * Converts a String(Date) to a ZonedDateTime in the zone specified by the String(ZoneId)
     * @param date    The string timestamp to convert to a ZonedDateTime, must be in the format defined by CertificateUtils.DATE_FORMAT
     * @param zone    A String to be used to convert to a ZoneId specifying the zone to convert the given datetime info to
     * @return ZonedDateTime representing the date as it would be in the given timezone 
     */
    public static ZonedDateTime getZonedDateTime(String date, String zone) {
        return getZonedDateTime(date, ZoneId.of(zone));
    }

    /**
     * Converts a String(Date) to a ZonedDateTime in the zone specified by the ZoneId
     * @param date       The string timestamp to convert to a ZonedDateTime, must be in the format defined by CertificateUtils.DATE_FORMAT
     * @param zoneId     The ZoneId specifying the zone to convert the given datetime info to
     * @return ZonedDateTime representing the date as it would be in the given timezone 
     */
    public static ZonedDateTime getZonedDateTime(String date, ZoneId zoneId) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
        // The input must match DATE_FORMAT, month abbreviation first and zone id last, as in "Jun
        // 05 12:00:00 2030 GMT". Any other shape throws DateTimeParseException.
        ZonedDateTime dateTime = ZonedDateTime.parse(date, formatter);
        // This keeps the same instant and only changes the zone the fields are expressed in.
        return dateTime.withZoneSameInstant(zoneId);
    }

    private static String writeExtraCertSubjectNames(Set<ExternalCACertificate> extraCerts) {
        List<ExternalCACertificate> remainingCerts =  new ArrayList<>(extraCerts);
        StringBuffer stringBuffer = new StringBuffer();
        // This reads the first element without a check. sortTrustChain calls it only when the set
        // is not empty. The names follow the set's iteration order, so that order is not fixed.
        stringBuffer.append('[').append(remainingCerts.get(0).getSubjectCommonName());

        for (int i = 1; i < remainingCerts.size(); i++) {
            stringBuffer.append(", ").append(remainingCerts.get(i).getSubjectCommonName());
        }

        stringBuffer.append(']');

        return stringBuffer.toString();
    }
}
