package com.cisco.ngfw.onbox.utils.security;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Modular tools for certificate conversions
 *
 */
@Component
public class OpenSSLCertificateConversionTools extends OpenSSLToolBase implements CertificateConversionTools {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenSSLCertificateConversionTools.class);
	
	private static final String THINGS_TO_PEM = "%s %s -inform %s -in %s -outform pem -out %s";
	private static final String EMAIL_ADDRESS_DELIM = "/emailAddress";
	private static final String BEGIN_PRIVATE_KEY = "BEGIN PRIVATE KEY";
	private static final String PKCS8_NOCRYPT = "pkcs8 -nocrypt";
	private static final String CERT_TEXT = "%s x509 -inform pem -text -noout -in %s";
	private static final String ISSUER = "Issuer:";
	private static final String SUBJECT = "Subject:";
	private static final String START_TIME = "Not Before";
	private static final String END_TIME = "Not After";
	/**
	 * Matches an optional leading backslash-x escape followed by exactly two hex digits and
	 * captures the two digits, so a group always holds a single byte's worth of hex.
	 */
	private static final String HEX_REGEX = "\\\\x?([0-9A-Fa-f]{2})";
	
	@Override
	public String getPrivateKeyPEMString(InputStream inputStream) {
		boolean isItGood = false;
		File fileToCheck = null, fileToOutput = null;
		try {
			fileToCheck = File.createTempFile("keyin", ".key", new File(temporaryLocation));
			fileToOutput = File.createTempFile("keyout", ".key", new File(temporaryLocation));
			FileUtils.copyInputStreamToFile(inputStream, fileToCheck);
			String checkThis = new String(FileUtils.readFileToByteArray(fileToCheck));
			String openSSLMethod = "rsa";
			// Any other key text falls back to the rsa command, which handles traditional RSA
			// keys.
			if (checkThis.contains(BEGIN_PRIVATE_KEY)) {
				// a BEGIN PRIVATE KEY header is read and written back with the PKCS8 command
				openSSLMethod = PKCS8_NOCRYPT;
			}
			// PEM input is tried first; only if openssl rejects it is the same file reread as DER.
			isItGood = pemIt(fileToCheck, fileToOutput, openSSLMethod, "pem");
			if (isItGood) {
				LOGGER.info("input cert was PEM already");
				return FileUtils.readFileToString(fileToOutput);
			}
			
			isItGood = pemIt(fileToCheck, fileToOutput, openSSLMethod, "der");
			if (isItGood) {
				LOGGER.info("input cert was DER format, changed to PEM");
				return FileUtils.readFileToString(fileToOutput);
			}else {
				throw new IllegalStateException("cert-to-PEM failed, possible was given something that is not a valid certificate");
			}
		} catch (IOException e) {
			throw new IllegalStateException("IOException caught while trying to validate key file", e);
		} finally {
			// Temp files are removed on every path, including failures, because they may hold key
			// material.
			Optional.ofNullable(fileToCheck).ifPresent(t -> t.delete());
			Optional.ofNullable(fileToOutput).ifPresent(t -> t.delete());
		}
	}
	
	@Override
	public String getCertPEMString(InputStream inputStream) {
		boolean isItGood = false;
		File fileToCheck = null, fileToOutput = null;
		try {
			fileToCheck = File.createTempFile("crtin", ".crt", new File(temporaryLocation));
			fileToOutput = File.createTempFile("crtout", ".crt", new File(temporaryLocation));
			FileUtils.copyInputStreamToFile(inputStream, fileToCheck);
			isItGood = pemIt(fileToCheck, fileToOutput, "x509", "pem");
			if (isItGood) {
				LOGGER.info("input cert was PEM already");
				return FileUtils.readFileToString(fileToOutput);
			}
			
			isItGood = pemIt(fileToCheck, fileToOutput, "x509", "der");
			if (isItGood) {
				LOGGER.info("input cert was DER format, changed to PEM");
				return FileUtils.readFileToString(fileToOutput);
			}else {
				throw new IllegalStateException("cert-to-PEM failed, possible was given something that is not a valid certificate");
			}
		} catch (IOException e) {
			throw new IllegalStateException("IOException caught while trying to validate key file", e);
		}  finally {
			Optional.ofNullable(fileToCheck).ifPresent(t -> t.delete());
			Optional.ofNullable(fileToOutput).ifPresent(t -> t.delete());
		}
	}
	
	private boolean pemIt(File fileToCheck, File fileToOutput, String whatIsIt, String whatFormat) {
		// whatIsIt may carry its own option ("pkcs8 -nocrypt"), so this command is split after
		// formatting; every value here is a fixed word or a temporary file of this class.
		ProcessResponse response = executeCommand(String.format(THINGS_TO_PEM, getOpenSSLBinaryPath(), whatIsIt,
				whatFormat, fileToCheck.getAbsolutePath(), fileToOutput.getAbsolutePath()).split(" "));
		// A null response counts as failure, the same as a non-zero exit code.
		return (null != response && response.getExitCode() == 0);
	}
	

	private static final Pattern HEX_PATTERN = Pattern.compile(HEX_REGEX);
	
	
	@Override
	public Map<String, String> getCertificateValues(InputStream pemCertInputStream) {
		// this is overkill use a pki library for this reading code
		File pemCertFile = null;
		Map<String, String> valMap = new HashMap<>();
		try {
			pemCertFile = File.createTempFile("certval", ".crt", new File(temporaryLocation));
			FileUtils.copyInputStreamToFile(pemCertInputStream, pemCertFile);
			ProcessResponse resp = executeCommand(buildCommand(CERT_TEXT, getOpenSSLBinaryPath(), pemCertFile.getAbsolutePath()));
			// A missing response, a non-zero exit code or an empty result all count as failure
			// here, and no values are returned.
			if (null == resp || resp.getExitCode() != 0 || null == resp.getResult()) {
				throw new IllegalStateException("getting certificate text to glean info failed, no response");
			}
			for (String line : resp.getResult()) {
				LOGGER.debug(line);
				line = line.trim();
				if (line.startsWith(START_TIME)) {
					// not before is the startDate
					valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.START_DATE, null), getFirstIndexIfPresent(line.split(":", 2)).trim());
				} else if (line.startsWith(END_TIME)) {
					// not after is the endDate
					valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.END_DATE, null), getFirstIndexIfPresent(line.split(":", 2)).trim());
				} else if (line.startsWith(SUBJECT)) {
					EnumMap<DistinguishedNameFilter, String> dnMap = parseDNMapFromString(line);
					for (Map.Entry<DistinguishedNameFilter, String> entry : dnMap.entrySet()) {
						valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.SUBJECT_DN, entry.getKey()), entry.getValue());
					}
					// The whole subject after the first colon is also stored under a key with no
					// filter, after hex escapes are decoded.
					valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.SUBJECT_DN, null), conversionFromASCIIWithHexToUTF8(getFirstIndexIfPresent(line.split(":"))));
				} else if (line.startsWith(ISSUER)) {
					EnumMap<DistinguishedNameFilter, String> dnMap = parseDNMapFromString(line);
					for (Map.Entry<DistinguishedNameFilter, String> entry : dnMap.entrySet()) {
						valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.ISSUER_DN, entry.getKey()), entry.getValue());
					}
					valMap.put(CertificateConversionTools.getCertificateValueKey(CertificateAttribute.ISSUER_DN, null), conversionFromASCIIWithHexToUTF8(getFirstIndexIfPresent(line.split(":"))));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("IOException occurred when parsing cert values from incoming PEM cert", e);
		} finally {
			Optional.ofNullable(pemCertFile).ifPresent(t -> t.delete());
		}
		return valMap;
	}
	
	private EnumMap<DistinguishedNameFilter, String> parseDNMapFromString(String distinguishedNameString) {
		EnumMap<DistinguishedNameFilter, Integer> enumStrIndexMap = new EnumMap<>(DistinguishedNameFilter.class);
		EnumMap<DistinguishedNameFilter, String> enumMap = new EnumMap<>(DistinguishedNameFilter.class);
		// iterate all the filters and try to find them in the string
		Pattern pattern;
		Matcher matcher;
		for (DistinguishedNameFilter filter : DistinguishedNameFilter.values()) {
			pattern = Pattern.compile(filter.getRegex());
			matcher = pattern.matcher(distinguishedNameString);
			if (matcher.find()) {
				enumStrIndexMap.put(filter, matcher.start());
			} else {
				enumStrIndexMap.put(filter, -1);
			}
		}
		// sort the filters by their position in the string (missing filters, at -1, come first)
		List<DistinguishedNameFilter> orderedDnList = Lists.newArrayList(DistinguishedNameFilter.values());
		Collections.sort(orderedDnList, (o1, o2) -> {
			Integer o1Int = enumStrIndexMap.get(o1);
			Integer o2Int = enumStrIndexMap.get(o2);
			return o1Int.compareTo(o2Int);
		});

		// now read the list in order.. from the index to the next object prior and parse it
		for (int i = 0; i < orderedDnList.size(); i++) {
			DistinguishedNameFilter filter = orderedDnList.get(i);
			Integer strIdx = enumStrIndexMap.get(filter);
			// Filters not found sit at -1 and sort to the front, so every found filter is followed
			// only by other found filters and its end index is never negative.
			if (strIdx < 0) {
				// if the string does NOT include the filter make it blank
				enumMap.put(filter, "");
			} else {
				String filterAndValue = null;
				if (i < orderedDnList.size() - 1) {
					DistinguishedNameFilter nextFilter = orderedDnList.get(i+1);
					Integer endIdx  = enumStrIndexMap.get(nextFilter);
					// The value ends one character before the next filter's match, which drops the
					// separator between them; a match at index 0 followed by a missing filter
					// never reaches here because missing filters sort first.
					filterAndValue = distinguishedNameString.substring(strIdx, endIdx - 1);
				} else {
					// this is the last on the list, just do to the end of the string
					filterAndValue = distinguishedNameString.substring(strIdx);
				}
				// now split off the filter by the = and keep the second part, trim it and throw it in the map
				String[] tokens = filterAndValue.split("=", 2);
				// if it is a cn, cut off any /emailAddress part
				if (filter.equals(DistinguishedNameFilter.COMMON_NAME)) {
					// Only the common name is clipped at the email delimiter, since the email
					// attribute can follow it inside the same slash-joined span.
					String[] clipEmailTokens = tokens[1].split(EMAIL_ADDRESS_DELIM);
					enumMap.put(filter, clipEmailTokens[0].trim());
				} else {
					enumMap.put(filter, tokens[1].trim());
				}
			}
		}
		// now that we have our base map, turn it into a clean map by checking its values for "\xUU" where UU are hex bytes
		// representing bytes in a UTF-8 string.

		for (Map.Entry<DistinguishedNameFilter, String> entry : enumMap.entrySet()) {
			// check for "\x"
			LOGGER.debug("checking dn filter " + entry.getKey().name() + " for hex bytes");
			LOGGER.debug(entry.getValue());
			String finalString = conversionFromASCIIWithHexToUTF8(entry.getValue());
			enumMap.put(entry.getKey(), finalString);
		}
		return enumMap;
	}
	
	private String conversionFromASCIIWithHexToUTF8(String lineWithHex) {
		if (StringUtils.isEmpty(lineWithHex)) {
			return lineWithHex;
		}
		String dnString = lineWithHex;
		// take the string, regex it to pick out the \x##, then take the byte value of the hex #, add it to a byte array and eventually
		// use that value to create a string with UTF8 defined
		byte[] finalByteArray = new byte[0];
		
		// need to keep track of the last match
		int lastEndIndex = 0;
		Matcher matcher = HEX_PATTERN.matcher(dnString);
        while (matcher.find()) {
        	String subStringUntilNextHex = dnString.substring(lastEndIndex, matcher.start());
    		// Literal text between escapes is added as UTF-8 bytes so that multi-byte sequences
    		// split across several escapes are joined before decoding.
    		finalByteArray = ArrayUtils.addAll(finalByteArray, subStringUntilNextHex.getBytes(StandardCharsets.UTF_8));
    		String hexSubstring = dnString.substring(matcher.start(1), matcher.end(1));
    		byte[] hexByte = DatatypeConverter.parseHexBinary(hexSubstring);
    		if (hexByte.length > 1) {
    			throw new IllegalStateException("why do we have a hex pair " + hexSubstring + " turn into more than 1 byte?");
    		}
    		finalByteArray = ArrayUtils.add(finalByteArray, hexByte[0]);
    		lastEndIndex = matcher.end();
        }
        // A zero end index means no escape was ever matched, so the input is returned unchanged
        // without a round trip through bytes.
        if (lastEndIndex != 0 ) {
        	if (lastEndIndex < dnString.length()) {
            	String subStringToEnd = dnString.substring(lastEndIndex);
        		finalByteArray = ArrayUtils.addAll(finalByteArray, subStringToEnd.getBytes(StandardCharsets.UTF_8));
        	}
        	// Bytes are decoded only once, at the end, so for example "\xC3\xA9" becomes the
        	// single character é rather than two separate characters.
        	return new String(finalByteArray, StandardCharsets.UTF_8);
        } else {
        	// we had no matches, just return what came in
        	return lineWithHex;
        }
        
	}
	
	@Override
	public List<String> getPkcs12Base64String(String publicKeysPEM,	String privateKeyPEM) {
		try {
			// The random name keeps concurrent conversions from sharing temp files.
			return renderCertInPKCS12("tmp" + UUIDUtils.generateUuid(), publicKeysPEM, privateKeyPEM);
		} catch (Exception e) {
			throw new IllegalStateException("conversion to PKCS12 base string failed with exception", e);
		}
	}
	
	private String getFirstIndexIfPresent(String[] splitLine) {
		// Returns the text after the first split token, or empty when the split did not find one.
		return (splitLine.length > 1) ? splitLine[1] : "";
	}

}
