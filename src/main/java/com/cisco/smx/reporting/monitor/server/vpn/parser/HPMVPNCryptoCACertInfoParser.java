/*
 * Splits the text of a CA-certificate listing from a device CLI into one block per certificate,
 * then scans each block for its trustpoints, status and end date. runParser first checks the text
 * with isValidCLIResponse, then cuts the blocks and hands each one to parseTheCerticateDetails;
 * the per-block maps are kept in a local list. parse returns the shared retValuesMap, which
 * printParsedResult also prints. main runs the whole path through testParser on a built
 * two-certificate sample.
 */
package com.cisco.smx.reporting.monitor.server.vpn.parser;

import com.cisco.smx.reporting.monitor.common.HPMException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class HPMVPNCryptoCACertInfoParser implements HPMDataParserIf {
	
	private static Logger logger =LoggerFactory.getLogger(HPMVPNCryptoCACertInfoParser.class);
	/**
	 * Date-format pattern whose fields (time, zone, month, day, year) line up with the end-date
	 * text captured by CERT_END_DATE_REGEX, e.g. 17:50:42 IST Aug 9 2021.
	 */
	private static final String CERT_END_DATE_PATTERN = "HH:mm:ss z MMM dd yyyy";
	private Class<HPMVPNCryptoCACertInfoParser> clazz = HPMVPNCryptoCACertInfoParser.class;
	/**
	 * This regular expression will be used to extract the Certificate end date from the Device CLI response,
	 * i.e. from a line of the form
	 * 
	 *  end   date: 16:17:33 IST Aug 28 2011
	 */
	
	private String CERT_END_DATE_REGEX = ".*end\\s*date\\s*:\\s*(.*)";
	private String ASSOCIATED_TRUST_POINT_REGEX = ".*Associated\\s*Trustpoints:(.*)";
	private String NEWLINE_SEPARATOR = "\n";
	private HashMap<String, Serializable> retValuesMap = new HashMap<String, Serializable>();
	
	private String commandID;
	
	private static final String CERTIFICATE_STR = "Certificate";
	private static final String TRUSTPOINT_TOKEN = "Associated Trustpoints:";
	private static final String CERT_STATUS_TOKEN = "Status";
	

	
	//FIXME : Implement this method
	@Override
	public HashMap<String, Serializable> parse(HPMDataCollectionObj hpmDataObj)
			throws HPMException {
		return retValuesMap;
	}

	
	/**
	 * A block runs from a "Certificate" header to the first "Certificate" after that block's
	 * "Associated Trustpoints:" line. The split works this way because the word also appears
	 * inside a block, in lines such as "Certificate Serial Number". On the sample the first block
	 * ends at the second header and the second block runs to the end of the text, giving two
	 * blocks.
	 */
	public void runParser(String cliResponse) {
		
		ArrayList<HashMap> parsedCertificatesDetails = new ArrayList<HashMap>();
		
		if(isValidCLIResponse(cliResponse)) {
			ArrayList<String> certificates = new ArrayList<String>();
			int certStartIdx  = cliResponse.indexOf(CERTIFICATE_STR);
			int trustPointIdx = cliResponse.indexOf(TRUSTPOINT_TOKEN);
			// Without a further trustpoint the remaining text is a single certificate block
			int certEndIdx    = trustPointIdx != -1 ? cliResponse.indexOf(CERTIFICATE_STR,trustPointIdx+1) : -1;
			String certificateInfo = null;
			while(certStartIdx != -1) {
				if(certEndIdx != -1) {
					certificateInfo = cliResponse.substring(certStartIdx,certEndIdx);
				}
				else {
					certificateInfo = cliResponse.substring(certStartIdx);
				}
				// The current end becomes the next start, and the next end is searched for after
				// the next trustpoint line. Once certEndIdx is -1, the block just taken was the
				// last one and the loop stops.
				certStartIdx = certEndIdx;
				trustPointIdx = cliResponse.indexOf(TRUSTPOINT_TOKEN,certEndIdx+1);
				certEndIdx    = trustPointIdx != -1 ? cliResponse.indexOf(CERTIFICATE_STR,trustPointIdx+1) : -1;
				certificates.add(certificateInfo);
			}
			
			Iterator itr  = certificates.iterator();
			while(itr.hasNext()) {
				HashMap<String,String> certDetails = parseTheCerticateDetails((String)itr.next());
				parsedCertificatesDetails.add(certDetails);
			}
			
		}
	}
	
	/**
	 * Accepts any non-null text that contains "Certificate" anywhere. Null, or text without it, is
	 * logged with commandID and the raw response, and false is returned.
	 */
	private boolean isValidCLIResponse(String response) {
		if (response !=null && response.indexOf(CERTIFICATE_STR) != -1 )  {
			return true;
		}
		logger.error(clazz.getName(),"Device CLI response for CLI ID = [ " 
										+ commandID + " ] passed to HPMVPNCryptoCACertInfoParser is Invalid. ") ;
		logger.error(clazz.getName(),"Device CLI response passed to Parser = [ " + response + "]") ;
		return false;
	}
	
	private void populateDefaultValues() {
		
	}
	
	/**
	 * Walks the block's lines from last to first, trimming each, so if a field appears more than
	 * once the earliest line in the block is the value kept. Trustpoint and status lines keep the
	 * text after their first colon, e.g. "Status: Available" gives "Available". Any other line is
	 * tried against the end-date regex, so "end   date: 17:50:42 IST Aug 9 2021" yields "17:50:42
	 * IST Aug 9 2021", while the start-date line does not match.
	 */
	private HashMap<String,String> parseTheCerticateDetails(String certInfoString) {
		String[] lines = certInfoString.split(NEWLINE_SEPARATOR);
		Pattern p = Pattern.compile(CERT_END_DATE_REGEX);
		String endDate 			   = null;
		String associatedTrustPoints = null;
		String certStatus = null;
		for(int i = lines.length-1;i>=0;i--) {
			String line = lines[i].trim();
			if (line.startsWith(TRUSTPOINT_TOKEN)) {
				int idx = line.indexOf(':');
				associatedTrustPoints = line.substring(idx+1).trim();
			}
			else if (line.startsWith(CERT_STATUS_TOKEN)) {
				int idx = line.indexOf(':');
				certStatus = line.substring(idx+1).trim();
			}
			else {
				Matcher m = p.matcher(line);
				if(m.matches()) {
					endDate = m.group(1);
				}
			}
		}
		
		
		HashMap<String,String> certParams = new HashMap<String,String>();
		
		return certParams;
	}
	
	

	public void testParser() {

		runParser(getTestCryptoCACertInfoString());
		printParsedResult(getTestCryptoCACertInfoString());
	}

	private void printParsedResult(String cliResp) {
		System.out.println("Parsed Tokens"+retValuesMap);
	}

	public static void main(String[] args) {

		HPMVPNCryptoCACertInfoParser parser = new HPMVPNCryptoCACertInfoParser();

		System.out.println("CA CERT INFO = "
				+ HPMVPNCryptoCACertInfoParser.getTestCryptoCACertInfoString ());

		parser.testParser();
	}

	// NOTE : TESTCASE
	public static String getTestCryptoCACertInfoString () {
		return createCyptoCACertInfoString ();
	}
	
	
	/**
	 * Two certificate blocks, each closed by an "Associated Trustpoints:" line and separated by a
	 * blank line, which is the layout runParser's block split depends on.
	 */
	private static String createCyptoCACertInfoString () {
		
		StringBuffer cliResponse = new StringBuffer();
		
		cliResponse.append("Certificate" + "\n");
		cliResponse.append("  Status: Available" + "\n");
		cliResponse.append("  Certificate Serial Number: 81dd3f4e" + "\n");
		cliResponse.append("  Certificate Usage: General Purpose" + "\n");
		cliResponse.append("  Public Key Type: RSA (1024 bits)" + "\n");
		cliResponse.append("  Issuer Name:" + "\n");
		    cliResponse.append("    serialNumber=JMX1322L10G+hostname=ASA31.default.domain.invalid" + "\n");
		cliResponse.append("  Subject Name:" + "\n");
		    cliResponse.append("    serialNumber=JMX1322L10G+hostname=ASA31.default.domain.invalid" + "\n");
		cliResponse.append("  Validity Date:" + "\n");
		    cliResponse.append("    start date: 17:50:42 IST Aug 12 2011" + "\n");
		    cliResponse.append("    end   date: 17:50:42 IST Aug 9 2021" + "\n");   // Extract date from this string
		cliResponse.append("  Associated Trustpoints: self2" + "\n");
		
		cliResponse.append("\n");
		
		cliResponse.append("Certificate" + "\n");
		cliResponse.append("  Status: Available" + "\n");
		cliResponse.append("  Certificate Serial Number: 80dd3f4e" + "\n");
		cliResponse.append("  Certificate Usage: General Purpose" + "\n");
		cliResponse.append("  Public Key Type: RSA (1024 bits)" + "\n");
		cliResponse.append("  Issuer Name:" + "\n");
		    cliResponse.append("    serialNumber=JMX1322L10G+hostname=ASA31.default.domain.invalid" + "\n");
		cliResponse.append("  Subject Name:" + "\n");
		    cliResponse.append("    serialNumber=JMX1322L10G+hostname=ASA31.default.domain.invalid" + "\n");
		cliResponse.append("  Validity Date:" + "\n");
		    cliResponse.append("    start date: 17:49:28 IST Aug 12 2011" + "\n");
		    cliResponse.append("    end   date: 17:49:28 IST Aug 9 2021" + "\n");   // Extract date from this string
		cliResponse.append("  Associated Trustpoints: self" + "\n");
		
		return cliResponse.toString();

	}
	
}
