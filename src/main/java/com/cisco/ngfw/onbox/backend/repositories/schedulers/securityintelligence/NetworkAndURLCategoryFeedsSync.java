/*
 * Loads category feed definitions from a YAML file and stores each new category twice, once as a
 * network feed category and once as a URL feed category. It then records the refresh time and the
 * file checksum on the stored feeds-info entity. parseAndSaveFeedsData first collects the UUIDs of
 * network categories already in the repository. It then reads every YAML document, builds a pair
 * of entities for each unseen category, saves both lists inside one transaction and finally calls
 * updateFeedsDownloadDate. The URL entity's UUID is derived from the network UUID by
 * getUrlFeedUUID, so each pair shares a name and descriptions but has distinct identifiers.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Component
public class NetworkAndURLCategoryFeedsSync {

	private static Logger logger = LoggerFactory
			.getLogger(NetworkAndURLCategoryFeedsSync.class);

	/**
	 * Path of the YAML category feed file. It is read through Utils.relocateFile when parsing, but
	 * checksummed as configured when the refresh date is recorded.
	 */
	@Value("${categoryFeeds.location}")
	private String categoryFeedsLocation;

	/**
	 * Keys read from each category's map under the top-level CATEGORIES key: the category UUID and
	 * its long and short descriptions.
	 */
	private static final String UUID = "UUID";
	private static final String LONG = "long";
	private static final String SHORT = "short";
	private static final String CATEGORIES = "categories";

	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;

	@Autowired
	ManagementEntityRepository managementEntityRepository;

	/**
	 * Existing UUIDs are used only to skip categories; categories already stored are never updated
	 * or deleted here.
	 */
	@SuppressWarnings("unchecked")
	@Transactional // Network and URL category feeds save needs to be atomic
	public void parseAndSaveFeedsData() throws FileNotFoundException,
			NGFWApplicationException {

		// Every repository call in this class runs as the system user and is marked as not coming
		// from a client request.
		RepositoryParam repositoryParam = new RepositoryParam<>()
				.userName("system-user").fromClientRequest(false);
		HashSet<String> existingUuids=null;
		// The set below stays null when nothing is stored, so every parsed category is then
		// created.
		EntityList<NetworkFeedCategory> el = configurationEntityRepository.getAll(NetworkFeedCategory.class, EntityRepository.NO_SORT, Long.valueOf(-1), Long.valueOf(-1), repositoryParam);
		
		if(null!=el && 0<el.getCount()) {
			logger.info("There are already " +el.getCount()+ " Network feed categories");
			existingUuids = new HashSet<String>((int)el.getCount());
			for(NetworkFeedCategory af : el.getEntities()) {
				existingUuids.add(af.getUuid());
			}
		}
		
		logger.info(" Consuming Network Feed Category - start");

		InputStream input = new FileInputStream(
				Utils.relocateFile(categoryFeedsLocation));
		// SnakeYAML's SafeConstructor builds mappings as LinkedHashMap, which matches the cast on
		// each category entry below.
		Yaml yaml = new Yaml(new SafeConstructor());

		NetworkFeedCategory nwFeed = null;
		URLFeedCategory urlFeed = null;

		List<NetworkFeedCategory> nwFeeds = new ArrayList<NetworkFeedCategory>();
		List<URLFeedCategory> urlFeeds = new ArrayList<URLFeedCategory>();

		try {
		// Each YAML document in the file is processed in turn. The expected shape is categories:
		// {name: {UUID, long, short}}, and other top-level keys are ignored.
		for (Object data : yaml.loadAll(input)) {

			Map<String, Map<String, Object>> feedData = (Map<String, Map<String, Object>>) data;

			// Only a null document makes this true. Returning here skips saving anything parsed so
			// far and skips the feeds-info update, while the finally block still closes the
			// stream.
			if (StringUtils.isEmpty(feedData)) {
				logger.error("yaml string is empty");
				return;
			}

			for (String categories : feedData.keySet()) {

				if (categories.equals(CATEGORIES)) {
					for (String type : feedData.get(categories).keySet()) {

						// A category's key in the YAML map is used as its name.
						String name = type;
						LinkedHashMap<String, Object> o = (LinkedHashMap<String, Object>) feedData
								.get(categories).get(type);

						String uuid = (String) o.get(UUID);
						String longDescription = (String) o.get(LONG);
						String shortDescription = (String) o.get(SHORT);

						// A UUID already stored as a network category skips both entities, since
						// the URL entity is derived from that same UUID.
						if(null!=existingUuids && existingUuids.contains(uuid)) {
							continue;
						}
							
						nwFeed = createNetworkFeedCategory(uuid, name,
								longDescription, shortDescription);
						nwFeeds.add(nwFeed);

						urlFeed = createURLFeedCategory(uuid, name,
								longDescription, shortDescription);
						urlFeeds.add(urlFeed);
					}
				}
			}
		}
		
		} finally {
			IOUtils.closeQuietly(input);
		}
		logger.info("parsed {} Feeds, saving them",nwFeeds.size());
		// With no new categories neither create is called, yet the refresh date below is still
		// updated.
		if(0<nwFeeds.size()) {
			configurationEntityRepository.create(NetworkFeedCategory.class,
					nwFeeds, repositoryParam);
			configurationEntityRepository.create(URLFeedCategory.class,
					urlFeeds, repositoryParam);
			logger.info("saved Feeds successfully");
		}
		logger.info("Update the feeds last update time.");
		updateFeedsDownloadDate(repositoryParam);
	}
	
	/**
	 * Stamps the current time and, when the feed file exists, its MD5 checksum onto the first
	 * stored SecurityIntelligenceFeedsInfo entity. When none is stored, nothing is created and
	 * only a log line results.
	 */
	private void updateFeedsDownloadDate(RepositoryParam repositoryParam)
			throws NGFWApplicationException {
		
		// The quoted 'Z' is printed as a literal letter after a time formatted in the JVM's
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		String siLastRefreshedTime = sdf.format(new Date());

		logger.info("Starting update of Security Intelligence Feeds Info.");
		EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityRepository
				.getAll(SecurityIntelligenceFeedsInfo.class,
						EntityRepository.NO_SORT, -1L, -1L, repositoryParam);

		if (0 < siLastUpdateList.getCount()) {
			logger.info("Updating the existing Security Intelligence Feeds Info Object");
			SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = siLastUpdateList
					.getEntities().iterator().next();
			securityIntelligenceFeedsInfo
					.setLastFeedsUpdateDate(siLastRefreshedTime);
			
			File categoryFeedFile = new File(categoryFeedsLocation);
			// A missing file leaves the previous checksum in place, but the date is still updated.
			if (categoryFeedFile.exists()) {
				String fileChecksum = NGFWFileUtils.getMd5Checksum(categoryFeedFile);
				securityIntelligenceFeedsInfo.setLastFeedsUpdateChecksum(fileChecksum);
			} else {
				logger.error("Category feed file does not exist after update at location: " + categoryFeedsLocation);
			}

			managementEntityRepository.update(
					SecurityIntelligenceFeedsInfo.class,
					securityIntelligenceFeedsInfo, repositoryParam);
			logger.info("Updated Security Intelligence Feeds Info Object.");
		} else {
			logger.info("No Security Intelligence Feeds Info Object present.");
		}
	}


	/**
	 * Copies the name and descriptions unchanged; only the UUID is rewritten, by getUrlFeedUUID.
	 */
	private URLFeedCategory createURLFeedCategory(String uuid, String name,
			String longDescription, String shortDescription) {

		URLFeedCategory ufc = new URLFeedCategory();
		uuid= getUrlFeedUUID(uuid);
		logger.debug("constructing urlFeed with uuid: {}",uuid);
		ufc.setUuid(uuid);
		ufc.setName(name);
		ufc.setLongDescription(longDescription);
		ufc.setShortDescription(shortDescription);
		
		return ufc;

	}

	private NetworkFeedCategory createNetworkFeedCategory(String uuid,
			String name, String longDescription, String shortDescription) {
		logger.debug("constructing nwFeed with uuid: {}",uuid);

		NetworkFeedCategory nfc = new NetworkFeedCategory();
		nfc.setUuid(uuid);
		nfc.setName(name);
		nfc.setLongDescription(longDescription);
		nfc.setShortDescription(shortDescription);
		
		return nfc;

	}
	
	/**
	 * Replaces the last four characters of uuid with the first four hex digits of their value plus
	 * 0x3131. For a UUID ending in 0000 the sum is 0x3131, giving "3131". For one ending in ffff,
	 * 0xffff + 0x3131 = 0x13130, and only "1313" is kept. The sum is never below 0x3131, so the
	 * hex string always has at least four digits. The input must have at least four characters and
	 * end in hex digits, or substring or parseInt throws.
	 */
	private String getUrlFeedUUID(String uuid) {
		
		String nwUUid=uuid;
		
		int sHex= 0x3131;
		
		int lastHex;
		String last4 = nwUUid.substring(nwUUid.length()-4);
		
		lastHex = Integer.parseInt(last4, 16);
		int mid =sHex+lastHex;
		// toHexString gives lowercase digits with no leading zeros.
		String first4 = Integer.toHexString(mid);
		return nwUUid.substring(0, nwUUid.length()-4) + first4.substring(0, 4);
		
	}

}
