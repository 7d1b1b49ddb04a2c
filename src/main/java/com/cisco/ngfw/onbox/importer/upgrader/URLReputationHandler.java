/*
 * Corrects imported URL reputation entities from the listed versions using a CSV reference file.
 * The file is opened through getReader, from the filesystem if the configured path exists and
 * otherwise as a classpath resource. parseURLReputationInfo turns each well-formed, in-range row
 * into a URLReputation. transformObject indexes those by UUID and copies index, name, percentages
 * and the unknown value onto the matching entity. Entities from other versions are returned
 * untouched.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class URLReputationHandler extends ConfigEntityHandler {

    /**
     * This is the value of the "urlRepFile.location" property. It is used either as a filesystem
     * path or as a classpath resource name.
     */
    @Value("${urlRepFile.location}")
    private String urlRepFileLocation;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * These are inclusive bounds for both percentage columns; a row is accepted only if 0 <= value
     * <= 100.
     */
    private static final int START_PERCENTAGE = 0;
    private static final int END_PERCENTAGE = 100;

    private static final Logger LOGGER = LoggerFactory.getLogger(URLReputationHandler.class);

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context,ImporterParam param)
    throws NGFWApplicationException {

        // The "6.6." prefix covers every 6.6.x release, while the other entries name a single
        // release line each.
        if (originalSwVersion.startsWith("6.2.3") ||
                originalSwVersion.startsWith("6.3.0") || 
                originalSwVersion.startsWith("6.4.0") ||
                originalSwVersion.startsWith("6.5.0") || 
                originalSwVersion.startsWith("6.6.")) {
            // This uses an instanceof check, so a subclass of URLReputation is also accepted here.
            if (!(entity instanceof URLReputation)) {
                LOGGER.error("Handler being used for an in invalid class:" + entityClass.getSimpleName());
                return null;
            }

            URLReputation urlReputation = (URLReputation)entity;
            try {
                // The CSV is read and parsed again on every call. Collectors.toMap throws
                // IllegalStateException if two valid rows share a UUID.
                Map<String, URLReputation> uuidToUrlReputationMap = parseURLReputationInfo().stream().collect(Collectors.toMap(IdEntity::getUuid, urlRep -> urlRep));
                LOGGER.info("URL reputation to be updated : " + urlReputation.getName());
                URLReputation parsedReputation = uuidToUrlReputationMap.get(urlReputation.getUuid());
                LOGGER.info("Parsed Reputation : " + parsedReputation.getName());
                // Only these five fields are copied; the entity keeps its own UUID and any other
                // fields.
                urlReputation.setEndPercentage(parsedReputation.getEndPercentage());
                urlReputation.setStartPercentage(parsedReputation.getStartPercentage());
                urlReputation.setIndex(parsedReputation.getIndex());
                urlReputation.setName(parsedReputation.getName());
                urlReputation.setUnknown(parsedReputation.getUnknown());
            } catch (IOException io) {
                // If the file cannot be read, the error is logged and the entity is returned with
                // its imported values.
                LOGGER.error("Could not save URL info ", io);
            }
        }
        return entity;
    }

    private List<URLReputation> parseURLReputationInfo() throws IOException {
        List<URLReputation> urlReps = new ArrayList<>();
        int endPercentage = 0;
        String uuid = "";
        URLReputation urlReputation = null;
        // try-with-resources closes the reader after the loop ends or if an exception escapes.
        try(CSVReader reader = getReader(urlRepFileLocation)) {
            String[] reputationInfo;
            while ((reputationInfo = reader.readNext()) != null) {
                // The expected column order is uuid, index, startPercentage, endPercentage, name,
                // unknown. A row with any other column count is skipped.
                if (reputationInfo.length != 6) {
                    LOGGER.error("ignoring line: {}", Arrays.toString(reputationInfo));
                    continue;
                }
                int index;
                int startPercentage;
                int unknown;
                // A non-integer in any of the four numeric columns skips the whole row.
                try {
                    index = Integer.parseInt(reputationInfo[1].trim());
                    startPercentage = Integer.parseInt(reputationInfo[2].trim());
                    endPercentage = Integer.parseInt(reputationInfo[3].trim());
                    unknown = Integer.parseInt(reputationInfo[5].trim());
                } catch(NumberFormatException nfe) {
                    LOGGER.error("Invalid url reputation data: {}", Arrays.toString(reputationInfo));
                    continue;
                }
                String name = reputationInfo[4].trim();
                uuid = reputationInfo[0].trim();
                // For example, the row "u1, 3, 20, 40, Low, 0" is kept, while "u1, 3, 120, 40,
                // Low, 0" is dropped because 120 > 100. The index and unknown columns are not
                // range-checked.
                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(uuid) ||
                        startPercentage < START_PERCENTAGE || startPercentage > END_PERCENTAGE ||
                        endPercentage < START_PERCENTAGE || endPercentage > END_PERCENTAGE) {
                    LOGGER.error("ignoring line: {} as data is not valid",Arrays.toString(reputationInfo));
                    continue;
                }

                // The constructor takes index, name, start, end, which differs from the CSV column
                // order.
                urlReputation = new URLReputation(index, name, startPercentage, endPercentage );
                urlReputation.setUnknown(unknown);
                urlReputation.setUuid(uuid);
                urlReps.add(urlReputation);
            }
        }
        return urlReps;
    }

    /**
     * Being protected, this can be overridden to supply rows from another source. An existing file
     * at the path wins over a classpath resource with the same name.
     */
    protected CSVReader getReader(String fileLocation) throws FileNotFoundException {
        if (fileLocation == null) return null;
        File inputFile = new File(fileLocation);
        if (inputFile.exists()) {
            return new CSVReader(new BufferedReader(new FileReader(fileLocation)));
        } else {
            //need to manually handle reading package resource with opencsv
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    this.getClass().getResourceAsStream(fileLocation)));
            // CSVReader wraps the resource stream, so it has the same line-by-line parsing as the
            // file case.
            return new CSVReader(bufferedReader);
        }
    }
}
